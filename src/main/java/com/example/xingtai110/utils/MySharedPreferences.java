/*
 * Wraps the private preference file "palm110", which holds a user name, a password and an
 * auto-login flag. Each put and clear writes synchronously with commit(), so the value is stored
 * when the call returns.
 */
package com.example.xingtai110.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @ClassName: MySharedPreferences
 * @Description: 存储配置信息
 */
public class MySharedPreferences {

	private SharedPreferences mSharedPreferences;

	final String SP_NAME = "palm110";// 文件名
	final String SP_KEY_USERNAME = "username";// 用户信息
	final String SP_KEY_PASSWORD = "password";// 用户密码
	final String SP_KEY_AUTOLOGIN = "auto_login";// 是否自动登录

	public MySharedPreferences(Context context) {
		mSharedPreferences = context
				.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public void clearAll() {
		mSharedPreferences.edit().clear().commit();
	}

	private String getString(String key) {
		// Returns null when the key was never written or has been cleared.
		return mSharedPreferences.getString(key, null);
	}

	private void putBoolean(String key, boolean value) {
		mSharedPreferences.edit().putBoolean(key, value).commit();
	}

	private void putString(String key, String value) {
		mSharedPreferences.edit().putString(key, value).commit();
	}

	public void clearUserPassword() {
		// In SharedPreferences, putting a null string removes the key, so afterwards getUser and
		// getPassword return null.
		putUser(null);
		putPassword(null);
	}

	public boolean getAutoLogin() {
		// Defaults to true, so auto-login stays on until putAutoLogin(false) has been stored.
		return mSharedPreferences.getBoolean(SP_KEY_AUTOLOGIN, true);
	}

	public boolean getBoolean(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public String getPassword() {
		return getString(SP_KEY_PASSWORD);
	}

	public String getUser() {
		return getString(SP_KEY_USERNAME);
	}

	public void putAutoLogin(boolean value) {
		putBoolean(SP_KEY_AUTOLOGIN, value);
	}

	public void putPassword(String value) {
		putString(SP_KEY_PASSWORD, value);
	}

	public void putUser(String value) {
		putString(SP_KEY_USERNAME, value);
	}
}
