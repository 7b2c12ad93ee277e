/*
 * Splash screen that checks the server for a newer version and then moves on to MainActivity.
 * onCreate starts a thread that fetches the version JSON through HttpUtils with mHandler, or sends
 * mHandler an empty message on failure. The handler parses the reply and either calls update or
 * schedules mTimerTask, which opens MainActivity after one second and finishes. A null mTimer
 * marks the screen as gone: onDestroy cancels and clears it, and the handler then drops late
 * replies.
 */
package com.example.xingtai110;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.xingtai110.bean.VersionBean;
import com.example.xingtai110.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

public class LoadingActivity extends Activity {
	
	private TimerTask mTimerTask ;
	private Timer mTimer;
	/**
	 * Overrides dispatchMessage, so every message takes this path whatever its what; an empty
	 * message from a failed fetch has a null obj.
	 */
	private Handler mHandler = new Handler()
	{
		public void dispatchMessage(android.os.Message msg) 
		{
			if(mTimer == null) // the screen is already gone
				return;
			VersionBean versionBean = VersionBean.parseVersionBean((String) msg.obj);
			
			if(versionBean != null)
				update(versionBean);
			else
				mTimer.schedule(mTimerTask, 1*1000);
			};
	};
	
	private void update(final VersionBean versionBean) 
	{
		try 
		{
			String currentVersion = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			// part by part as numbers: a longer part is the larger, so 1.10 is newer than 1.9
			String[] remote = versionBean.version.split("\\."), local = currentVersion.split("\\.");
			int newer = 0;
			// Parts missing from the shorter version count as "0", so 1.2 and 1.2.0 compare equal
			// and no dialog is shown; the loop stops at the first part that differs.
			for (int i = 0; newer == 0 && i < Math.max(remote.length, local.length); i++) {
				String r = i < remote.length ? remote[i] : "0", l = i < local.length ? local[i] : "0";
				newer = r.length() != l.length() ? r.length() - l.length() : r.compareTo(l);
			}
			if(newer > 0)
			{
				// Update opens versionBean.uri in a viewer and finishes without reaching
				// MainActivity; cancel falls back to the timed move.
				new AlertDialog.Builder(LoadingActivity.this)
				.setTitle("检查到新版本！")
				.setMessage(versionBean.info)
				.setPositiveButton("更新", new AlertDialog.OnClickListener() 
				{	
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						Intent itUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse(versionBean.uri));
						startActivity(itUpdate);
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton("取消", new AlertDialog.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						mTimer.schedule(mTimerTask, 1*1000);
					}
				})
				.create().show();
			}		
			else 
			{
				mTimer.schedule(mTimerTask, 1*1000);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own version cannot be read, the update check is skipped and the screen
			// moves on as usual.
			mTimer.schedule(mTimerTask, 1*1000);
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		// "turn" = false only shows this screen, without version check or moving on
		boolean turn = true;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			turn = bundle.getBoolean("turn", true);
		}
		if(turn)
		{
			mTimer = new Timer();
			mTimerTask = new TimerTask() 
			{
				@Override
				public void run() {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			};
			// The fetch runs off the main thread, and its result comes back through mHandler.
			new Thread()
			{
				public void run() 
				{
					super.run();
					try 
					{					
						HttpUtils.httpGetJson(Constans.URL_CHECKVERSION, mHandler, 0);
					} 
					catch (UnsupportedEncodingException e) 
					{
						mHandler.sendEmptyMessage(0);
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						mHandler.sendEmptyMessage(0);
						e.printStackTrace();
					} catch (IOException e) {
						// moves on through mHandler, which knows whether the screen is still there
						mHandler.sendEmptyMessage(0);
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled Timer cannot take new tasks, so clearing it lets the handler's null check
		// keep it from scheduling after the screen is gone.
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
}
