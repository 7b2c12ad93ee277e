/*
 * Plays the video whose Uri arrives in the "uri" intent extra, and finishes at once when there are
 * no extras. A loading view stays visible until the player is prepared; then the video is sized to
 * the screen and started. getScreenSize caches the screen size in static fields, and setVideoScale
 * reads them again on video-size and configuration changes, so the screen must be measured before
 * scaling.
 */
package com.example.xingtai110.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.example.xingtai110.R;

/**
 * @ClassName: VideoPlayerActivity 
 * @Description: 视频播放器
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnInfoListener {
	private VideoView vv = null;
	private MediaController controller = null;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private LinearLayout mLinearLoading;

	// 获取屏幕尺寸
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
	}

	// 设置视频尺寸
	private void setVideoScale() {
		// Keeps the aspect ratio while fitting into a surface as wide as the screen and 25 less
		// than its height. Nothing changes until both video dimensions are above zero.
		int videoWidth = vv.getVideoWidth();
		int videoHeight = vv.getVideoHeight();
		int surfaceWidth = screenWidth;
		int surfaceHeight = screenHeight - 25;

		if (videoWidth > 0 && videoHeight > 0) {
			int widthSpecSize;
			int heightSpecSize;

			// Cross-multiplying compares aspect ratios without dividing. For example, a 640x480
			// video on a 1080x1895 surface gives 640*1895 > 1080*480, so the width fills 1080 and
			// the height becomes 1080*480/640 = 810.
			if (videoWidth * surfaceHeight <= surfaceWidth * videoHeight) {
				widthSpecSize = surfaceHeight * videoWidth / videoHeight;
				heightSpecSize = surfaceHeight;
			} else {
				widthSpecSize = surfaceWidth;
				heightSpecSize = surfaceWidth * videoHeight / videoWidth;
			}

			// 设置视频的尺寸
			vv.setVideoScale(widthSpecSize, heightSpecSize);
			// 取消全屏标志
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	// 屏幕方向改变时的回调
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getScreenSize();
		setVideoScale();
		super.onConfigurationChanged(newConfig);
	}

	// Activity被创建时的回调
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video_player);
		mLinearLoading = (LinearLayout) this.findViewById(R.id.linear_loading);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			this.finish();
		} else {
			Uri uri = (Uri) bundle.get("uri");
			vv = (VideoView) this.findViewById(R.id.vv);
			// 设置视频控制条
			controller = new MediaController(this);
			vv.setMediaController(controller);

			// 设置视频URI
			vv.setVideoURI(uri);

			vv.setMySizeChangeListener(new VideoView.MySizeChangeListener() {
				@Override
				public void onVideoSizeChanged() {
					setVideoScale();
				}
			});

			// 获取屏幕分辨率
			getScreenSize();

			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// 隐藏缓冲标志
					mLinearLoading.setVisibility(View.GONE);

					setVideoScale();
					
					// 开始播放视频
					vv.start();
				}
			});

			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});

			vv.setOnInfoListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops playback only when the view exists and is playing. vv stays null when onCreate
		// finished early.
		if (vv != null && vv.isPlaying())
			vv.stopPlayback();
		super.onDestroy();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	protected void onPause() {
		vv.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
