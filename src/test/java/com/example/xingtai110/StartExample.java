/*
 * Runs the splash screen under Robolectric until it starts another activity, then builds that
 * activity from the captured intent and prints its visible text to standard output. start polls
 * for the next intent, and print walks the resulting view tree. The poll runs at most 500 rounds
 * of idling the main looper and sleeping 20 ms, so it gives up after about ten seconds of sleeping
 * plus looper time.
 */
package com.example.xingtai110;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Not a test: the host's part of a start. Starts LoadingActivity under Robolectric, lets it move
 * on to MainActivity and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = null;
		// Idling runs the work posted to the main thread so far, and the sleep gives other threads
		// time to move before the next check; the loop stops at the first started intent.
		for (int i = 0; i < 500 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(loading).getNextStartedActivity();
			Thread.sleep(20);
		}
		System.out.println("LoadingActivity started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		if (next == null)
			return;
		// Building MainActivity from the captured intent keeps whatever extras LoadingActivity put
		// on it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("MainActivity shows:");
		print(main.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk: a view that isn't VISIBLE returns before its children are visited, so a
	 * hidden layout hides its whole subtree; buttons are TextViews too, so their labels print.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
