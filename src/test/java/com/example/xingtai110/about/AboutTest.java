/*
 * Checks the about screen's two rows: the first opens LoadingActivity with the turn extra set to
 * false, and the recommend row opens an SMS compose intent with no recipient and the
 * recommendation string as its body.
 */
package com.example.xingtai110.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.LoadingActivity;
import com.example.xingtai110.R;

import org.junit.Test;

public class AboutTest extends AppTest {

	@Test
	public void aboutShowsTheSplashAndRecommendOpensAnSms() {
		AboutActivity about = start(AboutActivity.class);
		click(about.findViewById(R.id.linear_about));
		Intent splash = next(about);
		assertEquals(LoadingActivity.class.getName(), splash.getComponent().getClassName());
		// The lookup defaults to true, so the assertion passes only if the extra is present and
		// explicitly false.
		assertFalse(splash.getBooleanExtra("turn", true));

		click(about.findViewById(R.id.linear_sms));
		Intent sms = next(about);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(about.getString(R.string.sms_recommend_text), sms.getStringExtra("sms_body"));
	}
}
