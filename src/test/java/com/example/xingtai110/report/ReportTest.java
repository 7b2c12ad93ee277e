/*
 * Tests reporting from the home screen through photo, video, the contact dialog and upload, then
 * checks what the backend saved under DATA. Its helpers are public static and are reused by
 * FatieTest: typing into and reading fields, taking a photo, finding a stored record, building a
 * dialog intent, and queueing raw HTTP answers on port 82. Tests that stop or replace the backend
 * restart it on port 82 in a finally block.
 */
package com.example.xingtai110.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.MainActivity;
import com.example.xingtai110.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Stubs;

public class ReportTest extends AppTest {

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Plays the camera app: a picture at EXTRA_OUTPUT, then RESULT_OK. */
	public static File takePhoto(ReportActivity r) throws Exception {
		mediaStore();
		click(r.findViewById(R.id.report_photo));
		IntentForResult camera = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The JPEG goes to the path the app asked for, so the app's result handler finds a real
		// file there.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 4x4 bitmap at quality 90 gives a small file with real JPEG bytes.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(r).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return photo;
	}

	/** The report that the stand-in backend stored with this topic. */
	public static JSONObject stored(String topic) throws Exception {
		// Takes the first line of reports.txt that contains the topic and parses it as JSON; get
		// throws if none matches, which fails the test.
		return new JSONObject(Files.readAllLines(new File(DATA, "reports.txt").toPath()).stream().filter(l -> l.contains(topic)).findFirst().get());
	}

	/** The video screen that the report screen opens, recording, with the recorder's first bytes written. */
	static VideoActivity record(ReportActivity r) throws Exception {
		click(r.findViewById(R.id.report_video));
		VideoActivity v = start(VideoActivity.class, shadowOf(r).getNextStartedActivityForResult().intent);
		click(v.findViewById(R.id.btn_VideoStart));
		// 1536 zero bytes make the size readout nonzero and are later the expected length of the
		// uploaded video.
		Files.write(new File(v.VideoPath).toPath(), new byte[1536]);
		return v;
	}

