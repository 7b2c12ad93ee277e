/*
 * Changes a user's password: the form is prefilled with the logged-in name from
 * Constans.mUserBean, checked on submit, then posted as JSON to Constans.URL_CHANGEPWD on a
 * background thread. mHandler reads the reply on the UI thread, taking a what-0 message with a
 * non-null obj and a "res" string in its data. Each catch block sends an empty what-0 message, so
 * the handler also sees failures. On success the shared user bean is cleared, and LoginActivity
 * opens with the employee number and new password as extras, which it copies into its fields.
 */
package com.example.xingtai110.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.utils.HttpUtils;
import com.example.xingtai110.widget.MenuActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangepwdActivity extends MenuActivity implements
		android.view.View.OnClickListener {
	private EditText mEditUsername;
	private EditText mEditPwd;
	private EditText mEditNewPwd;
	private EditText mEditNewPwd2;
	private Button mBtnSubmit;
	static final int HANDLER_SEND_RAND_CODE = 1;
	static final int HANDLER_REGISTER = 2;
	private int status;
	/**
	 * Filled by getData just before each post and read again by the handler, so the extras passed
	 * to the login screen are the values sent in the last request.
	 */
	private JSONObject json = new JSONObject();
	private String url = Constans.URL_CHANGEPWD;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// sendEmptyMessage leaves obj null, so a null obj means the request failed and the
				// network toast is shown.
				if (msg.obj != null) {
					String res;
					try {
						res = msg.getData().getString("res");
						JSONObject resJson = new JSONObject(res);
						// success arrives as a string and is parsed as an int; 0 means accepted
						// and any other number a refusal. A missing key or non-numeric text lands
						// in the catch below.
						int result = Integer.parseInt(resJson
								.getString("success"));
						if (result == 0) {
							// Clearing the shared bean logs the user out, so they must sign in
							// again with the new password.
							Constans.mUserBean = null;
							Toast.makeText(ChangepwdActivity.this,
									R.string.changepwd_success,
									Toast.LENGTH_LONG).show();
							Intent intent = new Intent(ChangepwdActivity.this,
									LoginActivity.class);
							Bundle bundle = new Bundle();
							// LoginActivity reads these same keys, empNo and pass, from its extras
							// and fills its fields with them.
							bundle.putString("empNo", json.getString("empNo"));
							bundle.putString("pass", json.getString("newpwd"));
							intent.putExtras(bundle);
							// finish does not end this method, so the login screen still starts,
							// and this screen is not returned to from it.
							finish();
							startActivity(intent);
						} else {
							Toast.makeText(ChangepwdActivity.this,
									R.string.changepwd_failed,
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException | NumberFormatException e) {
						makeTextShort(communication_faild); // an answer that is not the expected JSON
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ChangepwdActivity.this, R.string.net_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private void initDatas() {
		if (Constans.mUserBean != null)
			mEditUsername.setText(Constans.mUserBean.username);
	}

	/**
	 * Overwrites empNo, pass and newpwd left from an earlier submit; a failed put is only logged
	 * and leaves that key out.
	 */
	private void getData(JSONObject json) {
		try {
			json.put("empNo", mEditUsername.getText().toString());
			json.put("pass", mEditPwd.getText().toString());
			json.put("newpwd", mEditNewPwd.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void changepwd() {
		String username = mEditUsername.getText().toString();
		String pwd = mEditPwd.getText().toString();
		String newPwd1 = mEditNewPwd.getText().toString();
		String newPwd2 = mEditNewPwd2.getText().toString();
		// Checks stop at the first failure. Name, old password and new password must be non-blank
		// after trimming, then the two new entries must match exactly, untrimmed, so "abc " and
		// "abc" differ.
		if (username.trim().equals(""))
			Toast.makeText(ChangepwdActivity.this,
					R.string.register_username_hint, Toast.LENGTH_SHORT).show();
		else if (pwd.trim().equals(""))
			Toast.makeText(ChangepwdActivity.this, R.string.changepwd_hint,
					Toast.LENGTH_SHORT).show();
		else if (newPwd1.trim().equals(""))
			Toast.makeText(ChangepwdActivity.this,
					R.string.changepwd_newpwd_hint, Toast.LENGTH_SHORT).show();
		else if (!newPwd1.equals(newPwd2))
			Toast.makeText(ChangepwdActivity.this,
					R.string.register_password_check, Toast.LENGTH_SHORT)
					.show();
		else {
			getData(json);
			new Thread() {
				@Override
				public void run() {
					try {
						// Runs off the UI thread because Android does not allow blocking network
						// calls on the main thread.
						HttpUtils.httpPostMethod(url, json, mHandler, 0);
					} catch (UnsupportedEncodingException e) {
						// Every failure path posts an empty what-0 message so the handler shows
						// the network error.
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
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The top bar comes from MenuActivity; its left user button is hidden on this screen.
		mTopBtnLeftUser.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.change_pwd));
		mEditUsername = (EditText) findViewById(R.id.changepwd_username);
		mEditPwd = (EditText) findViewById(R.id.changepwd_pwd);
		mEditNewPwd = (EditText) findViewById(R.id.changepwd_newpwd);
		mEditNewPwd2 = (EditText) findViewById(R.id.changepwd_newpwd_2);
		mBtnSubmit = (Button) findViewById(R.id.changepwd_submit);
		mBtnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.changepwd_submit:
			changepwd();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd_activity);
		// initDatas must follow initViews, because it writes into the field that initViews looks
		// up.
		initViews();
		initDatas();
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
