/*
 * Extends the platform VideoView to remember the video's size and let callers resize its display.
 * The constructor installs an internal prepared listener that records the size and hooks
 * size-change events. setOnPreparedListener only stores the caller's listener, which the internal
 * one then calls. Size changes update the stored size, fix the surface to it when both dimensions
 * are nonzero and notify the optional MySizeChangeListener.
 */
package com.example.xingtai110.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * @ClassName: VideoView
 * @Description: 可以设置显示尺寸、并在视频尺寸改变时通知的VideoView
 */
public class VideoView extends android.widget.VideoView {

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MySizeChangeListener mMySizeChangeListener;

	public interface MySizeChangeListener {
		void onVideoSizeChanged();
	}

	// 视频尺寸改变时记录尺寸并重新布局
	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			// A zero dimension skips the resize, but the size listener is still notified.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				requestLayout();
			}
			if (mMySizeChangeListener != null) {
				mMySizeChangeListener.onVideoSizeChanged();
			}
		}
	};

	// 准备完成时记录尺寸，再交给使用者的监听器
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			mp.setOnVideoSizeChangedListener(mSizeChangedListener);
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
		}
	};

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super is called directly because this class's setOnPreparedListener only saves the
		// listener and would never reach the player.
		super.setOnPreparedListener(mPreparedListener);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setMySizeChangeListener(MySizeChangeListener l) {
		mMySizeChangeListener = l;
	}

	// 设置显示尺寸
	public void setVideoScale(int width, int height) {
		// getLayoutParams returns null until the view has a parent, so this must only run on a
		// view that is already laid out in one.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}
}
