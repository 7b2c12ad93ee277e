// Stand-in for the app's chat server (TCP, port 83): relays text, picture and voice messages
// between users and the police desk "sys", pushing to connected receivers and keeping the
// rest in memory until the receiver polls. Speaks the DataInputStream/DataOutputStream framing
// of the app's NetWorker. Also stands in for the desk's console: desk() sends a typed line to a
// user as from "sys", and what users send to "sys" is shown on standard output.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class ChatServer {
	private static final int TEXT = 17, PICTURE = 18, VOICE = 19, POLL = 20, EXIT = 23;
	private static final List<String> TYPES = List.of("text", "picture", "voice");

	/** type: 0 text, 1 picture, 2 voice; file is null for text. */
	private record Msg(String from, String to, int type, String time, String text, byte[] file) {}

	private final Map<String, DataOutputStream> online = new HashMap<>(); // guarded by this
	private final Map<String, List<Msg>> kept = new HashMap<>(); // guarded by this
	private final File dataDir;

	public ChatServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public void start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					daemon(() -> serve(s), "chat-conn");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "chat-accept");
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		Set<String> ids = new HashSet<>();
		DataOutputStream out = null;
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int cmd = in.readInt();
				if (cmd == TEXT || cmd == PICTURE || cmd == VOICE) {
					String from = in.readUTF(), to = in.readUTF(), time = seconds(in.readUTF());
					String text = cmd == TEXT ? in.readUTF() : null;
					byte[] file = cmd == TEXT ? null : readChunks(in);
					System.out.println("chat: " + cmd + " from " + from + " to " + to);
					register(from, out, ids);
					deliver(new Msg(from, to, cmd - TEXT, time, text, file));
				} else if (cmd == POLL) {
					String id = in.readUTF();
					System.out.println("chat: 20 poll by " + id);
					register(id, out, ids);
					poll(id, out);
				} else {
					System.out.println(cmd == EXIT ? "chat: 23 exit by " + in.readUTF() : "chat: unknown command " + cmd + ", closing");
					break;
				}
			}
		} catch (IOException e) {
			// EOF or broken connection: fall through and unregister
		}
		synchronized (this) {
			for (String id : ids)
				online.remove(id, out);
		}
	}

	private synchronized void register(String id, DataOutputStream out, Set<String> ids) {
		online.put(id, out);
		ids.add(id);
	}

	private static String seconds(String ms) {
		try {
			return String.valueOf(Long.parseLong(ms) / 1000);
		} catch (NumberFormatException e) {
			return ms;
		}
	}

	private static byte[] readChunks(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int len; (len = in.readInt()) != 0;) {
			if (len < 0)
				throw new IOException("bad chunk length " + len);
			byte[] chunk = new byte[len];
			in.readFully(chunk);
			b.write(chunk);
		}
		return b.toByteArray();
	}

	/** One line typed at the desk's console: "text USER WORDS...", "picture USER FILE" or "voice USER FILE". */
	public void desk(String line) {
		String[] words = line.trim().split("\\s+", 3);
		int type = words.length < 3 ? -1 : TYPES.indexOf(words[0]);
		if (type < 0) {
			System.out.println("desk: lines are: text USER WORDS... | picture USER FILE | voice USER FILE");
			return;
		}
		try {
			byte[] file = type == 0 ? null : Files.readAllBytes(Path.of(words[2]));
			deliver(new Msg("sys", words[1], type, String.valueOf(System.currentTimeMillis() / 1000), type == 0 ? words[2] : null, file));
			System.out.println("desk: " + words[0] + " sent to " + words[1]);
		} catch (IOException e) {
			System.out.println("desk: can't read " + words[2] + ": " + e);
		}
	}

	/** Shows a message to the desk on standard output; a picture or voice message goes into the data folder. */
	private void show(Msg m) {
		String body = m.text;
		if (m.type != 0) {
			try {
				File dir = new File(dataDir, "desk");
				dir.mkdirs();
				File f = File.createTempFile(m.from + "-", m.type == 1 ? ".jpg" : ".amr", dir);
				Files.write(f.toPath(), m.file);
				body = f.getAbsolutePath();
			} catch (IOException e) {
				body = "not saved: " + e;
			}
		}
		System.out.println("desk: " + TYPES.get(m.type) + " from " + m.from + ": " + body);
	}

	private void deliver(Msg m) {
		if (m.to.equals("sys"))
			show(m);
		DataOutputStream out;
		synchronized (this) {
			out = online.get(m.to);
		}
		if (out != null) {
			try {
				synchronized (out) {
					out.writeInt(m.type == 0 ? 500 : m.type == 1 ? 502 : 501);
					out.writeUTF(m.from);
					out.writeUTF(m.to);
					out.writeUTF(m.time);
					if (m.type == 0) {
						out.writeUTF(m.text);
					} else {
						for (int i = 0; i < m.file.length; i += 1024) {
							int n = Math.min(1024, m.file.length - i);
							out.writeInt(n);
							out.write(m.file, i, n);
						}
						out.writeInt(0);
					}
					out.flush();
				}
				return;
			} catch (IOException e) {
				synchronized (this) {
					online.remove(m.to, out);
				}
			}
		}
		synchronized (this) {
			kept.computeIfAbsent(m.to, k -> new ArrayList<>()).add(m);
		}
	}

	private void poll(String id, DataOutputStream out) throws IOException {
		List<Msg> list;
		synchronized (this) {
			list = kept.remove(id);
		}
		if (list == null)
			list = List.of();
		synchronized (out) {
			out.writeInt(103);
			out.writeInt(list.size());
			for (Msg m : list) {
				out.writeUTF(m.from);
				out.writeUTF(m.to);
				out.writeInt(m.type);
				out.writeUTF(m.time);
				if (m.type == 0) {
					out.writeUTF(m.text);
				} else {
					out.writeInt(m.file.length);
					out.write(m.file);
				}
			}
			out.flush();
		}
	}
}
