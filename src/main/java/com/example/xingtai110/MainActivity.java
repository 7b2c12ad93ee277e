/*
 * Home screen built on MenuActivity: onCreate sets the layout and then calls initViews, which
 * looks up the tiles and wires them to three listeners. linkListener opens LinkActivity with a
 * "link" extra picked by the clicked view's id. HomeTopClicklistener opens ReportActivity only for
 * a logged-in user, and HomeLeftClicklistener opens QueryCarViolateActivity. Login state is read
 * from the shared Constans.mUserBean at click time, so a login made elsewhere takes effect without
 * rebuilding this screen.
 */
package com.example.xingtai110;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.xingtai110.car.QueryCarViolateActivity;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.link.LinkActivity;
import com.example.xingtai110.report.ReportActivity;
import com.example.xingtai110.widget.MenuActivity;

public class MainActivity extends MenuActivity implements View.OnClickListener 
{
	private Button mBtnTopL;
	private Button mBtnBotL;
	private Button mBtnBotR;
	private Button mBtnTopR;
	private ImageView mTopLeftText;
	private ImageView mTopRightText;
	private ImageView mBotRightText;
	private ImageView mBotLeftText;
	private LinearLayout mLinearVideo;
	private LinearLayout mLinearContact;
	private LinearLayout mLinearInfo;
	private LinearLayout mLinearpolicereport;
	private LinearLayout mLinearalarm;
	private LinearLayout mLinearbumen;
	
	
	static final int UPDATE_PHONE_DATABASE = 1;
	static final int UPDATA_DATABASE = 2;
	
	/**
	 * Must run after setContentView, since the lookups here use findViewById on that layout.
	 */
	@Override
	public void initViews() {
		super.initViews();
		mTopBtnLeftBack.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.app_name));
		
		// Each corner's image and button share one listener, so tapping either opens the same
		// screen.
		mTopLeftText = (ImageView)findViewById(R.id.home_top_left_text);
		mTopLeftText.setOnClickListener(HomeTopClicklistener);
		mBtnTopL = (Button)findViewById(R.id.home_top_left_button);
		mBtnTopL.setOnClickListener(HomeTopClicklistener);
		mBotLeftText = (ImageView)findViewById(R.id.home_bottom_left_text);
		mBotLeftText.setOnClickListener(HomeLeftClicklistener);
		mBtnBotL = (Button)findViewById(R.id.home_bottom_left_button);
		mBtnBotL.setOnClickListener(HomeLeftClicklistener);
		
	
		mLinearVideo = (LinearLayout)findViewById(R.id.btn_hunting_video);
		mLinearVideo.setOnClickListener(linkListener);
		mLinearContact = (LinearLayout)findViewById(R.id.btn_contact);
		mLinearContact.setOnClickListener(linkListener);
		mLinearInfo = (LinearLayout)findViewById(R.id.btn_info);
		mLinearInfo.setOnClickListener(linkListener);
		
		mLinearpolicereport = (LinearLayout)findViewById(R.id.btn_police_report);
		mLinearpolicereport.setOnClickListener(linkListener);
		mLinearalarm = (LinearLayout)findViewById(R.id.btn_alarm);
		mLinearalarm.setOnClickListener(linkListener);
		mLinearbumen = (LinearLayout)findViewById(R.id.btn_bumen);
		mLinearbumen.setOnClickListener(linkListener);
	}
	

	/**
	 * Shared by all six link tiles; every URL is a page under Constans.URL_WEB_PHONE, passed to
	 * LinkActivity as the "link" extra.
	 */
	private View.OnClickListener linkListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, LinkActivity.class);
			switch(v.getId())
			{
			case R.id.btn_hunting_video:
				intent.putExtra("link", Constans.URL_WEB_HOME_HUNTING_VIDEO);
				break;
			case R.id.btn_contact:
				intent.putExtra("link", Constans.URL_WEB_HOME_CONTACT);
				break;
			case R.id.btn_info:
				intent.putExtra("link", Constans.URL_WEB_HOME_INFO);
				break;
			case R.id.btn_police_report:
				intent.putExtra("link", Constans.URL_WEB_HOME_POLICE_REPORT);
				break;
			case R.id.btn_alarm:
				intent.putExtra("link", Constans.URL_WEB_HOME_ALARM);
				break;
			case R.id.btn_bumen:
				// department page of the logged-in user; "0" means none
				if(Constans.mUserBean == null || Constans.mUserBean.bumenurl.equals("0"))
					return;
				else {
					// For example, a bumenurl of abc gives URL_WEB_PHONE +
					// "index.php?s=/abc.html", the same pattern as the fixed home links.
					String link = "index.php?s=/" + Constans.mUserBean.bumenurl + ".html";
					intent.putExtra("link", Constans.URL_WEB_PHONE + link);
				}
				break;
			// An unrecognised id returns before startActivity, so nothing opens.
			default:
				return;
			}
			startActivity(intent);
		}
	};
	
	/**
	 * Reporting needs a logged-in user; otherwise the register_before_report toast is shown and no
	 * screen opens.
	 */
	private View.OnClickListener HomeTopClicklistener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			if(Constans.mUserBean != null)
			{
				Intent intent = new Intent(MainActivity.this, ReportActivity.class);
				startActivity(intent);
			}else 
				Toast.makeText(MainActivity.this, R.string.register_before_report, Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener HomeLeftClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, QueryCarViolateActivity.class);
			startActivity(intent);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
	}

	/**
	 * Reports false for every ChatMessage and does nothing with it.
	 */
	@Override
	public boolean receive(ChatMessage info) {
		return false;
	}

	/**
	 * Adds nothing to MenuActivity's handling.
	 */
	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);
	}

	/**
	 * initViews wires no view to this activity itself; clicks go to the listener fields above.
	 */
	@Override
	public void onClick(View arg0) 
	{
	}

}
