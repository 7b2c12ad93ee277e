/*
 * Covers posting to the forum. The post button appears only on the forum link page, and the post
 * form is filled with ReportTest's helpers. The form hands off to FatieDialog, which uploads and
 * reports back to the form. The second test checks that the dialog needs a logged-in user, feeds
 * it queued backend answers one request at a time, and restarts the usual server on port 82
 * afterwards.
 */
package com.example.xingtai110.fatie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.link.LinkActivity;
import com.example.xingtai110.report.ReportTest;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class FatieTest extends AppTest {

	@Test
	public void postFromTheForumPage() throws Exception {
		loggedIn("poster", "0");
		LinkActivity other = start(LinkActivity.class, new Intent().putExtra("link", Constans.URL_WEB_HOME_INFO));
		// The same link screen opened on another page must hide the post button.
		assertEquals(View.GONE, other.findViewById(R.id.link_fatie).getVisibility());
		LinkActivity forum = start(LinkActivity.class, new Intent().putExtra("link", Constans.URL_WEB_PHONE));
		assertEquals(View.VISIBLE, forum.findViewById(R.id.link_fatie).getVisibility());
		click(forum.findViewById(R.id.link_fatie));

		FatieActivity f = start(FatieActivity.class, next(forum));
		String topic = "t" + System.nanoTime();
		ReportTest.type(f, R.id.report_topic, topic);
		ReportTest.type(f, R.id.report_place, "place");
		File photo = ReportTest.takePhoto(f);
		click(f.findViewById(R.id.report_submit));
		// The dialog is built from the intent the form started for a result, and the name field is
		// prefilled from the logged-in user.
		FatieDialog d = start(FatieDialog.class, shadowOf(f).getNextStartedActivityForResult().intent);
		assertEquals("poster", ReportTest.text(d, R.id.report_name));
		click(d.findViewById(R.id.report_info_submit));
		waitFor(() -> d.getString(R.string.fatie_success).equals(toast()));
		// Handing the dialog's result back to the form must make the form finish.
		shadowOf(f).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
		assertTrue(f.isFinishing());

		// The topic carries nanoTime, so the stored line found by it is this post; the content
		// must start with an img tag for the uploaded photo in a numeric folder under
		// /Uploads/reports.
		JSONObject post = ReportTest.stored(topic);
		assertEquals(505, post.getInt("cid"));
		assertEquals("13800000000", post.getString("price"));
		assertTrue(post.getString("content").matches("<img src=\"/Uploads/reports/\\d+/" + photo.getName() + "\".*"));
	}

	@Test
	public void postNeedsAUserAndFailsOnAnswersThatAreNotSuccess() throws Exception {
		FatieDialog d = start(FatieDialog.class, ReportTest.form("content"));
		ReportTest.type(d, R.id.report_name, "name");
		click(d.findViewById(R.id.report_info_submit));
		assertEquals(d.getString(R.string.report_contact_hint), toast());
		loggedIn("poster", "0");
		// The queued bodies are answered in order, one per request; the three submits below must
		// end in upload_failed, upload_failed and net_failed respectively.
		ServerSocket backend = ReportTest.answerNext("x", "{}", "{\"success\":\"0\",\"nowtime\":\"1\"}", null);
		try {
			for (int answer : new int[] {R.string.upload_failed, R.string.upload_failed, R.string.net_failed}) {
				// Two rounds expect the same text, so clearing toasts keeps the earlier round's
				// toast from satisfying this round's wait.
				ShadowToast.reset();
				click(d.findViewById(R.id.report_info_submit));
				waitFor(() -> d.getString(answer).equals(toast()));
			}
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Closing frees port 82 so the usual server can be started there again for later
			// tests.
			backend.close();
			Stubs.web.start(82);
		}
	}
}
