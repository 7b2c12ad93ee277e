/*
 * Exercises WebThread, UploadThread and the bean parsers against the local web server. Each thread
 * reports to a main-looper Handler that copies every message into answers. answer() starts a
 * thread, waits until some message is present and takes the oldest, so results are read in arrival
 * order. A message's what is the code passed to the thread or the cancel code, and obj holds a
 * parsed bean, the raw response text, or null.
 */
package com.example.xingtai110.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.Constans;
import com.example.xingtai110.bean.IPBean;
import com.example.xingtai110.bean.RegistBean;
import com.example.xingtai110.bean.ReportResultBean;
import com.example.xingtai110.bean.UserBean;
import com.example.xingtai110.bean.VersionBean;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ThreadsTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Message> answers = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles the dispatched Message after
			// handleMessage returns.
			answers.add(Message.obtain(msg));
		}
	};

	private Message answer(Thread thread) {
		thread.start();
		waitFor(() -> !answers.isEmpty());
		// Removing the oldest answer leaves any later ones for the next call.
		return answers.remove(0);
	}

	private static HashMap<String, String> map(String key, String value) {
		HashMap<String, String> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	@Test
	public void threadsFetchAndUploadAndParseWithTheirBean() throws Exception {
		// Given a bean class, the thread parses the response with it; the asserted name comes from
		// the served version file.
		Message version = answer(new WebThread(app, VersionBean.class, Constans.URL_CHECKVERSION, handler, 7));
		assertEquals(7, version.what);
		assertEquals("邢台110", ((VersionBean) version.obj).name);

		File photo = File.createTempFile("photo", ".jpg");
		// The bytes 0, 13 and 10 check that the file travels as raw bytes and is stored unchanged.
		byte[] bytes = {1, 2, 3, 0, 13, 10};
		Files.write(photo.toPath(), bytes);
		Message upload = answer(new UploadThread(app, IPBean.class, Constans.URL_REPORT_RECEIVE, map("cid", "505"),
				map("uploadedfile[]", photo.getPath()), handler, 8));
		assertEquals(8, upload.what);
		IPBean ip = (IPBean) upload.obj;
		assertEquals(0, ip.code);
		// The server files uploads under a folder named by the returned result, so the stored copy
		// is located from ip.result and compared byte for byte.
		File stored = new File(DATA, "Uploads/reports/" + ip.result + "/" + photo.getName());
		assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void webThreadPostsFormFieldsAnswersPlainTextAndNullOnErrors() throws Exception {
		// Without a bean class, obj is the response text itself, here the served version file
		// verbatim.
		assertEquals(Files.readString(new File(DATA, "xingtai110.json").toPath()),
				answer(new WebThread(app, Constans.URL_CHECKVERSION, handler, 1)).obj);
		String user = addUser("pw", "13800000000", "0");
		ArrayList<HashMap<String, String>> login = new ArrayList<>();
		login.add(map("UserName", user));
		login.add(map("PassWord", "pw"));
		// Each single-entry map becomes one posted form field. With correct fields the login
		// answers success 1; without them obj is null, and an address where nothing answers also
		// gives null.
		assertEquals("{\"success\":\"1\"}", answer(new WebThread(app, Constans.URL_LOGIN, login, handler, 1)).obj);
		assertNull(answer(new WebThread(app, Constans.URL_LOGIN, handler, 1)).obj);
		assertNull(answer(new WebThread(app, UserBean.class, "http://127.0.0.1:1/", null, handler, 1)).obj);
	}

	@Test
	public void cancelledThreadsSendTheCancelResult() {
		WebThread web = new WebThread(app, VersionBean.class, Constans.URL_CHECKVERSION, handler, 1);
		// Cancelling before start makes the thread answer with its cancel code instead of a
		// result.
		web.isCancel = true;
		assertEquals(WebThread.THREAD_CANCEL_RESULT, answer(web).what);
		UploadThread upload = new UploadThread(app, IPBean.class, Constans.URL_REPORT_RECEIVE, null, null, handler, 1);
		upload.isCancel = true;
		assertEquals(UploadThread.THREAD_CANCEL_RESULT, answer(upload).what);
	}

	@Test
	public void beansParseValidAnswersAndRejectBrokenOnes() {
		// VersionBean needs result to be a JSON string that itself holds the object, and downurl
		// lands in uri. An object-valued result, blank text or non-JSON text yields null.
		VersionBean v = VersionBean.parseVersionBean(
				"{\"result\":\"{\\\"name\\\":\\\"n\\\",\\\"info\\\":\\\"i\\\",\\\"version\\\":\\\"2.0\\\",\\\"downurl\\\":\\\"u\\\"}\"}");
		assertEquals("2.0 u", v.version + " " + v.uri);
		assertNull(VersionBean.parseVersionBean("{\"result\":{\"name\":\"n\",\"info\":\"i\",\"version\":\"2.0\"}}"));
		assertNull(VersionBean.parseVersionBean(" "));
		assertNull(VersionBean.parseVersionBean("<html>"));

		UserBean u = UserBean.parseUserBean("{\"username\":\"zhang\",\"mobile\":\"138\"}");
		// A missing bumenurl becomes the empty string; null or truncated JSON yields null.
		assertEquals("zhang 138 ", u.username + " " + u.mobile + " " + u.bumenurl);
		assertNull(UserBean.parseUserBean(null));
		assertNull(UserBean.parseUserBean("{\"success\":"));

		IPBean ip = IPBean.parseIPBean("{\"result\":\"20240101\",\"code\":\"3\"}");
		// The string code "3" is parsed to a number; a missing result or empty text gives null.
		assertEquals("20240101 3", ip.result + " " + ip.code);
		assertNull(IPBean.parseIPBean("{\"code\":0}"));
		assertNull(IPBean.parseIPBean(""));

		RegistBean r = RegistBean.parseRegistBean("{\"code\":\"1001\",\"result\":\"ok\"}");
		assertEquals("1001 ok", r.code + " " + r.result);
		// A non-numeric code becomes -1 and a missing result becomes the empty string, but a
		// missing code gives null.
		r = RegistBean.parseRegistBean("{\"code\":\"x\"}");
		assertEquals("-1 ", r.code + " " + r.result);
		assertNull(RegistBean.parseRegistBean("{\"result\":\"ok\"}"));
		assertNull(RegistBean.parseRegistBean(""));

		ReportResultBean rr = (ReportResultBean) ReportResultBean.parseReportResultBean("{\"code\":1,\"result\":\"a\\nb\\tc\"}");
		// The newline and the tab are removed from result; a missing result, or blank text, gives
		// null.
		assertEquals("1 abc", rr.code + " " + rr.result);
		assertNull(ReportResultBean.parseReportResultBean("{\"code\":1}"));
		assertNull(ReportResultBean.parseReportResultBean("\n"));
	}
}
