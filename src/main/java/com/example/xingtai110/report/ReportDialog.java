/*
 * Submits a report in two chained requests while a non-cancelable progress dialog is shown. The
 * topic, content, a params map and a files map of paths keyed "files0", "files1" and so on arrive
 * as intent extras. The submit click checks name and contact, then a worker thread uploads every
 * file as one multipart POST and reports the response to mHandler as GET_IP. If the server answers
 * success 0 with a "nowtime" folder name, postData builds an HTML body linking the uploaded files
 * under that folder and a second POST sends the record, answered as REPORT_SUBMIT. The dialog is
 * dismissed on every end path, and success sets result 1 and finishes.
 */
package com.example.xingtai110.report;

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

public class ReportDialog extends MenuActivity implements View.OnClickListener {
    private EditText mEditName, mEditContact;
    private Button mBtnSubmit;
    private String topic, content, name, contact;
    /**
     * params supplies colladdr0 and colltime0. files must hold consecutive keys from files0 to
     * files(size-1), because both loops look up keys by index.
     */
    private HashMap<String, String> params, files;
    private Context context;
    /**
     * Byte length of the multipart body, set in uploadFile before execute, so the progress
     * callback has a total to divide by.
     */
    private long totalSize;
    private ProgressDialog pd;

    JSONObject json = new JSONObject();
    static final int REPORT_SUBMIT = 1;
    static final int GET_IP = 2;

