/*
 * About screen on MenuActivity: initViews shows only the back button and the title, and routes
 * clicks on two rows to onClick. The about row reopens LoadingActivity as a plain splash, and the
 * SMS row opens a message composer with a recommendation text.
 */
package com.example.xingtai110.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.xingtai110.LoadingActivity;
import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.widget.MenuActivity;

public class AboutActivity extends MenuActivity implements View.OnClickListener
{
	static final int QUERY_UPDATE_INFO = 1;
	
	private Handler mHandler = new Handler()
	{
	};
	
	
	@Override
	protected void initViews() {
		super.initViews();
		mTopBtnLeftBack.setVisibility(View.VISIBLE);
		mTopBtnLeftUser.setVisibility(View.GONE);
		mTopBtnRight.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.app_name));
		findViewById(R.id.linear_about).setOnClickListener(this);
		findViewById(R.id.linear_sms).setOnClickListener(this);
	}
	
	@Override
	public boolean receive(ChatMessage info) {
		return false;
	}

	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);
	}
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.linear_about:
			Intent intent = new Intent(AboutActivity.this, LoadingActivity.class);
			// With turn false, LoadingActivity only shows its layout, with no version check and no
			// timed move to MainActivity, so back returns here.
			intent.putExtra("turn", false);
			startActivity(intent);
			break;
		case R.id.linear_sms:
			// smsto: with no number leaves the recipient for the user to enter; the body comes
			// from the sms_body extra.
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			it.putExtra("sms_body", getString(R.string.sms_recommend_text));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
	}

}
