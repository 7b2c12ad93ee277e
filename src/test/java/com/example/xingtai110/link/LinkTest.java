/*
 * Tests the in-app browser screen that opens the URL from its link extra. It covers toolbar
 * navigation over the web view history, URL interception in the web view client, and the jsObj
 * JavaScript bridge. It also covers the username sent to the page after a load, and the progress
 * web view's bar and its video hand-off. Before each test a fresh screen is opened on PAGE, and
 * the tests drive the web view through Robolectric's shadows.
 */
package com.example.xingtai110.link;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.video.VideoPlayerActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class LinkTest extends AppTest {
	/**
	 * Two distinct app URLs, used as separate history entries and as link targets.
	 */
	private static final String PAGE = Constans.URL_WEB_HOME_INFO, OTHER = Constans.URL_WEB_HOME_ALARM;
	private LinkActivity link;
	private WebView web;

	@Before
	public void open() {
		link = start(LinkActivity.class, new Intent().putExtra("link", PAGE));
		web = link.findViewById(R.id.webview);
	}

	@Test
	public void prevAndNextWalkTheHistoryAndHomeOrPrevAtTheStartCloses() {
		ShadowWebView history = shadowOf(web);
		// History holds PAGE then OTHER, so prev goes back to PAGE and next returns to OTHER.
		history.pushEntryToHistory(PAGE);
		history.pushEntryToHistory(OTHER);
		click(link.findViewById(R.id.iv_prev));
		assertEquals(PAGE, web.getUrl());
		click(link.findViewById(R.id.iv_next));
		assertEquals(OTHER, web.getUrl());
		// Home closes the screen whatever the history holds.
		click(link.findViewById(R.id.iv_home));
		assertTrue(link.isFinishing());
		// A freshly opened screen has no history behind it, so prev closes the screen instead of
		// going back.
		LinkActivity fresh = start(LinkActivity.class, new Intent().putExtra("link", PAGE));
		click(fresh.findViewById(R.id.iv_prev));
		assertTrue(fresh.isFinishing());
	}

	@Test
	public void telLinksOpenTheDialerAndOtherLinksLoadInPlace() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A tel: link is claimed by the client and becomes a VIEW intent for the dialer instead of
		// a page load.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:110"));
		Intent dial = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:110", dial.getDataString());
		// An ordinary link is also claimed, but it loads in the same web view and starts no
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(web, OTHER));
		assertEquals(OTHER, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(link).getNextStartedActivity());
	}

	@Test
	public void pageCallsSetResultWhichToasts() throws Exception {
		// Fetches the object registered under jsObj and calls setResult by reflection, the way the
		// page would; the toast is the page's text after a fixed prefix.
		Object js = shadowOf(web).getJavascriptInterface("jsObj");
		Method setResult = js.getClass().getMethod("setResult", String.class);
		// Web views on newer API levels expose to pages only the methods that carry this
		// annotation.
		assertNotNull(setResult.getAnnotation(JavascriptInterface.class));
		setResult.invoke(js, "已受理");
		assertEquals("结果是：已受理", toast());
	}

	@Test
	public void finishedPageGetsTheUsernameOnlyForAUserWithADepartment() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Three loads: no user, a user with department "0", and a user with department "keji";
		// after the first two the last loaded URL must still be PAGE, and only the third must load
		// the javascript call with the username.
		client.onPageFinished(web, PAGE);
		loggedIn("u", "0");
		client.onPageFinished(web, PAGE);
		// Idling runs anything the client posted to the main thread before the last loaded URL is
		// read.
		shadowOf(getMainLooper()).idle();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		loggedIn("zhang", "keji");
		client.onPageFinished(web, PAGE);
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:test(\"zhang\")", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void progressWebViewShowsProgressAndHandsVideosToThePlayer() {
		// The bar is the web view's first child: progress 100 hides it, and 30 shows it with that
		// value.
		ProgressBar bar = (ProgressBar) web.getChildAt(0);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(30, bar.getProgress());

		// A separately built ProgressWebView checks its own client: OTHER loads in place, while
		// the .MP4 URL opens VideoPlayerActivity with the parsed URI in its uri extra.
		ProgressWebView own = new ProgressWebView(link, null);
		WebViewClient client = shadowOf(own).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(own, OTHER));
		assertEquals(OTHER, shadowOf(own).getLastLoadedUrl());
		assertNull(shadowOf(link).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(own, "http://127.0.0.1:82/v/a.MP4"));
		Intent play = shadowOf(link).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.parse("http://127.0.0.1:82/v/a.MP4"), play.getParcelableExtra("uri"));
		// The video URL is not loaded, so the last loaded URL is still OTHER.
		assertEquals(OTHER, shadowOf(own).getLastLoadedUrl());
	}
}
