/*
 * Checks the splash screen's version check against the Stubs web server on port 82. An unreachable
 * server or an equal version goes straight to MainActivity. A newer version offers an update
 * dialog. Leaving before the answer arrives starts nothing. turn=false stays on the splash. Tests
 * that stop the server or change the served version restore them in finally, so later tests see
 * the defaults.
 */
package com.example.xingtai110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

public class LoadingActivityTest extends AppTest {

	/**
	 * Writes the version file with the given version and a fixed download URL, which the update
	 * test expects back in the view intent.
	 */
	private static void serveVersion(String version) throws Exception {
		Files.write(new File(DATA, "xingtai110.json").toPath(), ("{\"result\":{\"name\":\"邢台110\",\"info\":\"新版本\",\"version\":\""
				+ version + "\",\"downurl\":\"http://127.0.0.1:82/xingtai110.apk\"}}").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void goesOnToMainWhenTheBackendCannotBeReached() throws Exception {
		Stubs.web.stop();
		try {
			LoadingActivity loading = start(LoadingActivity.class);
			assertEquals(MainActivity.class.getName(), next(loading).getComponent().getClassName());
		} finally {
			Stubs.web.start(82);
		}
	}

	@Test
	public void goesOnToMainWithTheSameVersion() throws Exception {
		serveVersion("1.0");
		LoadingActivity loading = start(LoadingActivity.class);
		assertEquals(MainActivity.class.getName(), next(loading).getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionOffersTheUpdate() throws Exception {
		serveVersion("1.1");
		try {
			LoadingActivity loading = start(LoadingActivity.class);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("检查到新版本！", shadowOf(dialog).getTitle().toString());
			// The positive button must open the download URL in an ACTION_VIEW intent.
			click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			Intent update = shadowOf(loading).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, update.getAction());
			assertEquals("http://127.0.0.1:82/xingtai110.apk", update.getDataString());

			// A second LoadingActivity must raise a new dialog, and its negative button then
			// continues to MainActivity.
			LoadingActivity later = start(LoadingActivity.class);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
			assertEquals(MainActivity.class.getName(), next(later).getComponent().getClassName());
		} finally {
			serveVersion("1.0");
		}
	}

	@Test
	public void leavingBeforeTheAnswerArrivesStaysLeft() throws Exception {
		Stubs.web.stop();
		// Binds port 82 directly with a socket that accepts the request but holds the reply until
		// the activity is destroyed, so the answer arrives late.
		try (ServerSocket slow = new ServerSocket(82, 1, InetAddress.getByName("127.0.0.1"))) {
			ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
			Socket asked = slow.accept();
			loading.destroy();
			asked.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{}".getBytes());
			asked.close();
			// Waits up to ten seconds for the late reply to post work to the main looper, then
			// runs that work.
			for (long end = System.currentTimeMillis() + 10000; shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			// Destroyed before the reply arrived, the activity must not start another screen.
			assertNull(shadowOf(loading.get()).getNextStartedActivity());
		} finally {
			Stubs.web.start(82);
		}
	}

	@Test
	public void turnFalseOnlyShowsTheSplash() throws Exception {
		LoadingActivity loading = start(LoadingActivity.class, new Intent().putExtra("turn", false));
		// Waits 1.5 s and drains the looper, then requires that nothing was started.
		Thread.sleep(1500);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(loading).getNextStartedActivity());
	}
}
