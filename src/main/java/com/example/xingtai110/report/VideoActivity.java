/*
 * Records a landscape video from the default camera into the file named by the "VideoPath" intent
 * extra, and returns RESULT_OK or RESULT_CANCELED to the caller. One click listener sends the four
 * buttons to start, stop, Cancel and VideoOk, and sends taps on the preview to autofocus. start
 * opens the camera, configures a MediaRecorder and posts timeRun, which reposts itself every
 * second to show elapsed time and file size. ErrorIn and ErrorOut both free the recorder and
 * camera and stop the timer; they differ only in which buttons they leave enabled.
 */
package com.example.xingtai110.report;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xingtai110.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class VideoActivity extends Activity{

	private LinearLayout btn_VideoStart, btn_VideoStop, btn_VideoCancel,
			btn_VideoOK;
	private Camera camera;
	private boolean isRecording = false;
	private boolean isSmoothZoom = false;
	private MediaRecorder mediaRecorder = null;
	private SurfaceView sv_view;
	/**
	 * Elapsed-time counters: timeRun advances them, and start, Cancel, VideoOk, ErrorIn and
	 * ErrorOut reset them to zero.
	 */
	private int minute = 0, second = 0;
	private TextView tvSize, tvTime;
	private String time = "";
	private File myRecVideoFile;
	private String size = "";
	/**
	 * Filled from the "VideoPath" extra in onCreate; the recorder writes to this path and timeRun
	 * reads its size from it.
	 */
	public String VideoPath;
    private Handler handler;
	int timeSize = 0;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		btn_VideoStart = (LinearLayout) findViewById(R.id.btn_VideoStart);
		btn_VideoStop = (LinearLayout) findViewById(R.id.btn_VideoStop);
		btn_VideoCancel = (LinearLayout) findViewById(R.id.btn_VideoCancel);
		btn_VideoOK = (LinearLayout) findViewById(R.id.btn_VideoOK);
		sv_view = (SurfaceView) findViewById(R.id.sv_view);
		tvTime = (TextView) findViewById(R.id.tv_video_time);
		tvSize = (TextView) findViewById(R.id.tv_video_size);

		btn_VideoStart.setOnClickListener(click);
		btn_VideoStop.setOnClickListener(click);
		btn_VideoCancel.setOnClickListener(click);
		btn_VideoOK.setOnClickListener(click);
		// OK and Stop stay disabled until a recording exists; start enables Stop, and ErrorIn
		// enables OK.
		btn_VideoOK.setEnabled(false);
		btn_VideoStop.setEnabled(false);
		sv_view.setOnClickListener(click);
		// Older platform versions need push-buffer surfaces for camera preview; later versions
		// ignore this setting.
		sv_view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sv_view.getHolder().setKeepScreenOn(true);

		handler = new Handler();
		Bundle localBundle = getIntent().getExtras();
		if(localBundle!=null){
			VideoPath = localBundle.getString("VideoPath");
	    }
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		myRecVideoFile = new File(VideoPath);

	}

	// 开始录制视频
	protected void start() {
		try {
			minute = 0;
			second = 0;
			// Removing any pending tick stops two timeRun chains from running at once, which would
			// advance the counter twice per second.
			if (isRecording) {
				handler.removeCallbacks(timeRun);
			}
			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();

			camera = Camera.open();
			Camera.Parameters camParas = camera.getParameters();

			// getSupportedVideoSizes returns null when the camera has no separate video sizes, so
			// the preview sizes are used instead.
			List<Size> sizes = camParas.getSupportedVideoSizes();
			if (sizes == null) {
				sizes = camParas.getSupportedPreviewSizes();
			}

			isSmoothZoom = camParas.isSmoothZoomSupported();
			// Autofocus is requested only when the camera reports smooth zoom and the API level is
			// at least 14; the preview tap handler uses the same condition.
			if (isSmoothZoom && android.os.Build.VERSION.SDK_INT >= 14) {
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							Toast.makeText(VideoActivity.this, "自动对焦成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			// The camera must be unlocked before setCamera so the recorder can use it; ErrorIn and
			// ErrorOut lock it again before release.
			camera.unlock();
			mediaRecorder.setCamera(camera);

			// MediaRecorder needs the sources set before the output format, and the encoders after
			// it; any other order throws IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			//设置单个录像大小
			mediaRecorder.setMaxFileSize(9 * 1024 * 1024);

			// 设置视频录制的分辨率，优先使用高度为240的尺寸，否则使用最小高度
			int maxHeight = 0;
			int maxWidth = 0;
			// The map keeps the last width listed for each height. If heights are {720, 480, 360},
			// no 240 matches, so arr sorts to {360, 480, 720} and the video size becomes the width
			// of the 360 entry by 360.
			if (sizes != null && sizes.size() > 0) {
				int[] arr = new int[sizes.size()];
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				for (int i = 0; i < sizes.size(); i++) {
					Size supportedSize = sizes.get(i);
					int ch = supportedSize.height;
					int cw = supportedSize.width;
					arr[i] = ch;
					map.put(ch, cw);
					if(arr[i]==240){
						maxHeight = arr[i];
						maxWidth =  map.get(arr[i]);
					}
				}
				Arrays.sort(arr);
			    if(maxHeight!=0){
			        mediaRecorder.setVideoSize(maxWidth, maxHeight);
			    }else{
			    	mediaRecorder.setVideoSize(
			    			map.get(arr[0]), arr[0]);
			    }
			}
			// 设置视频的帧率，每秒15帧
			mediaRecorder.setVideoFrameRate(15);
			// The preview surface must be set before prepare.
			mediaRecorder
					.setPreviewDisplay(sv_view.getHolder().getSurface());
			// 设置视频文件输出的路径
			Toast.makeText(this, myRecVideoFile.getAbsolutePath(),Toast.LENGTH_SHORT).show();
			mediaRecorder.setOutputFile(myRecVideoFile.getAbsolutePath());
			mediaRecorder.setOnErrorListener(new OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					ErrorOut();
					Toast.makeText(VideoActivity.this, "录制出错请取消",
							Toast.LENGTH_SHORT).show();
				}
			});
			mediaRecorder.setOnInfoListener(new OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Reaching the 9 MB limit ends the recording the same way as Stop: the file is
					// kept and OK becomes enabled.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						ErrorIn();
						Toast.makeText(VideoActivity.this, "录制文件已到最大！",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// If prepare or start fails, ErrorOut releases everything before the return, so
			// isRecording stays false.
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
				handler.post(timeRun);
			} catch (IllegalStateException e) {
				ErrorOut();
				Toast.makeText(VideoActivity.this, "录制出错请取消",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return; // only Cancel stays enabled
			} catch (IOException e) {
				ErrorOut();
				Toast.makeText(VideoActivity.this, "录制出错请取消",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return; // only Cancel stays enabled
			}
			btn_VideoStart.setEnabled(false);
			btn_VideoStop.setEnabled(true);
			btn_VideoOK.setEnabled(false);
			btn_VideoCancel.setEnabled(false);
			isRecording = true;
			Toast.makeText(this, "开始录像", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopping goes through ErrorIn, which keeps the file and enables both Start and OK.
	 */
	protected void stop() {
		if (isRecording) {
			ErrorIn();
			Toast.makeText(this, "停止录像，并保存文件", Toast.LENGTH_SHORT).show();
		}
	}
    //取消录制
	protected void Cancel() {
		minute = 0;
		second = 0;
		if (isRecording) {
			handler.removeCallbacks(timeRun);
		}
		// The recorder is already null after ErrorIn or ErrorOut, so this block runs only when
		// Cancel is pressed with a recorder still held.
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) { // the recorder never started
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	//录制完成，返回成功结果
	protected void VideoOk() {
		// When nothing is recording, for example after Stop, the file that was already written is
		// returned unchanged.
		if (isRecording) {
			minute = 0;
			second = 0;
			handler.removeCallbacks(timeRun);
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		try {
			// This sleep blocks the calling UI thread for one second before the result is set.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Used after a failed prepare, a failed start or a recorder error. Start stays disabled, so
	 * Cancel is the only way out.
	 */
	protected void ErrorOut() {
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) { // prepare or start failed: the recorder never started
			e.printStackTrace();
		}
		mediaRecorder.release();
		mediaRecorder = null;
		isRecording = false;
		camera.lock();
		camera.release();
		camera = null;

		minute = 0;
		second = 0;
		handler.removeCallbacks(timeRun);
		btn_VideoStart.setEnabled(false);
		btn_VideoStop.setEnabled(false);
		btn_VideoOK.setEnabled(false);
		btn_VideoCancel.setEnabled(true);
	}

	/**
	 * Calls stop on the recorder without a null check, so the caller must hold a live recorder.
	 * stop, onPause and the max-size listener call it only during a recording.
	 */
	protected void ErrorIn() {
		mediaRecorder.stop();
		mediaRecorder.release();
		mediaRecorder = null;
		isRecording = false;
		camera.lock();
		camera.release();
		camera = null;

		minute = 0;
		second = 0;
		handler.removeCallbacks(timeRun);
		btn_VideoStart.setEnabled(true);
		btn_VideoStop.setEnabled(false);
		btn_VideoOK.setEnabled(true);
		btn_VideoCancel.setEnabled(true);
	}

	private Runnable timeRun = new Runnable() {
		@Override
		public void run() {
			long filesize;
			// 设置文件大小显示
			filesize = myRecVideoFile.length();
			// For example, 1536 bytes shows "1K/9M" and 2621440 bytes shows "2M512K/9M", 9M being the
			// recorder's limit. A length of 0 matches no branch and leaves the previous text.
			if (filesize < 1024 && filesize > 0) {
				size = String.format("%dB/9M", filesize);
			} else if (filesize >= 1024 && filesize < 1024 * 1024) {
				filesize /= 1024;
				size = String.format("%dK/9M", filesize);
			} else if (filesize >= 1024 * 1024) {
				long fileK = filesize / 1024 % 1024;
				long fileM = filesize / 1024 / 1024;
				size = String.format("%dM%dK/9M", fileM, fileK);
			}
			// 设置计时显示
			second++;
			// The counter is incremented before it is shown, so the first tick, which start posts
			// right away, displays 00:01. After 59 seconds the display rolls over to 01:00.
			if (second == 60) {
				minute++;
				second = 0;
			}
			time = String.format("%02d:%02d", minute, second);

			tvSize.setText(size);
			tvTime.setText(time);
			// Each tick schedules the next one, and only removeCallbacks ends the chain.
			handler.postDelayed(timeRun, 1000);
		}
	};

	private OnClickListener click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_VideoStart:
				start();
				break;
			case R.id.btn_VideoStop:
				stop();
				break;
			case R.id.btn_VideoCancel:
				Cancel();
				break;
			case R.id.btn_VideoOK:
				VideoOk();
				break;
			case R.id.sv_view:
				// Taps on the preview refocus only while a camera is open, that is, between start
				// and the release in ErrorIn or ErrorOut.
				if (camera != null) {
					if (isSmoothZoom && android.os.Build.VERSION.SDK_INT >= 14) {
						camera.autoFocus(new AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								if (success) {
									Toast.makeText(VideoActivity.this, "自动对焦成功",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		// Leaving the screen ends an active recording through ErrorIn, which keeps the file and
		// releases the camera.
		if (isRecording) {
			ErrorIn();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (isRecording) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		super.onDestroy();
	}
}
