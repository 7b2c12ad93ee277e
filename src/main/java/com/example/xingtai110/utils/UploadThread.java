/*
 * Sends text fields and files as one multipart POST on a background thread and reports back
 * through a Handler. run() builds the entity and executes it with HttpUtils. It can turn the
 * response text into an object by reflection, then posts one message: THREAD_CANCEL_RESULT if
 * isCancel is set, otherwise what with the result, which is null on any failure.
 */
package com.example.xingtai110.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/** @ClassName: UploadThread 
 *  @Description: 上传数据到服务器的线程
 */
public class UploadThread extends Thread {
	public static final int THREAD_CANCEL_RESULT = 404;

	private Context context;
	private Class<?> c;
	private HashMap<String, String> params;
	private HashMap<String, String> files;

	private String url;
	private Handler handler;
	private int what;
	/**
	 * Read only once, at the end of run(). Setting it does not stop the request; it only changes
	 * which message is sent.
	 */
	public boolean isCancel = false;

	public UploadThread(Context context, Class<?> c, String url,
			HashMap<String, String> params, HashMap<String, String> files,
			Handler handler, int what) {
		this.context = context;
		this.c = c;
		this.url = url;
		this.params = params;
		this.files = files;
		this.handler = handler;
		this.what = what;
	}

	// 反射调用 clazz 的静态方法 "parse" + 类名
	public Object invokeStaticMethod(Class<?> clazz, String JSONStr)
			throws Exception {
		String method_name = "parse" + clazz.getSimpleName();
		// The class must have a public static method named "parse" plus its simple name that takes
		// one String, e.g. parseUser(String) for class User. invoke then treats the class argument
		// as the unused receiver.
		Method method = clazz.getMethod(method_name, new Class[] { String.class });
		return method.invoke(clazz, new Object[] { JSONStr });
	}

	public void run() {
		Object result = null;
		try {
			MultipartEntity entity = new MultipartEntity();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Each text field is sent as text/plain in UTF-8.
					entity.addPart(entry.getKey(), new StringBody(entry.getValue(),
							ContentType.create("text/plain", Consts.UTF_8)));
				}
			}
			// key为表单中的名字，value为文件路径
			if (files != null) {
				for (Map.Entry<String, String> entry : files.entrySet()) {
					entity.addPart(entry.getKey(), new FileBody(new File(entry.getValue())));
				}
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			String body = HttpUtils.execute(post);
			if (body != null) {
				result = c == null ? body : invokeStaticMethod(c, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendMessage(isCancel ? handler.obtainMessage(THREAD_CANCEL_RESULT) : handler.obtainMessage(what, result));
	}

}
