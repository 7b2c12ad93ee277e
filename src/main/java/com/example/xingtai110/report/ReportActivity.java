/*
 * Collects a report made of topic, content and place text plus any number of photos or videos
 * captured one after another. Each capture writes to a new timestamped path on external storage.
 * When it returns successfully, the path goes into files under key filesN and a capture time goes
 * into params under colltimeN, where N is the count before adding. Submitting copies the place
 * into colladdrN for each file and hands everything to the dialog class from getDialogClass. This
 * screen finishes when that dialog returns result code 1.
 */
package com.example.xingtai110.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.widget.MenuActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 举报：主题、内容、地点，拍照或录像，提交后交给 ReportDialog 上传
 */
public class ReportActivity extends MenuActivity implements View.OnClickListener {
	/**
	 * Request codes: onActivityResult handles SUBMIT on its own and treats every other code as a
	 * finished capture.
	 */
	static final int TAKE_PHOTO = 1;
	static final int TAKE_VIDEO = 2;
	static final int SUBMIT = 3;
	private EditText mEditTopic, mEditContent, mEditPlace;
	private TextView mTextFiles;
	/**
	 * Target path of the capture in progress; onActivityResult records whatever it holds when a
	 * capture returns RESULT_OK.
	 */
	private String mPath;
	private HashMap<String, String> params = new HashMap<String, String>();
	private HashMap<String, String> files = new HashMap<String, String>();

	// 提交时打开的对话框，发帖页面换成 FatieDialog
	protected Class<?> getDialogClass() {
		return ReportDialog.class;
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTopBtnLeftUser.setVisibility(View.GONE);
		mTopTextView.setText(getResources().getString(R.string.report_top));
		mEditTopic = (EditText) findViewById(R.id.report_topic);
		mEditContent = (EditText) findViewById(R.id.report_content);
		mEditPlace = (EditText) findViewById(R.id.report_place);
		mTextFiles = (TextView) findViewById(R.id.report_files);
		findViewById(R.id.report_photo).setOnClickListener(this);
		findViewById(R.id.report_video).setOnClickListener(this);
		findViewById(R.id.report_submit).setOnClickListener(this);
	}

	// 拍摄文件放在外部存储 xingtai110/report/ 下，以时间命名
	private String newPath(String ext) {
		File dir = new File(Environment.getExternalStorageDirectory(), "xingtai110/report");
		// Creates any missing directories; when they already exist this returns false and changes
		// nothing.
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + ext).getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_photo:
			mPath = newPath(".jpg");
			Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPath)));
			startActivityForResult(photo, TAKE_PHOTO);
			break;
		case R.id.report_video:
			mPath = newPath(".mp4");
			Intent video = new Intent(this, VideoActivity.class);
			video.putExtra("VideoPath", mPath);
			startActivityForResult(video, TAKE_VIDEO);
			break;
		case R.id.report_submit:
			// With two captured files this writes colladdr0 and colladdr1, both holding the
			// current place text, so each file is paired with a place.
			for (int q = 0; q < files.size(); q++) {
				params.put("colladdr" + q, mEditPlace.getText().toString());
			}
			Intent intent = new Intent(this, getDialogClass());
			intent.putExtra("topic", mEditTopic.getText().toString());
			intent.putExtra("content", mEditContent.getText().toString());
			intent.putExtra("params", params);
			intent.putExtra("files", files);
			// Started for a result so that onActivityResult can close this screen when the dialog
			// reports success.
			startActivityForResult(intent, SUBMIT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SUBMIT) {
			if (resultCode == 1) {
				finish();
			}
		} else if (resultCode == RESULT_OK) {
			// The current size becomes the new index: after two captures the third is stored as
			// files2 with colltime2, so keys stay consecutive from 0.
			int n = files.size();
			files.put("files" + n, mPath);
			params.put("colltime" + n, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			mTextFiles.append(mPath + "\n");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_activity);
		initViews();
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
