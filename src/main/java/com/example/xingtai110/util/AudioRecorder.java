/*
 * Records microphone audio into a file made by FileUtil, and plays back a file given by path.
 * startRecord sets up and starts one MediaRecorder, and stopRecord stops it, releases it and
 * returns the path, so the two are called in that order. playAudio keeps a single MediaPlayer and
 * releases the previous one before each new playback.
 */
package com.example.xingtai110.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * @ClassName: AudioRecorder
 * @Description: 语音录制
 */
public class AudioRecorder {
	private static final String LOG_TAG = "AudioRecorder";
	private String fileName;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;

	public void startRecord(final String mark) {
		File file = FileUtil.createFile(mark, 2);
		fileName = file.getAbsolutePath();

		Log.e(LOG_TAG, "fileName:" + fileName);

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		// The setters run in the order source, format, output file, encoder, which is the order
		// MediaRecorder needs before prepare().
		mRecorder.setOutputFile(fileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed" + "--" + e.toString());
			mRecorder.release();
			mRecorder = null;
			return;
		}

		mRecorder.start();
	}

	/**
	 * When no recorder is live, for example after prepare() failed, stop is skipped. The path of
	 * the last startRecord is still returned, or null if startRecord was never called.
	 */
	public String stopRecord() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		return fileName;
	}

	public void playAudio(final String mFileName) {
		if (mPlayer != null) // 上一段语音的播放器
			mPlayer.release();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed");
			mPlayer.release();
			mPlayer = null;
		}
	}
}
