// Stand-in launcher for the app's servers: starts the web backend (HTTP, port 82) and the
// chat server (TCP, port 83), both on 127.0.0.1, keeping their data in one folder.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Stubs {
	/** The web backend that start() runs, for tests that stop and start it again. */
	public static WebBackend web;

	public static void main(String[] args) throws InterruptedException {
		start(new File(System.getProperty("stubs.data", "stubs/data")));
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
			new ChatServer().start(83);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("stubs.started", dataDir.getAbsolutePath());
		System.out.println("stubs: web on 127.0.0.1:82, chat on 127.0.0.1:83, data in " + dataDir.getAbsolutePath());
	}
}
