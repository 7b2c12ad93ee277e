/*
 * Runs one HTTP request off the main thread and hands the outcome to a Handler. run() sends a GET
 * when no parameters were given and a URL-encoded form POST otherwise, then executes it through
 * HttpUtils. The result is the body as text, or, when a class was passed, the object returned by
 * that class's static parse method; run() then posts one message. The four constructors differ
 * only in whether they set the parse class and the parameter list.
 */
package com.example.xingtai110.utils;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName: WebThread
 * @Description: 封装请求服务器的线程
 */
public class WebThread extends Thread {

	public static final int THREAD_CANCEL_RESULT = 404;
	static String PARSE = "parse";

	private Context mContext;
	Class<?> c;
	private ArrayList<HashMap<String, String>> params = null;
	Handler mHandler;
	int what = -1;
	public boolean tag = false;
	String url = "";
	public boolean isCancel = false;

	public WebThread(Context context, Class<?> c, String url, Handler handler,
			int what) {
		this.url = url;
		this.c = c;
		this.mHandler = handler;
		this.what = what;
		this.mContext = context;
	}

	public WebThread(Context context, String url, Handler handler, int what) {
		this.url = url;
		this.mHandler = handler;
		this.what = what;
		this.mContext = context;
	}

	public WebThread(Context context, String url,
			ArrayList<HashMap<String, String>> params, Handler handler, int what) {
		this.url = url;
		this.params = params;
		this.mHandler = handler;
		this.what = what;
		this.mContext = context;
	}

	public WebThread(Context context, Class<?> c, String url,
			ArrayList<HashMap<String, String>> params, Handler handler, int what) {
		this.url = url;
		this.params = params;
		this.c = c;
		this.mHandler = handler;
		this.what = what;
		this.mContext = context;
	}

	// 反射调用 clazz 的静态方法 PARSE + 类名
	public Object invokeStaticMethod(Class<?> clazz, String JSONStr) throws Exception {
		String method_name = PARSE + clazz.getSimpleName();
		Method method = clazz.getMethod(method_name,
				new Class[] { String.class });
		return method.invoke(clazz, new Object[] { JSONStr });
	}

	public void run() {
		Object result = null;
		try {
			HttpUriRequest request;
			// An empty list is treated like null, so the request becomes a GET.
			if (params == null || params.isEmpty()) {
				request = new HttpGet(url);
			} else {
				// 所有参数作为表单字段POST
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// All maps are flattened into one list of pairs. A key that appears in several
				// maps is sent once per map, with the maps taken in list order.
				for (HashMap<String, String> map : params) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				request = post;
			}
			String body = HttpUtils.execute(request);
			if (body != null) {
				// 没有指定解析类时直接返回文本
				result = c == null ? body : invokeStaticMethod(c, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// result stays null when the body was null or any step threw, so handlers of what must
		// accept null. A set isCancel swaps the message for THREAD_CANCEL_RESULT and drops the
		// result.
		mHandler.sendMessage(isCancel ? mHandler.obtainMessage(THREAD_CANCEL_RESULT) : mHandler.obtainMessage(what, result));
	}

}