    /**
     * Returns the part after the last '/'. For example, "/sdcard/a.jpg" gives "a.jpg", and a path
     * without '/' gives null.
     */
    public String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();
        if (start != -1 && end != -1) {
            return pathandname.substring(start + 1, end);
        } else {
            return null;
        }
    }

    // Builds the HTML body that embeds the uploaded images and videos
    private void postData(JSONObject json, String timefolder) {
        String contentstr = "";
        int len = files.size();
        for (int q = 0; q < len; q++) {
            String filepath = files.get("files" + q);
            String filename = getFileName(filepath);
            // With timefolder T and file a.jpg, this produces "/Uploads/reports/T/a.jpg" including
            // the quotes, so it can be pasted straight in as an attribute value.
            String contentfile = "\"/Uploads/reports/" + timefolder + "/" + filename + "\"";
            // The suffix test is case-sensitive: only paths ending in lowercase jpg or png become
            // img tags, and every other file is embedded as an mp4 video plus a fallback link.
            if (filepath.endsWith("jpg") || filepath.endsWith("png")) {
                contentstr += "<img src=" + contentfile + " width=\"300\" alt=\"\" />";
            } else {
                contentstr += "<video src=" + contentfile + " type=\"video/mp4\" width=\"300\" height=\"250\" controls=\"controls\"></video>" +
                        "<br /><a href=" + contentfile + ">无法播放请点此查看视频</a> ";
            }
        }
        contentstr += "<br />" + content;
        try {
            // name and contact were read from the fields in onClick before the upload started, so
            // they are set by the time this runs.
            json.put("name", topic);
            json.put("desc", content);
            json.put("content", contentstr);
            json.put("cid", 0);
            json.put("isrev", 0);
            json.put("author", name);
            json.put("price", contact);
            // Only the first collection address and time, the entries with suffix 0, are sent.
            json.put("pcs", params.get("colladdr0"));
            json.put("time", params.get("colltime0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setData() {
        Bundle localBundle = getIntent().getExtras();
        if (localBundle != null) {
            topic = localBundle.getString("topic");
            content = localBundle.getString("content");
            // The maps are read with an unchecked cast from the extras. If no extras arrived,
            // params and files stay null.
            params = (HashMap<String, String>) localBundle.get("params");
            files = (HashMap<String, String>) localBundle.get("files");
        }
    }

    private String getPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }

    /**
     * Built on the activity's thread, so both worker threads hand their results to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
            // Messages arriving while the dialog is not showing are dropped, because every end
            // path dismisses it.
            if (pd.isShowing()) {
                switch (msg.what) {
                    case REPORT_SUBMIT:
                        pd.dismiss();
                        if (msg.obj != null) {
                            String res = msg.getData().getString("res");
                            try {
                                JSONObject jo = new JSONObject(res);
                                int status = Integer.parseInt(jo.getString("success"));
                                if (status == 0) {
                                    Toast.makeText(ReportDialog.this, R.string.report_success, Toast.LENGTH_SHORT).show();
                                    // Result code 1 tells the starting screen that the report was
                                    // stored.
                                    ReportDialog.this.setResult(1);
                                    finish();
                                } else {
                                    Toast.makeText(ReportDialog.this, R.string.report_failed, Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException | NumberFormatException e) {
                                Toast.makeText(ReportDialog.this, R.string.report_failed, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(ReportDialog.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GET_IP:
                        JSONObject json = null;
                        // status stays -1 unless "success" parses, so bad JSON or a non-numeric
                        // value goes to the upload_failed branch.
                        int status = -1;
                        String nowtime = null;
                        if (msg.obj != null) {
                            String res = msg.getData().getString("res");
                            try {
                                json = new JSONObject(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (json != null) {
                                try {
                                    status = Integer.parseInt(json.getString("success"));
                                    nowtime = json.getString("nowtime");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    // A missing "nowtime" also forces failure even after success
                                    // parsed, because postData needs the folder name.
                                    status = -1; // no nowtime: no folder to link
                                    e.printStackTrace();
                                }
                            }
                            if (status == 0) {
                                // The dialog stays up here and is dismissed only when the
                                // REPORT_SUBMIT answer arrives.
                                postData(ReportDialog.this.json, nowtime);
                                Toast.makeText(ReportDialog.this, R.string.upload_success, Toast.LENGTH_SHORT).show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            // Posts the record built by postData, which is held in
                                            // the activity's json field, not the local json of
                                            // this branch.
                                            HttpUtils.httpPostMethod(
                                                    Constans.URL_REPORT_SQL,
                                                    ReportDialog.this.json, mHandler, REPORT_SUBMIT);
                                        } catch (UnsupportedEncodingException e1) {
                                            // An empty message has a null obj, which the
                                            // REPORT_SUBMIT case shows as net_failed.
                                            mHandler.sendEmptyMessage(REPORT_SUBMIT);
                                            e1.printStackTrace();
                                        } catch (ClientProtocolException e2) {
                                            mHandler.sendEmptyMessage(REPORT_SUBMIT);
                                            e2.printStackTrace();
                                        } catch (IOException e3) {
                                            mHandler.sendEmptyMessage(REPORT_SUBMIT);
                                            e3.printStackTrace();
                                        }
                                    }
                                }.start();
                            } else {
                                pd.dismiss();
                                Toast.makeText(ReportDialog.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ReportDialog.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                            pd.dismiss();
                        }
                        break;
                }
            }
        };
    };

    /**
     * Fills the name and contact from the logged-in user when there is one. Otherwise both fields
     * stay empty and must be typed in.
     */
    public void initView() {
        mEditName = (EditText) findViewById(R.id.report_name);
        mEditContact = (EditText) findViewById(R.id.report_contact);
        mBtnSubmit = (Button) findViewById(R.id.report_info_submit);
        mBtnSubmit.setOnClickListener(this);
        if (Constans.mUserBean != null) {
            mEditName.setText(Constans.mUserBean.username);
            mEditContact.setText(Constans.mUserBean.mobile);
        }
    }

    /**
     * Runs on a worker thread. Every outcome is posted to handler as GET_IP: a 200 response
     * carries the body in obj and under "res", while other statuses and exceptions carry a null
     * obj.
     */
    private void uploadFile(String uploadUrl, final HashMap<String, String> files, final Handler handler) throws Exception {

        HttpParams params = new BasicHttpParams();
        // 50000 ms limits only connection setup; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(params, 50000);
        HttpClient httpclient = new DefaultHttpClient(params);
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        
        HttpPost httppost = new HttpPost(uploadUrl);
        try {

            CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Percentage of bytes sent, for example 512 of 2048 bytes gives 25.
                    pd.setProgress((int) ((num / (float) ReportDialog.this.totalSize) * 100));
                }
            });

            int len = files.size();
            for (int q = 0; q < len; q++) {
                String filepath = files.get("files" + q);
                File file = new File(filepath);
                // The existence check only logs: a missing file is still added as a part.
                if (file.exists()) {
                    Log.e("TAG", "存在");
                }
                FileBody fileBody = new FileBody(file);
                // Every file goes under the same array-style field name, so the server receives
                // them as one list.
                multipartContent.addPart("uploadedfile[]", fileBody);
            }
            totalSize = multipartContent.getContentLength();
            httppost.setEntity(multipartContent);
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                android.os.Message msg = new android.os.Message();
                msg.what = GET_IP;
                HttpEntity resEntity = response.getEntity();
                String res = EntityUtils.toString(resEntity);
                if (resEntity != null) {
                    Log.v("msg", res);
                }
                msg.obj = res;
                Bundle bundle = new Bundle();
                bundle.putString("res", res);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } else {
                android.os.Message msg = new android.os.Message();
                msg.what = GET_IP;
                msg.obj = null;
                handler.sendMessage(msg);
            }
            // The connection manager is shut down on both the normal and the exception path.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            android.os.Message msg = new android.os.Message();
            msg.what = GET_IP;
            handler.sendMessage(msg);
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        name = mEditName.getText().toString();
        contact = mEditContact.getText().toString();
        Resources localResources = getResources();
        // TextUtils.isEmpty rejects only empty text, so a name or contact made only of spaces
        // passes.
        if (TextUtils.isEmpty(name))
            Toast.makeText(this, localResources.getString(R.string.report_name_hint), Toast.LENGTH_SHORT).show();
        else if (TextUtils.isEmpty(contact))
            Toast.makeText(this, localResources.getString(R.string.report_contact_hint), Toast.LENGTH_SHORT).show();
        else {
            // Uses the activity context saved in onCreate. The dialog cannot be cancelled, so it
            // stays until the handler dismisses it.
            pd = new ProgressDialog(context);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("上传文件中...");
            pd.setCancelable(false);
            pd.show();

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // uploadFile catches its own exceptions and posts GET_IP itself, so these
                        // catches only log.
                        uploadFile(Constans.URL_REPORT_RECEIVE, files, mHandler);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (ClientProtocolException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }.start();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context field must be set before any click, because onClick builds the progress
        // dialog with it.
        context = this;
        setContentView(R.layout.report_dialog);
        initView();
        // Runs after initView, so the extras are read only once the views exist.
        setData();
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
    }

    @Override
    public boolean receive(ChatMessage info) {
        return false;
    }

}
