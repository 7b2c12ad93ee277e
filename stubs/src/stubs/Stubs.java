// Stand-in launcher for the app's servers: starts the web backend (HTTP, port 82) and the
// chat server (TCP, port 83), both on 127.0.0.1, keeping their data in one folder. Run as a
// program, its standard input is the police desk's console (see ChatServer.desk).
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class Stubs {
	/** The web backend that start() runs, for tests that stop and start it again. */
	public static WebBackend web;
	private static ChatServer chat;

	public static void main(String[] args) throws IOException, InterruptedException {
		start(new File(System.getProperty("stubs.data", "stubs/data")));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;)
			chat.desk(line);
		// the servers go on when standard input ends, as it does in the background
		Thread.currentThread().join();
	}

	/** Starts both servers once per JVM; later calls do nothing. */
	public static synchronized void start(File dataDir) {
		// A system property rather than a static field, so the flag also holds when the
		// class is loaded again by another class loader (e.g. a Robolectric sandbox).
		if (System.getProperty("stubs.started") != null)
			return;
		try {
			dataDir.mkdirs();
			web = new WebBackend(dataDir);
			web.start(82);
			chat = new ChatServer(dataDir);
			chat.start(83);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("stubs.started", dataDir.getAbsolutePath());
		System.out.println("stubs: web on 127.0.0.1:82, chat on 127.0.0.1:83, data in " + dataDir.getAbsolutePath());
	}
}
