package com.example.xingtai110;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.example.xingtai110.bean.UserBean;
import com.example.xingtai110.info.User;
import com.example.xingtai110.net.Communication;
import com.example.xingtai110.widget.MenuActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

/** Runs the app under Robolectric against the stand-in servers, from a clean app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final File DATA = new File("target/stubs-data");

	@Before
	public void resetApp() throws Exception {
		Stubs.start(DATA);
		// the app's statics outlive an activity, and so a Robolectric test
		Communication con = (Communication) field("con").get(null);
		if (con != null) {
			con.stopWork();
			Communication.setInstanceNull();
			field("con").set(null, null);
		}
		Constans.mUserBean = null;
		MenuActivity.setSelf(new User());
		((List<?>) field("queue").get(null)).clear();
		MenuActivity.setDbUtil(null);
	}

	private static Field field(String name) throws Exception {
		Field f = MenuActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Clicks the view and lets the main looper handle what that posts. */
	protected static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen that the activity starts, waiting for it. */
	protected static Intent next(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A user of the stand-in backend with a name of its own for this run. */
	protected static String addUser(String password, String mobile, String department) throws IOException {
		String name = "u" + System.nanoTime();
		try (FileWriter out = new FileWriter(new File(DATA, "users.txt"), true)) {
			out.write(name + "\t" + password + "\t" + mobile + "\t" + department + "\n");
		}
		return name;
	}

	/** What login.php answers and LoginActivity keeps, for tests that start behind the login. */
	protected static void loggedIn(String name, String department) {
		Constans.mUserBean = UserBean.parseUserBean("{\"username\":\"" + name + "\",\"mobile\":\"13800000000\",\"bumenurl\":\"" + department + "\"}");
	}

	/** The phone's media store, as much as a camera intent needs: with a pre-N target the platform has it scan the file:// EXTRA_OUTPUT. */
	protected static void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
