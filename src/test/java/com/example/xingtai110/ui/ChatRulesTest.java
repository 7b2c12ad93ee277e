/*
 * Checks the chat building blocks inside one process, with no chat server. It covers how
 * ChattingAdapter lays out a row for each direction and message type, how TimeUtil renders stored
 * times, and how smiley codes are matched and listed. It also covers how DatabaseUtil stores and
 * returns one conversation, how AudioRecorder disposes of its players, and how MenuActivity's
 * static messaging and MainActivity's notifications behave. Rows come from a one-message
 * ChattingAdapter built by row(), and small static helpers read back a row's horizontal gravity, a
 * TextView's text and the resource id behind the state icon. Message times are built with the
 * twelve-digit pattern held in listed.
 */
package com.example.xingtai110.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.*;
import android.widget.*;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.MainActivity;
import com.example.xingtai110.R;
import com.example.xingtai110.adapter.*;
import com.example.xingtai110.info.*;
import com.example.xingtai110.util.*;
import com.example.xingtai110.widget.MenuActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChatRulesTest extends AppTest {
	/**
	 * The Robolectric application, used to build the adapters and the database and to reach its
	 * cache directory.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Twelve-digit year-to-second pattern: 2023-11-15 06:13:20 becomes 231115061320. Messages are
	 * built with it and query results are compared against it.
	 */
	private final SimpleDateFormat listed = new SimpleDateFormat("yyMMddHHmmss");

	private View row(int direction, int type, String content) {
		// The message is stamped with the current time, so the row's time label reads "刚刚".
		// getView is called with no recycled view and no parent, so the row is inflated fresh.
		List<ChatMessage> one = List.of(new ChatMessage("u", "sys", direction, type, listed.format(new Date()), content));
		return new ChattingAdapter(context, one).getView(0, null, null);
	}

	private static int side(View row) {
		// Masking drops the vertical gravity bits, so the result compares directly with
		// Gravity.LEFT or Gravity.RIGHT.
		return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int icon(View row) {
		// Reads, through Robolectric's drawable shadow, the resource id the state icon's drawable
		// was created from, so icons are compared by resource rather than by pixels.
		return shadowOf(((ImageView) row.findViewById(R.id.chatting_state_iv)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void adapterRowsByDirectionAndType() throws Exception {
		// Per the assertions below, direction -2 lays a row out on the left and -1 on the right;
		// the voice and picture rows below follow the same sides.
		View in = row(-2, 0, "你好"), out = row(-1, 0, "/微笑/大笑");
		assertEquals(Gravity.LEFT, side(in));
		assertEquals(Gravity.RIGHT, side(out));
		assertEquals("刚刚", text(in.findViewById(R.id.chatting_time_tv)));
		ViewGroup sms = in.findViewById(R.id.chatting_item_sms);
		// A plain text row keeps the content in the first child of the smiley container and leaves
		// the second child empty.
		assertEquals("你好", text(sms.getChildAt(0)));
		assertEquals("", text(sms.getChildAt(1)));
		sms = out.findViewById(R.id.chatting_item_sms);
		// Each of the two known smiley codes in "/微笑/大笑" is replaced by its own ImageView, with no
		// text left over.
		assertEquals(2, sms.getChildCount());
		assertTrue(sms.getChildAt(0) instanceof ImageView && sms.getChildAt(1) instanceof ImageView);
		sms = row(-1, 0, "/ab").findViewById(R.id.chatting_item_sms);
		// "/ab" is not a known code, so it stays as text.
		assertEquals("/ab", text(sms.getChildAt(0)));

		View voiceIn = row(-2, 2, "a.amr"), voiceOut = row(-1, 2, "a.amr");
		// Voice rows show the "2''" label and pick the receive or send audio icon by direction.
		assertEquals("2''", text(voiceIn.findViewById(R.id.chatting_content_itv)));
		assertEquals(R.drawable.receive_audio, icon(voiceIn));
		assertEquals(R.drawable.send_audio, icon(voiceOut));
		assertEquals(Gravity.RIGHT, side(voiceOut));

		File picture = new File(context.getCacheDir(), "p.png");
		try (FileOutputStream o = new FileOutputStream(picture)) {
			// Writes a 400x300 PNG to disk; the picture row loads it by the path given as the
			// message content.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		View pictureIn = row(-2, 1, picture.getPath());
		ImageView thumb = pictureIn.findViewById(R.id.chatting_state_iv);
		assertEquals(Gravity.LEFT, side(pictureIn));
		// The thumbnail is decoded down to width 100, and the ImageView is given a layout height
		// of 80.
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(80, thumb.getLayoutParams().height);
	}

	@Test
	public void timeUtilFormats() {
		// getFormatTime expands yyMMddHHmmss into a four-digit year with separators. An impossible
		// month such as 13 returns the input unchanged, and getRelativeTime returns a ten-digit
		// string unchanged.
		assertEquals("2023-11-15 06:13:20", TimeUtil.getFormatTime("231115061320"));
		assertEquals("231315061320", TimeUtil.getFormatTime("231315061320"));
		assertEquals("1700000000", TimeUtil.getRelativeTime("1700000000"));

		long now = System.currentTimeMillis(), minute = 60000, day = 24 * 60 * minute;
		// Thirty seconds ago reads "刚刚". Five minutes and one second ago counts whole minutes and
		// gives "5分钟前".
		assertEquals("刚刚", TimeUtil.getRelativeTime(listed.format(new Date(now - 30000))));
		assertEquals("5分钟前", TimeUtil.getRelativeTime(listed.format(new Date(now - 5 * minute - 1000))));
		Calendar today = Calendar.getInstance();
		// more than an hour away from now, on this day
		today.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY) < 2 ? 23 : 0);
		today.set(Calendar.MINUTE, 30);
		// With hour 0 or 23 and minute 30, the time falls on today's date but more than an hour
		// from now, so it takes the "今天 HH:mm" form.
		assertEquals("今天 " + new SimpleDateFormat("HH:mm").format(today.getTime()), TimeUtil.getRelativeTime(listed.format(today.getTime())));
		Date yesterday = new Date(now - day), earlier = new Date(now - 3 * day);
		// Exactly 24 hours back takes the "昨天 HH:mm" form; three days back falls through to the
		// dated yy-MM-dd HH:mm form.
		assertEquals("昨天 " + new SimpleDateFormat("HH:mm").format(yesterday), TimeUtil.getRelativeTime(listed.format(yesterday)));
		assertEquals(new SimpleDateFormat("yy-MM-dd HH:mm").format(earlier), TimeUtil.getRelativeTime(listed.format(earlier)));
	}

	@Test
	public void smileyCodes() {
		// getIndex gives the code's position in CODES. exist accepts only an exact code, so a
		// missing leading slash or an added trailing slash is rejected.
		assertEquals(0, SmsHandler.getIndex("/微笑"));
		assertEquals(7, SmsHandler.getIndex("/点赞"));
		assertFalse(SmsHandler.exist("微笑"));
		assertFalse(SmsHandler.exist("/微笑/"));
		SMSAdapter grid = new SMSAdapter(context);
		// The smiley grid lists CODES one item per code, in the same order.
		assertEquals(SmsHandler.CODES.length, grid.getCount());
		for (int i = 0; i < grid.getCount(); i++)
			assertEquals(SmsHandler.CODES[i], grid.getItem(i));
	}

	private static void save(DatabaseUtil db, String self, String friend, int direction, String time, String content) {
		ContentValues v = new ContentValues();
		// Ids are stored wrapped in single quotes, and queryMessages below still finds them when
		// given the bare ids.
		v.put("self_Id", "'" + self + "'");
		v.put("friend_Id", "'" + friend + "'");
		v.put("direction", direction);
		// Type is fixed at 0 for every row saved here.
		v.put("type", 0);
		v.put("time", time);
		v.put("content", content);
		db.insertMessage(v);
	}

	@Test
	public void databaseQueriesOnePairInOrder() {
		DatabaseUtil db = new DatabaseUtil(context);
		// An empty table yields null rather than an empty list.
		assertNull(db.queryMessages("a", "sys"));
		save(db, "a", "sys", -1, "1700000000", "一");
		// These two rows each share one id with the pair (a, sys), and the query must not return
		// them.
		save(db, "a", "x", -2, "1700000000", "别人");
		save(db, "b", "sys", -2, "1700000000", "别人");
		save(db, "a", "sys", -2, "昨天", "二");
		List<ChatMessage> m = db.queryMessages("a", "sys");
		assertEquals(2, m.size());
		assertEquals("一", m.get(0).getContent());
		assertEquals(-1, m.get(0).getDirection());
		// A stored time in epoch seconds, 1700000000, comes back converted to the twelve-digit
		// pattern, while the non-numeric "昨天" comes back as stored. Rows keep insertion order.
		assertEquals(listed.format(new Date(1700000000000L)), m.get(0).getTime());
		assertEquals("二", m.get(1).getContent());
		assertEquals("昨天", m.get(1).getTime());
	}

	@Test
	public void voicePlayerReleasesTheLastAndAFailedPlayer() {
		List<MediaPlayer> players = new ArrayList<>();
		// The create listener collects every MediaPlayer the recorder makes. a.amr is given a 2000
		// ms length, and bad.amr fails to load with an IOException.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.amr"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.amr"), new IOException("bad"));
		AudioRecorder recorder = new AudioRecorder();
		recorder.playAudio("/a.amr");
		recorder.playAudio("/bad.amr");
		// Starting the second clip must release the first player, and the player that failed to
		// load must be released too, leaving every collected player in END.
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void screensQueueMessagesAndNotifications() {
		// Sending before any screen exists must not throw; idling the main looper delivers
		// whatever was queued.
		MenuActivity.sendMessage(900, "no screen is open");
		ShadowLooper.idleMainLooper();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		MenuActivity.sendEmptyMessage(500);
		ShadowLooper.idleMainLooper();
		// Pressing back on the home screen shows a dialog instead of leaving at once.
		home.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (String friend : new String[] {"a", "b"}) {
			// Notifications are posted for two friends in turn; the one under id 1172 must open
			// with the last friend, b, in its intent.
			MenuActivity.friend.setFriendID(friend);
			home.sendNotifycation();
		}
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("b", shadowOf(shadowOf(nm).getNotification(1172).contentIntent).getSavedIntent().getStringExtra("friend"));
	}
}
