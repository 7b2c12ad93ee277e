/*
 * Signs a user in. The form is prefilled from saved preferences, or from extras sent by the
 * password-change screen. On submit the trimmed name and password are posted as JSON to
 * Constans.URL_LOGIN on a background thread while a loading dialog shows. mHandler takes the reply
 * on the UI thread, stores the parsed UserBean in the shared Constans.mUserBean, saves or clears
 * remembered credentials by the auto-login box, and finishes with result 1. The same handler
 * stores what-2000 ChatMessages in the message database and raises a notification, and every
 * message is ignored once the loading dialog is cancelled.
 */
package com.example.xingtai110.login;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.bean.UserBean;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.net.Communication;
import com.example.xingtai110.util.DatabaseUtil;
import com.example.xingtai110.utils.HttpUtils;
import com.example.xingtai110.utils.MySharedPreferences;
import com.example.xingtai110.widget.MenuActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MenuActivity implements View.OnClickListener {
	private EditText mEditAccount;
	private EditText mEditPassword;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private CheckBox mCheckAutoLogin;
	private MySharedPreferences mSharedPreferences;
	static final int HANDLER_LOGIN_RESULT = 1;
	/**
	 * Untrimmed field text from the last login tap; these are saved for auto-login, while the
	 * request sends trimmed copies.
	 */
	private String username;
	private String password;
	JSONObject json = new JSONObject();
	private String url = Constans.URL_LOGIN;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the loading dialog is cancelled, every message is dropped, late login replies
			// included.
			if (!loadingDialog.isCancel) {
				switch (msg.what) {
				case 0:
					loadingDialog.dismiss();
					if (msg.obj != null) {
						String res;
						try {
							res = msg.getData().getString("res");
							JSONObject resJson = new JSONObject(res);
							int result = Integer.parseInt(resJson
									.getString("success"));
							if (result == 0) {
								// The reply string is parsed again into the user bean, which
								// becomes the app-wide login state that other screens such as
								// LinkActivity read.
								UserBean userBean = UserBean.parseUserBean(msg
										.getData().getString("res"));
								Constans.mUserBean = userBean;
								// Checked saves name, password and the flag; unchecked clears all
								// saved values, so nothing is remembered.
								if (mCheckAutoLogin.isChecked()) {
									mSharedPreferences.putUser(username);
									mSharedPreferences.putPassword(password);
									mSharedPreferences.putAutoLogin(true);
								} else
									mSharedPreferences.clearAll();
								Toast.makeText(LoginActivity.this,
										R.string.login_success,
										Toast.LENGTH_SHORT).show();
								// Result code 1 tells a caller that started this screen for a
								// result that the login succeeded.
								setResult(1);
								finish();
							} else {
								// A refused login also clears stored credentials, so they are not
								// offered again next time.
								mSharedPreferences.clearAll();
								Toast.makeText(LoginActivity.this,
										R.string.login_failed,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException | NumberFormatException e) {
							makeTextShort(communication_faild); // an answer that is not the expected JSON
							e.printStackTrace();
						}
					} else
						Toast.makeText(LoginActivity.this, R.string.net_failed,
								Toast.LENGTH_SHORT).show();
					break;
				case 2000:
					// Carries a serialized ChatMessage under "chatMessage"; it is saved before the
					// notification is raised.
					Bundle bundle = msg.getData();
					ChatMessage info = (ChatMessage) bundle
							.getSerializable("chatMessage");
					saveToDb(info);
					sendNotifycation();
					break;
				}
			}
		}
	};

	private void initDatas() {
		// A null saved name or password leaves its field empty; the checkbox mirrors the saved
		// flag.
		String account = mSharedPreferences.getUser();
		String password = mSharedPreferences.getPassword();
		boolean autoLogin = mSharedPreferences.getAutoLogin();
		if (account != null)
			mEditAccount.setText(account);
		if (password != null)
			mEditPassword.setText(password);
		mCheckAutoLogin.setChecked(autoLogin);
	}

	@Override
	public void initViews() {
		super.initViews();
		mTopBtnLeftUser.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.login));
		mEditAccount = (EditText) findViewById(R.id.login_account);
		mEditPassword = (EditText) findViewById(R.id.login_password);
		mCheckAutoLogin = (CheckBox) findViewById(R.id.login_autologin);
		mBtnLogin = (Button) findViewById(R.id.login_login);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister = (Button) findViewById(R.id.login_register);
		mBtnRegister.setOnClickListener(this);
		mSharedPreferences = new MySharedPreferences(this);
		initDatas();
		// Runs after initDatas, so extras from the password-change screen overwrite the saved
		// values; clearing preferences drops the old saved password.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mEditAccount.setText(bundle.getString("empNo"));
			mEditPassword.setText(bundle.getString("pass"));
			mSharedPreferences.clearAll();
		}
	}

	private void getData(JSONObject json) {
		try {
			// Both values are trimmed, so "ab " is sent as "ab".
			json.put("UserName", mEditAccount.getText().toString().trim());
			json.put("PassWord", mEditPassword.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_login:
			username = mEditAccount.getText().toString();
			password = mEditPassword.getText().toString();
			// The blank check trims first, so a name of only spaces is rejected.
			if (username == null || username.trim().equals(""))
				Toast.makeText(LoginActivity.this, R.string.login_account_hint,
						Toast.LENGTH_SHORT).show();
			else if (password == null || password.trim().equals(""))
				Toast.makeText(LoginActivity.this, R.string.login_password_hint,
						Toast.LENGTH_SHORT).show();
			else {
				getData(json);
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							HttpUtils.httpPostMethod(url, json, mHandler, 0);
						} catch (UnsupportedEncodingException e) {
							mHandler.sendEmptyMessage(0);
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							mHandler.sendEmptyMessage(0);
							e.printStackTrace();
						} catch (IOException e) {
							mHandler.sendEmptyMessage(0);
							e.printStackTrace();
						}
					}
				}.start();
				// Shown as soon as the thread starts; the handler dismisses it on any what-0
				// message, success or failure.
				loadingDialog.show();
			}
			break;
		case R.id.login_register:
			// This screen closes before registration opens, so back from registration does not
			// return here.
			finish();
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		if (con != null)
			con = null;
		// Each creation of this screen assigns con a fresh Communication instance.
		con = Communication.newInstance();
		initViews();
	}

	private void saveToDb(ChatMessage info) {
		DatabaseUtil util = new DatabaseUtil(this);
		ContentValues contentValues = new ContentValues();
		// self and friend are stored wrapped in single quotes, so a self of u1 is saved as 'u1';
		// the other columns keep their raw values.
		contentValues.put("self", "'" + info.getSelf() + "'");
		contentValues.put("friend", "'" + info.getFriend() + "'");
		contentValues.put("direction", info.getDirection());
		contentValues.put("type", info.getType());
		contentValues.put("time", info.getTime());
		contentValues.put("content", info.getContent());
		util.insertMessage(contentValues);
	}

	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);
	}

	@Override
	public boolean receive(ChatMessage info) {
		return false;
	}
}
