/*
 * Checks the home screen's navigation under Robolectric. Each tile or bar button must start the
 * expected screen. The report entry and the department tile depend on the signed-in user set with
 * loggedIn. Web tiles open LinkActivity on their fixed URLs.
 */
package com.example.xingtai110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.example.xingtai110.about.AboutActivity;
import com.example.xingtai110.car.QueryCarViolateActivity;
import com.example.xingtai110.link.LinkActivity;
import com.example.xingtai110.login.UserInfoActivity;
import com.example.xingtai110.report.ReportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void tilesOpenTheirPagesFromTheStart() {
		// Goes through LoadingActivity first and starts MainActivity from the intent it launches,
		// so the start-up path is covered too.
		MainActivity main = start(MainActivity.class, next(start(LoadingActivity.class)));
		int[] tiles = {R.id.btn_hunting_video, R.id.btn_contact, R.id.btn_info, R.id.btn_police_report, R.id.btn_alarm};
		String[] pages = {Constans.URL_WEB_HOME_HUNTING_VIDEO, Constans.URL_WEB_HOME_CONTACT, Constans.URL_WEB_HOME_INFO,
				Constans.URL_WEB_HOME_POLICE_REPORT, Constans.URL_WEB_HOME_ALARM};
		for (int i = 0; i < tiles.length; i++) {
			click(main.findViewById(tiles[i]));
			Intent link = next(main);
			assertEquals(LinkActivity.class.getName(), screen(link));
			// Starts the page from the intent and checks the URL its WebView loaded last.
			WebView web = start(LinkActivity.class, link).findViewById(R.id.webview);
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void departmentTileNeedsAUserWithADepartment() {
		MainActivity main = start(MainActivity.class);
		click(main.findViewById(R.id.btn_bumen));
		loggedIn("u", "0");
		click(main.findViewById(R.id.btn_bumen));
		// This covers both earlier clicks: neither having no user nor department 0 may start a
		// screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		loggedIn("u", "keji");
		click(main.findViewById(R.id.btn_bumen));
		// A real department, keji, opens index.php?s=/keji.html on the phone site, passed as the
		// link extra.
		assertEquals(Constans.URL_WEB_PHONE + "index.php?s=/keji.html", next(main).getStringExtra("link"));
	}

	@Test
	public void reportNeedsALogin() {
		MainActivity main = start(MainActivity.class);
		click(main.findViewById(R.id.home_top_left_button));
		click(main.findViewById(R.id.home_top_left_text));
		// Both top-left views were clicked without a user, so two toasts are expected, and the
		// latest must be the register-before-report message.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.register_before_report), toast());
		assertNull(shadowOf(main).getNextStartedActivity());
		loggedIn("u", "0");
		click(main.findViewById(R.id.home_top_left_text));
		assertEquals(ReportActivity.class.getName(), screen(next(main)));
	}

	@Test
	public void bottomLeftAndTopBarOpenTheirScreens() {
		MainActivity main = start(MainActivity.class);
		int[] views = {R.id.home_bottom_left_button, R.id.home_bottom_left_text, R.id.top_bar_left_user, R.id.top_bar_right};
		Class<?>[] screens = {QueryCarViolateActivity.class, QueryCarViolateActivity.class, UserInfoActivity.class, AboutActivity.class};
		for (int i = 0; i < views.length; i++) {
			click(main.findViewById(views[i]));
			assertEquals(screens[i].getName(), screen(next(main)));
		}
	}
}
