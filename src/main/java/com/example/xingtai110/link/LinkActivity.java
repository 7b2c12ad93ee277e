/*
 * Shows a web page whose address arrives in the "link" intent extra, with back, forward, home and
 * post buttons around the WebView. initViews runs from onCreate after the layout is set and does
 * all the wiring. Page script can call jsObj.setResult to store a string, which is then shown in a
 * toast. After each page finishes loading, the page's test function receives the logged-in user's
 * name from the shared Constans.mUserBean. Links stay in this WebView except tel: links, and the
 * back key and prev button walk page history before leaving.
 */
package com.example.xingtai110.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.fatie.FatieActivity;

import org.json.JSONObject;

public class LinkActivity extends Activity implements View.OnClickListener {
	private WebView mWebView;
	/**
	 * Holds the last value passed from page script through jsObj.setResult; it starts empty.
	 */
	private String result = "";

	protected void initViews() {
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true); // 设置可以执行js函数
		mWebView.getSettings().setDefaultTextEncodingName("utf-8"); // 设置编码
		mWebView.getSettings().setSaveFormData(false); // 输入过一次表单之后重启网站是否要保存表单中的内容
		mWebView.getSettings().setSavePassword(false); // 输入过一次表单(如金额,密码等)之后重启网站是否要保存表单的数据
		mWebView.getSettings().setSupportZoom(false); // 网页是否支持缩放, WebView是否支持Zoom效果
		mWebView.setHorizontalScrollbarOverlay(false); // 设置水平滚动条是否覆盖在网页上
		mWebView.setHorizontalScrollBarEnabled(false); // 水平滚动条是否有效
		mWebView.setVerticalScrollBarEnabled(false); // 垂直滚动条是否有效

		mWebView.getSettings().setDomStorageEnabled(true); // 启用或禁用DOM缓存
		// Registered under the name jsObj, so page script calls jsObj.setResult(...); only methods
		// marked @JavascriptInterface are reachable from script.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void setResult(String result) { // js传参
				LinkActivity.this.result = result;
				Toast.makeText(LinkActivity.this, "结果是：" + LinkActivity.this.result,
						Toast.LENGTH_LONG).show();
			}
		}, "jsObj");

		Bundle bundle = getIntent().getExtras();
		// linkUrl is null when there are no extras; equals on the constant then returns false, so
		// the post button is hidden.
		String linkUrl = bundle != null ? bundle.getString("link") : null;
		// 只有发帖页面显示发帖按钮
		if (!Constans.URL_WEB_PHONE.equals(linkUrl)) {
			findViewById(R.id.link_fatie).setVisibility(View.GONE);
		}

		// Without extras nothing is loaded and the WebView stays blank.
		if (bundle != null) {
			mWebView.loadUrl(bundle.getString("link"));
		}

		findViewById(R.id.iv_home).setOnClickListener(this);
		findViewById(R.id.iv_next).setOnClickListener(this);
		findViewById(R.id.iv_prev).setOnClickListener(this);
		findViewById(R.id.link_fatie).setOnClickListener(this);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links go to the system through ACTION_VIEW, and every other URL is loaded
				// here; returning true tells WebView the app handled the navigation.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else
					mWebView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The name is sent only when a user is logged in and the bean's bumenurl
						// is not "0". JSONObject.quote wraps and escapes it, so a"b becomes the
						// script literal "a\"b".
						if (Constans.mUserBean != null
								&& !Constans.mUserBean.bumenurl.equals("0")) {
							String username = Constans.mUserBean.username;
							mWebView.loadUrl("javascript:test("
									+ JSONObject.quote(username) + ")");
						}
					}
				});
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// prev steps back in history, or leaves through onBackPressed when there is none; next
		// does nothing at the end of history.
		case R.id.iv_prev:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				onBackPressed();
			}
			break;
		case R.id.iv_next:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.link_fatie:
			Intent intent = new Intent(this, FatieActivity.class);
			startActivity(intent);
			break;
		// Covers iv_home, which closes this screen.
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_activity);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A fresh back press (repeat count 0) goes one step back in page history. Held-down
		// repeats, and every key when there is no history, fall through to the default handling.
		boolean handled = false;
		if (mWebView.canGoBack()) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				if (event.getRepeatCount() == 0) {
					mWebView.goBack();
					handled = true;
				}
			}
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
