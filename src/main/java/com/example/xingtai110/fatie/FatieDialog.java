/*
 * Lets a user submit a report, in two network stages, from media files and text passed in the
 * launching intent. Submit checks the name field and the stored user mobile, shows a progress
 * dialog and uploads all files as one multipart POST on a worker thread, whose reply reaches
 * mHandler as GET_IP. On success the handler fills the shared json through postData, linking files
 * under the server's nowtime folder, and posts it from another thread, replying as REPORT_SUBMIT.
 * Success there sets result 1 and finishes; pd stays up between stages and its visibility gates
 * every handler message.
 */
package com.example.xingtai110.fatie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.utils.CustomMultipartEntity;
import com.example.xingtai110.utils.HttpUtils;
import com.example.xingtai110.widget.MenuActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FatieDialog extends MenuActivity implements View.OnClickListener{
	private String topic;
	private EditText mEditName;
	private Button mBtnSubmit;
	private String content;
	/**
	 * Values keyed colladdr0 and colltime0 are read by postData; stays null if the intent had no
	 * extras.
	 */
	private HashMap<String, String> params;
	/**
	 * File paths keyed files0, files1 and so on up to size minus one; both the upload loop and
	 * postData look paths up that way, so the keys must run without gaps.
	 */
	private HashMap<String, String> files;
	private String name;
	private String contact;
	public String getFileName(String pathandname){
		 
		 // Returns the text after the last '/', e.g. "/sdcard/r/b.png" gives "b.png"; a path with
		 // no '/' returns null.
		 int start=pathandname.lastIndexOf("/");
		 int end=pathandname.length();
		 if(start!=-1 && end!=-1){
		 return pathandname.substring(start+1,end);
		 }else{
		 return null;
		 }
		 }
	/**
	 * Byte count of the whole multipart body, set in uploadFile before the request runs and read
	 * by the progress listener.
	 */
	private long totalSize;
	/**
	 * Shared report body: postData fills it on the main thread, and the REPORT_SUBMIT worker
	 * thread then sends it.
	 */
	JSONObject json = new JSONObject();
	private Context context;
	private void postData(JSONObject json,String timefolder) {
		
		String contentstr = "";
		int len = files.size();
		for(int q =0;q<len;q++){
			String filepath1 = files.get("files"+q);
			
			//拼上传给的文件的路径和名称
			String filename = getFileName(filepath1);
			// Link target is /Uploads/reports/<timefolder>/<filename>, HTML-escaped and wrapped in
			// quotes; timefolder "t1" with "b.png" gives "/Uploads/reports/t1/b.png".
			String contentfile = "\"/Uploads/reports/"+TextUtils.htmlEncode(timefolder+"/"+filename)+"\"";
			// The suffix test is case-sensitive, so any path not ending in lower-case jpg or png,
			// such as .JPG or .mp4, becomes a video tag plus a fallback link.
			if(filepath1.endsWith("jpg") || filepath1.endsWith("png")){	
				contentstr+="<img src="+contentfile+" width=\"300\" alt=\"\" />";
			}
			else{
			contentstr+="<video src="+contentfile+" type=\"video/mp4\" width=\"300\" height=\"250\" controls=\"controls\"></video><br /><a href="+contentfile+">无法播放请点此查看视频</a> ";
			}
			
		}
		// String.valueOf turns a null content into the text "null" before escaping; the unescaped
		// content also goes into desc.
		contentstr+="<br />"+TextUtils.htmlEncode(String.valueOf(content));
		try {
			json.put("name",topic);
			json.put("desc",content);
			json.put("content", contentstr);
			json.put("cid", 505);
			json.put("isrev", 1);
			json.put("author", name);
			json.put("price", contact);
			json.put("pcs", params.get("colladdr0"));
			json.put("time", params.get("colltime0"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.fatie_dialog);
		initView();
		setData();
	}
	
	private void setData(){
		Bundle localBundle = getIntent().getExtras();
		if(localBundle != null){
			topic = localBundle.getString("topic");
			content = localBundle.getString("content");
			// Intent extras come back as Serializable, hence the unchecked casts; missing extras
			// leave params and files null.
			params = (HashMap<String, String>) localBundle.get("params");
			files = (HashMap<String, String>) localBundle.get("files");
		}
	}
	private String getPhoneNumber() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}
	public void initView() {
		mEditName = (EditText) findViewById(R.id.report_name);
		mBtnSubmit = (Button) findViewById(R.id.report_info_submit);
		mBtnSubmit.setOnClickListener(this);
		if(Constans.mUserBean!=null)
			mEditName.setText(Constans.mUserBean.username);
	}
	final static int REPORT_SUBMIT = 1;
	final static int GET_IP = 2;
	private ProgressDialog pd;
	/**
	 * dispatchMessage is overridden directly, and every message is ignored unless pd is showing,
	 * so replies arriving after the dialog closes do nothing.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if (pd.isShowing()) {
				switch (msg.what) {
				// A null obj, sent by the worker's sendEmptyMessage on an exception, counts as a
				// network failure; otherwise the bundle's res must be JSON whose success field
				// parses to 0.
				case REPORT_SUBMIT:
					pd.dismiss();
					if (msg.obj != null) {
						String res = msg.getData().getString("res");
						JSONObject json = null;
						int success;
						try {
							json = new JSONObject(res);
							success = Integer.parseInt(json.getString("success"));
							if (success == 0) {
								Toast.makeText(FatieDialog.this, R.string.fatie_success, Toast.LENGTH_SHORT).show();
								FatieDialog.this.setResult(1);
								finish();
							}else {
								Toast.makeText(FatieDialog.this, R.string.fatie_failed, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException | NumberFormatException e) {
							Toast.makeText(FatieDialog.this, R.string.fatie_failed, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}else {
						Toast.makeText(FatieDialog.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
					}
					break;
				case GET_IP:
					String timefolder = null;
					if (msg.obj != null) {
						String res = msg.getData().getString("res");
						JSONObject json = null;
						int success = -1; // 0 only when the answer says so
						try {
							json = new JSONObject(res);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (json != null) {
							try {
								success = Integer.parseInt(json.getString("success"));
								timefolder = json.getString("nowtime");
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								success = -1; // no nowtime: no folder to link
								e.printStackTrace();
							}
						}
						// pd is left open on this path so the later REPORT_SUBMIT message still
						// passes the isShowing check.
						if (success == 0) {//上传成功
							postData(FatieDialog.this.json,timefolder);
							Toast.makeText(FatieDialog.this, R.string.upload_success, Toast.LENGTH_SHORT).show();
							new Thread(){

								@Override
								public void run() {
									super.run();
									try {
										HttpUtils.httpPostMethod(Constans.URL_REPORT_SQL, FatieDialog.this.json,
												mHandler, REPORT_SUBMIT);
									} catch (UnsupportedEncodingException e) {
										mHandler.sendEmptyMessage(REPORT_SUBMIT);
										e.printStackTrace();
									} catch (ClientProtocolException e) {
										mHandler.sendEmptyMessage(REPORT_SUBMIT);
										e.printStackTrace();
									} catch (IOException e) {
										mHandler.sendEmptyMessage(REPORT_SUBMIT);
										e.printStackTrace();
									}
								}
								
							}.start();
						}else{
							pd.dismiss();
							Toast.makeText(FatieDialog.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(FatieDialog.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
						pd.dismiss();
					}
					break;
				}
			}
		}
	};
	 private void uploadFile(String uploadUrl,HashMap<String,String> files,Handler handler) throws Exception{  
		 	
			//文件上传请求时间;
             HttpParams params = new BasicHttpParams();  
             HttpConnectionParams.setConnectionTimeout(params, 50000);  
             HttpClient httpclient = new DefaultHttpClient(params);  
             httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);  

             HttpPost httppost = new HttpPost(uploadUrl);

             try {  
                 CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener(){
					@Override
					public void transferred(long progress) {
						// Percent of bytes written so far; e.g. 512 of 2048 bytes gives 25.
						pd.setProgress((int)(((float)progress/totalSize)*100));
					}
                 });                  
                 int len = files.size();
                 for(int q=0;q<len;q++){
                	 String filepath = files.get("files"+q);
                	 File file = new File(filepath);
                	 if (file.exists()) {
                		 Log.e("TAG", "存在");
					}
                	 FileBody fileBody = new FileBody(file);
                 // 使用FileBody并一次封装
                 multipartContent.addPart("uploadedfile[]", fileBody);
                 }
                 // Measured after every part is added, so the listener's divisor covers all files.
                 totalSize = multipartContent.getContentLength();
                 httppost.setEntity(multipartContent);  
                 HttpResponse response = httpclient.execute(httppost);  
                 int statusCode = response.getStatusLine().getStatusCode();  
                 
                 // Both branches send GET_IP: a 200 carries the body as obj and in the bundle
                 // under res, while any other status sends obj null, which the handler shows as a
                 // network failure.
                 if (statusCode == 200) {
					Message msg = new Message();
					msg.what = GET_IP;
					HttpEntity resEntity = response.getEntity();
					String res = EntityUtils.toString(resEntity);

					if (resEntity != null) {
						Log.v("msg", res);
					}
					msg.obj = res;
					Bundle b = new Bundle();
					b.putString("res",res);
					msg.setData(b);
					handler.sendMessage(msg);
                 }else {
                	 Message msg = new Message();
                	 msg.what = GET_IP;
                	 msg.obj = null;
                	 handler.sendMessage(msg);
				}
                 httpclient.getConnectionManager().shutdown(); 
             } catch (Exception e) {  // fail
            	 // An exception also reports GET_IP with obj unset, so the handler dismisses pd
            	 // instead of leaving it open.
            	 Message msg = new Message();
            	 msg.what = GET_IP;
            	 handler.sendMessage(msg);
            	 httpclient.getConnectionManager().shutdown();
            	 e.printStackTrace();
             }
            
  }
	@Override
	public void onClick(View v) {
		 name = mEditName.getText().toString();
		 // The empty-contact check below therefore blocks submission whenever no user is stored.
		 contact = Constans.mUserBean == null ? null : Constans.mUserBean.mobile; // no user: no contact
		Resources r = getResources();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, r.getString(R.string.report_name_hint), Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(contact)) {
			Toast.makeText(this, r.getString(R.string.report_contact_hint), Toast.LENGTH_SHORT).show();
		}else{
			// pd is created before the worker starts, because the handler and the progress
			// listener both read it.
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("上传文件中...");
			pd.setCancelable(false);
			pd.show();
			new Thread(){
				public void run() {
					super.run();
					try {
						// Runs off the main thread because uploadFile blocks on the network; its
						// result returns only through mHandler.
						uploadFile(Constans.URL_REPORT_RECEIVE,files,mHandler);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	@Override
	public boolean receive(ChatMessage info) {
		return false;
	}

	@Override
	public void processMessage(Message msg) {
		super.processMessage(msg);
	}
	 
}
