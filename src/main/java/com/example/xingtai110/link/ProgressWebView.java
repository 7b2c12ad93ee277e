/*
 * A WebView that draws a thin progress bar over its top edge and sends video links to a player
 * screen. The constructor adds the bar as a child view and installs two clients.
 * ProgressChromeClient shows and fills the bar while a page loads and hides it at 100.
 * VideoLinkClient keeps ordinary links inside this view, and onScrollChanged moves the bar so it
 * stays on the visible top edge.
 */
package com.example.xingtai110.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.example.xingtai110.video.VideoPlayerActivity;

/**
 * 带进度条的WebView
 */
public class ProgressWebView extends WebView {
	private ProgressBar progressbar;
	private Context mContext;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Full width, 3 pixels high, placed at x 0, y 0; WebView lays out children with
		// AbsoluteLayout params.
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 3, 0, 0));
		addView(progressbar);

		setWebChromeClient(new ProgressChromeClient());
		setWebViewClient(new VideoLinkClient());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Children scroll with the content, so the bar is moved to the scroll offset; after
		// scrolling down 400 pixels it sits at y 400, the top of the visible area.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar is hidden; a lower value such as 40 makes it visible again and sets
			// it to 40, so each new load shows it.
			if (newProgress == 100) {
				progressbar.setVisibility(GONE);
			} else {
				if (progressbar.getVisibility() == GONE)
					progressbar.setVisibility(VISIBLE);
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	public class VideoLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 视频链接交给播放器打开
			if (url.indexOf(".MP4") != -1 || url.indexOf(".mp4") != -1
					|| url.indexOf(".avi") != -1 || url.indexOf(".AVI") != -1
					|| url.indexOf(".3gp") != -1 || url.indexOf(".3GP") != -1) {
				Uri videoUri = Uri.parse(url);
				// The player gets the parsed Uri under "uri"; both paths return true, so WebView
				// never loads the link itself.
				Intent intent = new Intent(mContext, VideoPlayerActivity.class);
				intent.putExtra("uri", videoUri);
				mContext.startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}
}