	@Test
	public void reportFromTheHomeScreen() throws Exception {
		MainActivity main = start(MainActivity.class);
		click(main.findViewById(R.id.home_top_left_button));
		// Without a user, the button only toasts and starts nothing.
		assertEquals(main.getString(R.string.register_before_report), toast());
		assertNull(shadowOf(main).getNextStartedActivity());

		String topic = "t" + System.nanoTime();
		loggedIn("reporter", "0");
		click(main.findViewById(R.id.home_top_left_text));
		ReportActivity r = start(ReportActivity.class, next(main));
		type(r, R.id.report_topic, topic);
		type(r, R.id.report_content, "content");
		type(r, R.id.report_place, "place");
		File photo = takePhoto(r);
		VideoActivity v = record(r);
		click(v.findViewById(R.id.btn_VideoStop));
		click(v.findViewById(R.id.btn_VideoOK));
		// Handing the video screen's result back attaches the recording to the report.
		shadowOf(r).receiveResult(v.getIntent(), shadowOf(v).getResultCode(), null);

		click(r.findViewById(R.id.report_submit));
		ReportDialog d = start(ReportDialog.class, shadowOf(r).getNextStartedActivityForResult().intent);
		assertEquals("reporter", text(d, R.id.report_name));
		assertEquals("13800000000", text(d, R.id.report_contact));
		click(d.findViewById(R.id.report_info_submit));
		// The latest dialog after submit is the upload progress dialog.
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		// the looper is not run here, so the dialog stays up however fast the upload is
		for (long end = System.currentTimeMillis() + 10000; pd.getProgress() < 100 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Progress must reach 100 within the ten-second bound; the success toast and finish
		// follow.
		assertEquals(100, pd.getProgress());
		waitFor(() -> d.getString(R.string.report_success).equals(toast()));
		assertTrue(d.isFinishing());
		shadowOf(r).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
		assertTrue(r.isFinishing());

		JSONObject report = stored(topic);
		assertEquals("place", report.getString("pcs"));
		assertEquals(0, report.getInt("cid"));
		// The backreference forces the video into the same numbered folder as the photo, with the
		// img tag before the video tag.
		Matcher m = Pattern.compile("<img src=\"/Uploads/reports/(\\d+)/" + photo.getName() + "\".*<video src=\"/Uploads/reports/\\1/"
				+ new File(v.VideoPath).getName() + "\"").matcher(report.getString("content"));
		assertTrue(report.getString("content"), m.find());
		// The shared folder must hold the photo byte for byte and the video with its 1536 bytes.
		File folder = new File(DATA, "Uploads/reports/" + m.group(1));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(folder, photo.getName()).toPath()));
		assertEquals(1536, new File(folder, new File(v.VideoPath).getName()).length());
	}

	@Test
	public void videoShowsTimeAndSizeAndCancelAddsNothing() throws Exception {
		ReportActivity r = start(ReportActivity.class);
		VideoActivity v = record(r);
		// Right after start the time reads 00:01; one idled second moves it to 00:02, and the 1536
		// bytes show as 1K.
		assertEquals("00:01", text(v, R.id.tv_video_time));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("00:02", text(v, R.id.tv_video_time));
		assertEquals("1K/9M", text(v, R.id.tv_video_size));
		// Exactly 1024 * 1024 bytes read as 1M0K after the next tick: whole megabytes, then the
		// kilobytes left over.
		Files.write(new File(v.VideoPath).toPath(), new byte[1024 * 1024]);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("1M0K/9M", text(v, R.id.tv_video_size));
		click(v.findViewById(R.id.btn_VideoStop));
		// Stopping the recording enables OK; cancel must still return RESULT_CANCELED and leave
		// the report's file list empty.
		assertTrue(v.findViewById(R.id.btn_VideoOK).isEnabled());
		click(v.findViewById(R.id.btn_VideoCancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());
		shadowOf(r).receiveResult(v.getIntent(), shadowOf(v).getResultCode(), null);
		assertEquals("", text(r, R.id.report_files));
	}

	public static Intent form(String content, String... files) {
		// f maps files0, files1 and so on to the paths in order; p carries one place and one time,
		// which postData copies into pcs and time.
		HashMap<String, String> f = new HashMap<>(), p = new HashMap<>();
		for (int i = 0; i < files.length; i++)
			f.put("files" + i, files[i]);
		p.put("colladdr0", "place");
		p.put("colltime0", "2024-01-01 10:00:00");
		return new Intent().putExtra("topic", "topic").putExtra("content", content).putExtra("params", p).putExtra("files", f);
	}

	@Test
	public void dialogChecksNameAndContactAndNetwork() throws Exception {
		ReportDialog d = start(ReportDialog.class, form("content"));
		// Name is checked before contact, and each missing field is refused with a toast before
		// any request.
		click(d.findViewById(R.id.report_info_submit));
		assertEquals(d.getString(R.string.report_name_hint), toast());
		type(d, R.id.report_name, "name");
		click(d.findViewById(R.id.report_info_submit));
		assertEquals(d.getString(R.string.report_contact_hint), toast());
		type(d, R.id.report_contact, "13800000000");
		Stubs.web.stop();
		try {
			click(d.findViewById(R.id.report_info_submit));
			waitFor(() -> d.getString(R.string.net_failed).equals(toast()));
			// A network failure must leave the dialog open.
			assertFalse(d.isFinishing());
		} finally {
			Stubs.web.start(82);
		}
	}

	/** Stands in for the backend on port 82 for one request per body: answers it, or closes at once for null. */
	public static ServerSocket answerNext(String... bodies) throws Exception {
		// The usual server is stopped first, because this socket binds the same port 82 on
		// loopback with a backlog of 1.
		Stubs.web.stop();
		ServerSocket server = new ServerSocket(82, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// The server socket closes once every body has been used or on any error; callers also
			// close it in finally.
			try (server) {
				for (String body : bodies)
					try (Socket c = server.accept()) {
						DataInputStream in = new DataInputStream(c.getInputStream());
						int length = 0;
						// Reads header lines up to the blank line and takes Content-Length in any
						// case, then consumes that many body bytes, so the whole request is read
						// before answering.
						for (String l; !(l = in.readLine()).isEmpty();)
							if (l.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(l.substring(15).trim());
						in.readFully(new byte[length]);
						// HTTP/1.0 with no headers: the body ends when the connection closes.
						if (body != null)
							c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("UTF-8"));
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return server;
	}

	@Test
	public void failedReportPostClosesTheProgressAndSaysSo() throws Exception {
		ReportDialog d = start(ReportDialog.class, form("content"));
		type(d, R.id.report_name, "name");
		type(d, R.id.report_contact, "13800000000");
		// One answer with success "0", then a connection dropped without an answer; the dialog
		// must toast net_failed and dismiss its progress dialog.
		ServerSocket backend = answerNext("{\"success\":\"0\",\"nowtime\":\"1\"}", null);
		try {
			click(d.findViewById(R.id.report_info_submit));
			waitFor(() -> d.getString(R.string.net_failed).equals(toast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			backend.close();
			Stubs.web.start(82);
		}
	}

	@Test
	public void postDataEmbedsPicturesAndVideos() throws Exception {
		ReportDialog d = start(ReportDialog.class, form("内容", "/r/1.png", "/r/2.mp4", "/r/3.jpg"));
		JSONObject json = new JSONObject();
		// postData is private, so it is reached by reflection; the time string becomes the upload
		// folder name.
		Method post = ReportDialog.class.getDeclaredMethod("postData", JSONObject.class, String.class);
		post.setAccessible(true);
		post.invoke(d, json, "20240101100000");
		String dir = "\"/Uploads/reports/20240101100000/";
		// Trace for the three files in order: 1.png and 3.jpg become img tags, and 2.mp4 becomes a
		// video tag plus a link ending in a space; the text follows after a final <br />.
		assertEquals("<img src=" + dir + "1.png\" width=\"300\" alt=\"\" />"
				+ "<video src=" + dir + "2.mp4\" type=\"video/mp4\" width=\"300\" height=\"250\" controls=\"controls\"></video>"
				+ "<br /><a href=" + dir + "2.mp4\">无法播放请点此查看视频</a> "
				+ "<img src=" + dir + "3.jpg\" width=\"300\" alt=\"\" />"
				+ "<br />内容", json.getString("content"));
		assertEquals("place", json.getString("pcs"));
		assertEquals("2024-01-01 10:00:00", json.getString("time"));
	}
}
