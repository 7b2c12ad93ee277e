/*
 * Performs blocking GET requests or JSON POST requests, using a new client each time, and delivers
 * the body to a Handler as a Message carrying the caller's what code. A status other than 200
 * yields null. An I/O failure is thrown to the caller, and no message is sent.
 */
package com.example.xingtai110.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @ClassName: HttpUtils
 * @Description: 请求服务器，结果通过Handler返回：obj和data中的"res"都是返回的内容，失败时为null
 */
public class HttpUtils {

	public static void httpGetJson(String url, Handler handler, int what)
			throws UnsupportedEncodingException, ClientProtocolException, IOException {
		sendResult(execute(new HttpGet(url)), handler, what);
	}

	// 以JSON作为请求内容POST
	public static void httpPostMethod(String url, JSONObject json,
			Handler handler, int what) throws UnsupportedEncodingException,
			ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);
		sendResult(execute(post), handler, what);
	}

	/**
	 * 执行请求，状态码为200时返回内容(UTF-8)，否则返回null
	 */
	static String execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// Any status other than exactly 200, including other 2xx codes, counts as failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
		} finally {
			// Shutting down the manager in finally frees the connection whether the request
			// returned, failed or threw.
			client.getConnectionManager().shutdown();
		}
	}

	private static void sendResult(String res, Handler handler, int what) {
		// The result goes into both msg.obj and the bundle under res, so a handler may read
		// either.
		Message msg = handler.obtainMessage(what, res);
		Bundle bundle = new Bundle();
		bundle.putString("res", res);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
