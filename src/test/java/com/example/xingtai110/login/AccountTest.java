/*
 * Walks the account flows end to end: login from the home screen's user button, registration with
 * an SMS code, password change, logout, the exit dialog, and phone number checks. Standard output
 * is copied into a buffer, so tests can wait for lines the servers print, such as the code sent to
 * a phone or a chat command issued for a user. Logging in waits for the chat connection to reach
 * state 2 first. Tests that stop the web backend restart it on port 82 in a finally block.
 */
package com.example.xingtai110.login;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.Constans;
import com.example.xingtai110.MainActivity;
import com.example.xingtai110.R;
import com.example.xingtai110.net.Communication;
import com.example.xingtai110.utils.CheckUtils;
import com.example.xingtai110.utils.MySharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class AccountTest extends AppTest {
	/** What the stand-in servers print: the SMS gateway's codes and the chat server's commands. */
	private static final ByteArrayOutputStream SERVERS = new ByteArrayOutputStream();
	/**
	 * Set by logIn and by the exit test, so later steps can press back on the same home screen.
	 */
	private MainActivity home;

	static {
		// Runs once when the class loads: each byte still reaches the console and is also appended
		// to SERVERS, and autoflush flushes the console on every println.
		System.setOut(new PrintStream(new FilterOutputStream(System.out) {
			@Override
			public void write(int b) throws IOException {
				super.write(b);
				SERVERS.write(b);
			}
		}, true));
	}

	@Before
	public void forgetServers() {
		// Clearing before each test keeps an earlier test's codes and chat lines from satisfying
		// this test's waits.
		SERVERS.reset();
	}

	private static void serversSaid(String line) {
		// Matches anywhere in all output printed since the test began.
		waitFor(() -> SERVERS.toString().contains(line));
	}

	private static String sms(String phone) {
		// The one-element array lets the lambda hand the matcher out; the whole buffer is
		// rescanned on each try, so the first code printed for that phone in this test is
		// returned, for example "SMS to 13912345678: 4821" gives "4821".
		Matcher[] m = new Matcher[1];
		waitFor(() -> (m[0] = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(SERVERS.toString())).find());
		return m[0].group(1);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		click(a.findViewById(id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void toasted(Activity a, int id) {
		// Waits rather than asserts, for toasts that appear only after a background request
		// returns.
		waitFor(() -> a.getString(id).equals(toast()));
	}

	/** UserInfoActivity polls the chat server only when the connection runs by the time the answer is back. */
	private static void logInOn(LoginActivity login) {
		// Order matters: the connection must be up before the tap, and waiting for the login
		// screen to finish means the answer has been handled.
		waitFor(() -> Communication.newInstance().netWorker.state == 2);
		tap(login, R.id.login_login);
		waitFor(login::isFinishing);
	}

	/** From the home screen's user button through the login back to the user screen. */
	private UserInfoActivity logIn(String name, String password) {
		home = start(MainActivity.class);
		tap(home, R.id.top_bar_left_user);
		// With nobody logged in, the user screen opens the login at once, so its next intent is
		// the login.
		UserInfoActivity info = start(UserInfoActivity.class, next(home));
		Intent toLogin = next(info);
		LoginActivity login = start(LoginActivity.class, toLogin);
		type(login, R.id.login_account, name);
		type(login, R.id.login_password, password);
		logInOn(login);
		// Passing the login's result back lets the user screen show the logged-in user.
		shadowOf(info).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		return info;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void loginFromTheUserButton() throws Exception {
		String name = addUser("pw1", "13800000001", "0");
		UserInfoActivity info = logIn(name, "pw1");
		assertEquals(name, Constans.mUserBean.username);
		// Remember-password is left as it comes, and the password is stored; the next test
		// unchecks it and expects nothing stored.
		assertEquals("pw1", new MySharedPreferences(info).getPassword());
		assertEquals(name, text(info, R.id.userinfo_username));
		serversSaid("chat: 20 poll by " + name);
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndRemembersOnlyWhenAsked() throws Exception {
		String name = addUser("pw1", "13800000001", "0");
		LoginActivity login = start(LoginActivity.class);
		tap(login, R.id.login_login);
		assertEquals(login.getString(R.string.login_account_hint), toast());
		type(login, R.id.login_account, name);
		tap(login, R.id.login_login);
		assertEquals(login.getString(R.string.login_password_hint), toast());
		// Empty fields are refused locally, so no dialog has been shown yet.
		assertNull(ShadowDialog.getLatestDialog());
		type(login, R.id.login_password, "wrong");
		tap(login, R.id.login_login);
		toasted(login, R.string.login_failed);
		// A wrong password must leave no user set.
		assertNull(Constans.mUserBean);
		type(login, R.id.login_password, "pw1");
		((CheckBox) login.findViewById(R.id.login_autologin)).setChecked(false);
		logInOn(login);
		assertEquals(name, Constans.mUserBean.username);
		assertNull(new MySharedPreferences(login).getPassword());
	}

	@Test
	public void registrationOpensTheLoginFilledIn() {
		String name = "r" + System.nanoTime();
		LoginActivity login = start(LoginActivity.class);
		tap(login, R.id.login_register);
		RegisterActivity register = start(RegisterActivity.class, next(login));
		type(register, R.id.register_username, name);
		type(register, R.id.register_mobile, "13912345678");
		tap(register, R.id.register_verification_get);
		// The code is taken from what was printed for this number and typed in before the
		// verification toast is awaited.
		type(register, R.id.register_verification, sms("13912345678"));
		toasted(register, R.string.login_verification);
		type(register, R.id.register_password, "pw2");
		type(register, R.id.register_password_2, "pw2");
		tap(register, R.id.register_submit);
		// A successful registration opens the login with name and password filled in, and that
		// login must work.
		LoginActivity filled = start(LoginActivity.class, next(register));
		assertEquals(name, text(filled, R.id.login_account));
		assertEquals("pw2", text(filled, R.id.login_password));
		logInOn(filled);
		assertEquals(name, Constans.mUserBean.username);
	}

	@Test
	public void registrationRefusals() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		// The username already exists, so only the final submit, made after all local checks pass,
		// fails with register_failed.
		type(register, R.id.register_username, addUser("pw", "13800000001", "0"));
		// Ten digits: refused locally before any SMS is sent.
		type(register, R.id.register_mobile, "1391234567");
		tap(register, R.id.register_verification_get);
		assertEquals(register.getString(R.string.register_mobile_hint), toast());
		type(register, R.id.register_mobile, "13912345678");
		tap(register, R.id.register_verification_get);
		String code = sms("13912345678");
		toasted(register, R.string.login_verification);
		// The order of the checks shows in the toasts: mismatched passwords first, then a wrong
		// code, then the backend's refusal.
		type(register, R.id.register_password, "a");
		type(register, R.id.register_password_2, "b");
		type(register, R.id.register_verification, code);
		tap(register, R.id.register_submit);
		assertEquals(register.getString(R.string.register_password_check), toast());
		type(register, R.id.register_password_2, "a");
		type(register, R.id.register_verification, "0");
		tap(register, R.id.register_submit);
		assertEquals(register.getString(R.string.register_verification_error), toast());
		type(register, R.id.register_verification, code);
		tap(register, R.id.register_submit);
		toasted(register, R.string.register_failed);
	}

	@Test
	public void accountScreensSayWhenTheBackendCannotBeReached() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.register_username, "r" + System.nanoTime());
		type(register, R.id.register_mobile, "13912345679");
		tap(register, R.id.register_verification_get);
		type(register, R.id.register_verification, sms("13912345679"));
		toasted(register, R.string.login_verification);
		type(register, R.id.register_password, "a");
		type(register, R.id.register_password_2, "a");
		// All four requests get valid input first, then the backend is stopped, so each tap below
		// can fail only on the network.
		loggedIn("someone", "0");
		ChangepwdActivity change = start(ChangepwdActivity.class);
		type(change, R.id.changepwd_pwd, "a");
		type(change, R.id.changepwd_newpwd, "b");
		type(change, R.id.changepwd_newpwd_2, "b");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.login_account, "someone");
		type(login, R.id.login_password, "a");
		Stubs.web.stop();
		try {
			// Register appears twice, once for the code request and once for the submit, paired
			// with the buttons by index.
			Activity[] screens = {register, register, change, login};
			int[] buttons = {R.id.register_verification_get, R.id.register_submit, R.id.changepwd_submit, R.id.login_login};
			for (int i = 0; i < screens.length; i++) {
				ShadowToast.reset();
				tap(screens[i], buttons[i]);
				toasted(screens[i], R.string.net_failed);
			}
			// The last progress dialog must be dismissed after the failures.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Stubs.web.start(82);
		}
	}

	@Test
	public void phoneCheck() {
		assertTrue(CheckUtils.checkPhone("13812345678"));
		assertTrue(CheckUtils.checkPhone("19912345678"));
		// Refused in turn: a second digit of 2, ten digits, twelve digits, a letter, a leading
		// space, and null, which must return false rather than throw.
		for (String bad : new String[] {"12812345678", "1381234567", "138123456789", "1381234567a", " 13812345678", null})
			assertFalse(bad, CheckUtils.checkPhone(bad));
	}

	@Test
	public void passwordChangeOpensTheLoginFilledIn() throws Exception {
		String name = addUser("old", "13800000001", "0");
		UserInfoActivity info = logIn(name, "old");
		tap(info, R.id.login_changepwd);
		ChangepwdActivity change = start(ChangepwdActivity.class, next(info));
		assertEquals(name, text(change, R.id.changepwd_username));
		type(change, R.id.changepwd_pwd, "old");
		type(change, R.id.changepwd_newpwd, "new");
		type(change, R.id.changepwd_newpwd_2, "new");
		tap(change, R.id.changepwd_submit);
		LoginActivity filled = start(LoginActivity.class, next(change));
		// A successful change logs the user out and opens the login with the new password filled
		// in.
		assertNull(Constans.mUserBean);
		assertEquals("new", text(filled, R.id.login_password));
		logInOn(filled);
		assertEquals(name, Constans.mUserBean.username);
	}

	@Test
	public void passwordChangeRefusals() throws Exception {
		String name = addUser("old", "13800000001", "0");
		loggedIn(name, "0");
		ChangepwdActivity change = start(ChangepwdActivity.class);
		// Checked in order: empty old password, empty new password, mismatch; the old password
		// "wrong" passes those checks and is refused only by the backend.
		tap(change, R.id.changepwd_submit);
		assertEquals(change.getString(R.string.changepwd_hint), toast());
		type(change, R.id.changepwd_pwd, "wrong");
		tap(change, R.id.changepwd_submit);
		assertEquals(change.getString(R.string.changepwd_newpwd_hint), toast());
		type(change, R.id.changepwd_newpwd, "new");
		type(change, R.id.changepwd_newpwd_2, "other");
		tap(change, R.id.changepwd_submit);
		assertEquals(change.getString(R.string.register_password_check), toast());
		type(change, R.id.changepwd_newpwd_2, "new");
		tap(change, R.id.changepwd_submit);
		toasted(change, R.string.changepwd_failed);
	}

	@Test
	public void logoutStopsTheChatAndForgetsTheUser() throws Exception {
		String name = addUser("pw1", "13800000001", "0");
		UserInfoActivity info = logIn(name, "pw1");
		tap(info, R.id.userinfo_canceled);
		// Confirming logout must send the exit command, clear the user, keep the name but not the
		// password on the login screen, and close the user screen.
		click(dialog().getButton(BUTTON_POSITIVE));
		serversSaid("chat: 23 exit by " + name);
		assertNull(Constans.mUserBean);
		LoginActivity login = start(LoginActivity.class);
		assertEquals(name, ((EditText) login.findViewById(R.id.login_account)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
		assertTrue(info.isFinishing());
	}

	@Test
	public void backOnTheHomeScreenExitsAndStopsTheChat() throws Exception {
		String name = addUser("pw1", "13800000001", "0");
		// Back on the user screen returns home, and back there asks for confirmation before
		// exiting.
		tap(logIn(name, "pw1"), R.id.userinfo_backtop);
		home.onBackPressed();
		assertEquals("确定要退出吗？", shadowOf(dialog()).getTitle().toString());
		click(dialog().getButton(BUTTON_POSITIVE));
		serversSaid("chat: 23 exit by " + name);
		assertTrue(home.isFinishing());
	}

	@Test
	public void exitCanBeCancelledAndNeedsNoLogin() {
		home = start(MainActivity.class);
		home.onBackPressed();
		click(dialog().getButton(BUTTON_NEGATIVE));
		assertFalse(home.isFinishing());
		// A login screen opened and closed without logging in gets the connection to state 2, so
		// exit is checked with a running connection and no user.
		start(LoginActivity.class).finish();
		waitFor(() -> Communication.newInstance().netWorker.state == 2);
		home.onBackPressed();
		click(dialog().getButton(BUTTON_POSITIVE));
		assertTrue(home.isFinishing());
	}
}
