package com.example.xingtai110.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.example.xingtai110.*;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.login.*;
import com.example.xingtai110.net.*;
import com.example.xingtai110.util.TimeUtil;
import com.example.xingtai110.utils.MySharedPreferences;

import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends AppTest {
	/**
	 * Bytes the desk sends and the app sends; saved files and received frames are compared against
	 * them byte for byte.
	 */
	private static final byte[] PICTURE = "picture".getBytes(), SOUND = "sound".getBytes();
	/**
	 * Id returned by addUser. It is the recipient the desk writes to and the sender desk.next
	 * filters on.
	 */
	private String user;
	/**
	 * Set by logIn; openChat logs in only while this is still null.
	 */
	private UserInfoActivity info;
	private ChatActivity chat;
	private Desk desk;

	/** A second client of the chat server (the desk "sys" by default), framed like NetWorker. */
	private static class Desk {
		final Socket socket = new Socket("127.0.0.1", 83);
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());

		Desk(String id) throws IOException {
			// A ten-second read timeout makes a frame that never arrives fail the test with an
			// exception rather than block it.
			socket.setSoTimeout(10000);
			// The registration frame, code 20 followed by the id, is written before anything else
			// on this socket.
			out.writeInt(20);
			out.writeUTF(id);
			out.flush();
		}

		/**
		 * Frame layout: code, sender (always "sys", whatever id the desk registered with),
		 * recipient, current time in milliseconds as text, then the body. Code 17 carries the body
		 * as one UTF string; any other code carries bytes as a length, the bytes, and a zero
		 * length that ends the file.
		 */
		void send(int cmd, String to, Object body) throws IOException {
			out.writeInt(cmd);
			out.writeUTF("sys");
			out.writeUTF(to);
			out.writeUTF("" + System.currentTimeMillis());
			if (cmd == 17) {
				out.writeUTF((String) body);
			} else {
				out.writeInt(((byte[]) body).length);
				out.write((byte[]) body);
				out.writeInt(0);
			}
			out.flush();
		}

		/** The next message that "from" sent to the desk: its code, then its text or file. */
		Object[] next(String from) throws IOException {
			while (true) {
				int cmd = in.readInt();
				// Frames with code 103 carry a single int, which must be 0, and are skipped.
				if (cmd == 103) {
					assertEquals(0, in.readInt());
					continue;
				}
				String sender = in.readUTF();
				// Two more header strings follow the sender; they are read only to keep the stream
				// aligned.
				in.readUTF();
				in.readUTF();
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				// Code 500 frames hold text, so the condition stops before reading a length. Other
				// frames are read chunk by chunk until a zero length.
				for (int len; cmd != 500 && (len = in.readInt()) != 0;)
					file.write(in.readNBytes(len));
				Object body = cmd == 500 ? in.readUTF() : file.toByteArray();
				// Frames from any other sender are dropped, and reading continues.
				if (sender.equals(from))
					return new Object[] {cmd, body};
			}
		}
	}

	@Before
	public void deskAndUser() throws IOException {
		// the app's process in the foreground, as ActivityManager reports it on a phone
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The process list holds only the app's own package.
		shadowOf(am).setProcesses(List.of(new ActivityManager.RunningAppProcessInfo("com.example.xingtai110", 1, null)));
		desk = new Desk("sys");
		// A fresh account per test, so message history never carries over between tests.
		user = addUser("pw", "13800000000", "0");
	}

	@After
	public void logOff() throws IOException {
		desk.socket.close();
	}

	/** A logged-in user's UserInfoActivity, connected to the chat server as LoginActivity connects. */
	private void logIn() {
		loggedIn(user, "0");
		// Building LoginActivity opens the chat connection. The activity is finished at once, and
		// the test waits until the shared NetWorker's state is 2 before opening the info screen.
		Robolectric.buildActivity(LoginActivity.class).setup().get().finish();
		waitFor(() -> Communication.newInstance().netWorker.state == 2);
		info = start(UserInfoActivity.class);
	}

	private void openChat() {
		if (info == null)
			logIn();
		click(info.findViewById(R.id.login_chat));
		// The chat screen is started from the intent that the info screen's chat button launched.
		chat = start(ChatActivity.class, next(info));
	}

	private void say(String text) {
		((EditText) chat.findViewById(R.id.text_editor)).setText(text);
		click(chat.findViewById(R.id.send_button));
	}

	private ListView list() {
		return chat.findViewById(R.id.chatting_history_lv);
	}

	private ChatMessage listed(int i) {
		return (ChatMessage) list().getAdapter().getItem(i);
	}

	private void assertListed(int i, int direction, String content) {
		assertEquals(direction, listed(i).getDirection());
		assertEquals(content, listed(i).getContent());
	}

	private byte[] file(int i) throws IOException {
		return Files.readAllBytes(new File(listed(i).getContent()).toPath());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits a row at a time: the app reads one pushed message per 5-second turn. */
	private void waitForListed(int n) {
		// Each row gets its own wait, so each wait covers one arrival. For example, with 0 rows
		// listed and n = 3, it waits for at least 1, then 2, then 3.
		for (int i = list().getCount() + 1; i <= n; i++) {
			int row = i;
			waitFor(() -> list().getCount() >= row);
		}
	}

	private ShadowAlertDialog clickListed(int i) {
		shadowOf(list()).performItemClick(i);
		// Clicking a row opens an options dialog; its shadow lets the caller pick an item by
		// position.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listsTheHistoryWithSys() throws Exception {
		openChat();
		say("在吗");
		desk.send(17, user, "在");
		waitForListed(2);
		// Back finishes the chat screen. Reopening it must reload both rows from storage in the
		// order they were exchanged, -1 for the one sent and -2 for the one received.
		click(chat.findViewById(R.id.back_btn));
		assertTrue(chat.isFinishing());

		openChat();
		assertEquals(2, list().getCount());
		assertListed(0, -1, "在吗");
		assertListed(1, -2, "在");
	}

	@Test
	public void sendsTextButNotBlank() throws Exception {
		openChat();
		// Whitespace-only input is neither sent nor listed, but the editor is still cleared.
		say(" \t\n ");
		assertEquals(0, list().getCount());
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.text_editor));

		say("有人打架");
		// Text typed by the user reaches the desk as code 500 with the typed string, and is listed
		// as sent.
		assertArrayEquals(new Object[] {500, "有人打架"}, desk.next(user));
		assertListed(0, -1, "有人打架");
	}

	@Test
	public void failedSendLogsOut() throws Exception {
		openChat();
		// Closing NetWorker's private socket by reflection makes the next send fail.
		Field socket = NetWorker.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(Communication.newInstance().netWorker)).close();

		say("有人打架");
		// A failed send logs the user out: the user bean is cleared, both screens finish, a
		// timeout toast appears, the saved password is emptied and the message is not listed.
		assertNull(Constans.mUserBean);
		assertTrue(chat.isFinishing() && info.isFinishing());
		assertEquals("连接超时，请重新登录!", toast());
		assertEquals("", new MySharedPreferences(chat).getPassword());
		assertEquals(0, list().getCount());
	}

	@Test
	public void receivesPolledAndPushed() throws Exception {
		openChat();
		// the user signs in elsewhere and leaves: the server forgets the app's connection until it polls again
		Desk elsewhere = new Desk(user);
		elsewhere.out.writeInt(23);
		elsewhere.out.writeUTF(user);
		elsewhere.in.readAllBytes();
		Thread.sleep(100); // the server unregisters just after closing
		// The first text, picture and voice batch must arrive while the server has forgotten the
		// app's connection, filling rows 0 to 2.
		deskSendsAll("收到");
		waitForListed(3);
		assertReceived(0, "收到");

		// The second batch fills rows 3 to 5.
		deskSendsAll("请讲");
		waitForListed(6);
		assertReceived(3, "请讲");
	}

	private void deskSendsAll(String text) throws IOException {
		// Sent in this order, the three frames are expected back as row types 0, 1 and 2.
		desk.send(17, user, text);
		desk.send(18, user, PICTURE);
		desk.send(19, user, SOUND);
	}

	private void assertReceived(int first, String text) throws IOException {
		assertListed(first, -2, text);
		for (int type = 0; type < 3; type++)
			assertEquals(type, listed(first + type).getType());
		assertEquals(-2, listed(first + 2).getDirection());
		// Picture and voice are stored as files whose path is the row's content, holding exactly
		// the bytes the desk sent.
		assertArrayEquals(PICTURE, file(first + 1));
		assertArrayEquals(SOUND, file(first + 2));
	}

	/** Logs in after the desk wrote text: the first poll fetches it while UserInfoActivity is open. */
	private NotificationManager logInAfterDeskWrote(String text) throws IOException {
		// The text waits at the server until the user logs in. The first poll then fetches it
		// while the info screen is open, which posts notification 1172.
		desk.send(17, user, text);
		logIn();
		NotificationManager nm = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(1172) != null);
		return nm;
	}

	@Test
	public void notifiesWhileAnotherScreenIsOpen() throws Exception {
		NotificationManager nm = logInAfterDeskWrote("请回电");
		openChat();
		// Opening the chat removes that notification and lists the fetched message as received.
		assertNull(shadowOf(nm).getNotification(1172));
		assertListed(0, -2, "请回电");
	}

	@Test
	public void messageDialogs() throws Exception {
		logInAfterDeskWrote("甲");
		openChat();
		say("乙");
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// Item 0 copies a text row to the clipboard, for the sent row 1 as well as the received
		// row 0.
		clickListed(1).clickOnItem(0);
		assertEquals("乙", clip.getText().toString());
		clickListed(0).clickOnItem(0);
		assertEquals("甲", clip.getText().toString());

		// Item 1 opens a detail view showing the type, a sender ending in "(sys)", and the receive
		// time in getFormatTime's full form.
		clickListed(0).clickOnItem(1);
		View detail = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("消息类型：文本", text(detail, R.id.message_type));
		assertTrue(text(detail, R.id.message_sendId).matches("发送者：.*\\(sys\\)"));
		assertEquals("接收时间：" + TimeUtil.getFormatTime(listed(0).getTime()), text(detail, R.id.message_time));
	}

	@Test
	public void sendsPicturesFromGalleryAndCamera() throws Exception {
		// AppTest's media store setup has to run before the chat screen opens.
		mediaStore();
		openChat();
		click(chat.findViewById(R.id.send_image));
		IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(chat.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PICTURE));
		// The gallery result carries a content Uri whose registered stream the app reads and sends
		// to the desk as code 502.
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Object[] {502, PICTURE}, desk.next(user));

		click(chat.findViewById(R.id.capture_image));
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = "photo".getBytes();
		// The camera is asked to write to a Uri the app chose. The test writes the photo there and
		// returns no data, so the app has to read the file it named.
		Files.write(new File(output.getPath()).toPath(), photo);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new Object[] {502, photo}, desk.next(user));

		assertEquals(1, listed(1).getType());
		// Clicking the first picture row's item 0 opens an image viewer on the locally saved file.
		clickListed(0).clickOnItem(0);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(new File(listed(0).getContent())), view.getData());
	}

	@Test
	public void sendsAndPlaysVoice() throws Exception {
		openChat();
		View button = chat.findViewById(R.id.recording);
		// Pressing the record button creates the recording file under xingtai110/<user> in
		// external storage; the test writes SOUND into the first file listed there.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// the microphone's part: the recording lands in the file that the recorder was given
		File[] recorded = new File(Environment.getExternalStorageDirectory(), "xingtai110/" + user).listFiles();
		Files.write(recorded[0].toPath(), SOUND);
		// Releasing the button sends the file's bytes to the desk as code 501.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertArrayEquals(new Object[] {501, SOUND}, desk.next(user));

		// The recorded file is given a 2000 ms length so playback can start. The next MediaPlayer
		// created is captured to check that it is playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded[0].getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		clickListed(0).clickOnItem(0);
		assertTrue(player[0].isPlaying());
	}

	@Test
	public void smileyIsPickedAndShownAsPicture() throws Exception {
		openChat();
		click(chat.findViewById(R.id.insert_sms));
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		// Picking the first smiley closes the popup; pressing send then delivers "/微笑" to the
		// desk.
		shadowOf((GridView) window.getContentView()).performItemClick(0);
		assertFalse(window.isShowing());

		click(chat.findViewById(R.id.send_button));
		assertArrayEquals(new Object[] {500, "/微笑"}, desk.next(user));
		// The sent smiley row renders as one picture and no text.
		LinearLayout sms = list().getAdapter().getView(0, null, list()).findViewById(R.id.chatting_item_sms);
		assertEquals(1, sms.getChildCount());
		assertTrue(sms.getChildAt(0) instanceof ImageView);
	}
}
