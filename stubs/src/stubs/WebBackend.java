// Stand-in for the app's web backend (HTTP, port 82): user accounts, the SMS code gateway,
// the version file and the report upload endpoints. Data lives in the given data folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class WebBackend {
	private static final String OK = "{\"success\":\"0\"}", FAIL = "{\"success\":\"1\"}";
	private final File data;
	private HttpServer server;

	public WebBackend(File data) {
		this.data = data;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "web-backend");
			t.setDaemon(true);
			return t;
		}));
		// Started from a daemon thread so that the server's dispatcher thread (which inherits
		// that) is a daemon too and does not keep a test JVM alive.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Stops answering, so that a test can see the app without its backend; start() again resumes. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String res;
			try {
				res = answer(ex.getRequestURI().getPath(), ex.getRequestMethod().equals("POST"),
						ex.getRequestHeaders().getFirst("Content-Type"), body);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
				return;
			}
			if (res == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = res.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
	}

	/** Returns the JSON answer, or null for 404. */
	private String answer(String path, boolean post, String contentType, byte[] body) throws IOException {
		if (path.equals("/user/xingtai110.json"))
			return post ? null : versionFile();
		if (!post)
			return null;
		if (path.equals("/report/receive_file.php"))
			return upload(contentType, body);
		if (!path.matches("/user/(register|login|changepwd|verification)\\.php|/report/report_sql\\.php"))
			return null;
		Map<String, Object> q = Json.parse(new String(body, StandardCharsets.UTF_8));
		if (q == null)
			return FAIL;
		return switch (path) {
		case "/user/register.php" -> register(str(q, "empNo"), str(q, "pass"), str(q, "phonenum"));
		case "/user/login.php" -> login(str(q, "UserName"), str(q, "PassWord"));
		case "/user/changepwd.php" -> changePassword(str(q, "empNo"), str(q, "pass"), str(q, "newpwd"));
		case "/user/verification.php" -> {
			System.out.println("SMS to " + str(q, "phonenum") + ": " + str(q, "ver"));
			yield OK;
		}
		default -> report(q);
		};
	}

	private static String str(Map<String, Object> q, String key) {
		Object v = q.get(key);
		return v == null ? "" : v.toString().replaceAll("[\t\r\n]", " ");
	}

	// --- users: <data>/users.txt, one a line: name TAB password TAB mobile TAB department page

	private synchronized List<String[]> users() throws IOException {
		File f = new File(data, "users.txt");
		List<String[]> users = new ArrayList<>();
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (!line.isBlank()) {
					String[] u = Arrays.copyOf((line + "\t\t\t").split("\t", -1), 4);
					if (u[3].isEmpty())
						u[3] = "0";
					users.add(u);
				}
		return users;
	}

	private synchronized void saveUsers(List<String[]> users) throws IOException {
		StringBuilder b = new StringBuilder();
		for (String[] u : users)
			b.append(String.join("\t", u)).append('\n');
		Files.writeString(new File(data, "users.txt").toPath(), b, StandardCharsets.UTF_8);
	}

	private static String[] find(List<String[]> users, String name) {
		for (String[] u : users)
			if (u[0].equals(name))
				return u;
		return null;
	}

	private synchronized String register(String name, String pass, String mobile) throws IOException {
		List<String[]> users = users();
		if (name.isEmpty() || find(users, name) != null)
			return FAIL;
		users.add(new String[] {name, pass, mobile, "0"});
		saveUsers(users);
		return OK;
	}

	private synchronized String login(String name, String pass) throws IOException {
		String[] u = find(users(), name);
		if (u == null || !u[1].equals(pass))
			return FAIL;
		return Json.write("success", "0", "username", u[0], "mobile", u[2], "bumenurl", u[3]);
	}

	private synchronized String changePassword(String name, String pass, String newPass) throws IOException {
		List<String[]> users = users();
		String[] u = find(users, name);
		if (u == null || !u[1].equals(pass))
			return FAIL;
		u[1] = newPass;
		saveUsers(users);
		return OK;
	}

	// --- version file, reports

	private synchronized String versionFile() throws IOException {
		File f = new File(data, "xingtai110.json");
		if (!f.exists())
			Files.copy(new File(System.getProperty("stubs.home", "stubs"), "xingtai110.json").toPath(), f.toPath());
		return Files.readString(f.toPath());
	}

	private synchronized String report(Map<String, Object> q) throws IOException {
		Files.writeString(new File(data, "reports.txt").toPath(), Json.write(q) + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return OK;
	}

	private String upload(String contentType, byte[] body) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!m.find())
			return FAIL;
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> files = new LinkedHashMap<>();
		int i = indexOf(body, delim, 0);
		if (i < 0)
			return FAIL;
		i += delim.length;
		while (!(i + 1 < body.length && body[i] == '-' && body[i + 1] == '-')) {
			int h = indexOf(body, headEnd, i);
			int end = h < 0 ? -1 : indexOf(body, next, h + 4);
			if (end < 0)
				return FAIL;
			String head = new String(body, i, h - i, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
			if (name.find() && name.group(1).equals("uploadedfile[]") && file.find()) {
				String fn = file.group(1);
				fn = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
				if (!fn.isEmpty() && !fn.equals(".") && !fn.equals(".."))
					files.put(fn, Arrays.copyOfRange(body, h + 4, end));
			}
			i = end + next.length;
		}
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File dir = new File(data, "Uploads/reports/" + now);
		dir.mkdirs();
		for (Map.Entry<String, byte[]> f : files.entrySet())
			Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
		return Json.write("success", "0", "nowtime", now, "code", 0, "result", now);
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Tiny JSON for flat objects of string and number values; numbers are kept as Number. */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		/** Returns the object's fields in order, or null when the text is not such an object. */
		static Map<String, Object> parse(String text) {
			try {
				return new Json(text).object();
			} catch (RuntimeException e) {
				return null;
			}
		}

		private Map<String, Object> object() {
			Map<String, Object> m = new LinkedHashMap<>();
			expect('{');
			if (peek() != '}') {
				do {
					String key = string();
					expect(':');
					m.put(key, peek() == '"' ? string() : number());
				} while (take(','));
			}
			expect('}');
			if (peek() != 0)
				throw new IllegalArgumentException("trailing text");
			return m;
		}

		private char peek() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			return i < s.length() ? s.charAt(i) : 0;
		}

		private boolean take(char c) {
			if (peek() != c)
				return false;
			i++;
			return true;
		}

		private void expect(char c) {
			if (!take(c))
				throw new IllegalArgumentException("expected " + c + " at " + i);
		}

		private Number number() {
			Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
			if (!m.lookingAt())
				throw new IllegalArgumentException("bad value at " + i);
			i = m.end();
			return new java.math.BigDecimal(m.group());
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'b' -> b.append('\b');
					case 'f' -> b.append('\f');
					case 'n' -> b.append('\n');
					case 'r' -> b.append('\r');
					case 't' -> b.append('\t');
					case 'u' -> {
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					}
					default -> b.append(c);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		static String write(Object... keysAndValues) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int k = 0; k < keysAndValues.length; k += 2)
				m.put((String) keysAndValues[k], keysAndValues[k + 1]);
			return write(m);
		}

		static String write(Map<String, ?> m) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<String, ?> e : m.entrySet()) {
				if (b.length() > 1)
					b.append(',');
				quote(b, e.getKey()).append(':');
				if (e.getValue() instanceof Number)
					b.append(e.getValue());
				else
					quote(b, String.valueOf(e.getValue()));
			}
			return b.append('}').toString();
		}

		private static StringBuilder quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				switch (c) {
				case '"' -> b.append("\\\"");
				case '\\' -> b.append("\\\\");
				case '\n' -> b.append("\\n");
				case '\r' -> b.append("\\r");
				case '\t' -> b.append("\\t");
				default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
			return b.append('"');
		}
	}
}
