/*
 * Registers a new account in two network steps, each started by a click. The verification link
 * posts the phone number together with a four-digit code generated on the device. The submit
 * button checks the form, including that the typed code equals that same local code, and then
 * posts the username, password and phone. Each request runs on a new thread and reports back
 * through mHandler, where a message whose obj is null means the request failed. A successful
 * registration closes this screen and opens LoginActivity with the new credentials as extras.
 */
package com.example.xingtai110.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.utils.CheckUtils;
import com.example.xingtai110.utils.HttpUtils;
import com.example.xingtai110.widget.MenuActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MenuActivity implements View.OnClickListener {

    private Button mBtnSubmit;
    private TextView mBtnVerGet;
    private EditText mEditUsername, mEditMobile, mEditPwd, mEditPwd2, mEditVer;

    private int status;
    // four-digit code, 1000..9999
    private int veriCode = new SecureRandom().nextInt(9000) + 1000;

    /**
     * Reused across submit attempts; getData() overwrites the same three keys each time, and the
     * handler later reads empNo and pass back from it.
     */
    private JSONObject json = new JSONObject();
    /**
     * Body of the code request, holding only the phone number and veriCode.
     */
    private JSONObject jsonver = new JSONObject();
    private String url = Constans.URL_REGISTER;
    private String urlver = Constans.URL_VER;
    
    static final int HANDLER_SEND_RAND_CODE = 1;
    static final int HANDLER_REGISTER = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * results posted from the worker threads run there, where toasts and activity calls are
     * allowed.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 0 is the registration result, because register() posts with that code.
                case 0:
                    if (msg.obj != null) {
                        try {
                            String res = msg.getData().getString("res");
                            JSONObject jo = new JSONObject(res);
                            // The server's "success" string is parsed as an int, and 0 means
                            // success. For example, "0" opens login, "1" shows register_failed,
                            // and "ok" throws NumberFormatException and lands in the catch below.
                            int success = Integer.parseInt(jo.getString("success"));
                            if (success == 0) {
                                Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_LONG)
                                        .show();
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                Bundle bundle = new Bundle();
                                // The credentials are read back from the posted JSON rather than
                                // from the fields, so login gets exactly what the server
                                // registered.
                                bundle.putString("empNo", json.getString("empNo"));
                                bundle.putString("pass", json.getString("pass"));
                                intent.putExtras(bundle);
                                // Finishing first takes this screen off the back stack, so Back
                                // from the login screen does not return here.
                                finish();
                                startActivity(intent);
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.register_failed, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException | NumberFormatException e) {
                            makeTextShort(communication_faild); // an answer that is not the expected JSON
                            e.printStackTrace();
                        }
                    } else {
                        // Reached by the catch branches in register(): sendEmptyMessage leaves obj
                        // null.
                        Toast.makeText(RegisterActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case HANDLER_SEND_RAND_CODE:
                    if (msg.obj == null) // the code was not sent
                        Toast.makeText(RegisterActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(RegisterActivity.this, R.string.login_verification, Toast.LENGTH_LONG).show();
                    break;
            }
        };
    };

    /**
     * Fills the register request from the current field text, replacing any values from an earlier
     * attempt.
     */
    private void getData(JSONObject json) {
        try {
            json.put("empNo", mEditUsername.getText().toString());
            json.put("pass", mEditPwd.getText().toString());
            json.put("phonenum", mEditMobile.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * veriCode is put as an int, not a string.
     */
    private void getVerData(JSONObject json) {
        try {
            json.put("phonenum", mEditMobile.getText().toString());
            json.put("ver", veriCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An invalid phone number only shows a hint and sends nothing.
     */
    private void getVer() {
        String mobile = mEditMobile.getText().toString();
        if (!CheckUtils.checkPhone(mobile)) {
            Toast.makeText(this, R.string.register_mobile_hint, Toast.LENGTH_SHORT).show();
        } else {
            getVerData(jsonver);
            new Thread() {
                public void run() {
                    try {
                        HttpUtils.httpPostMethod(urlver, jsonver, mHandler, HANDLER_SEND_RAND_CODE);
                    } catch (UnsupportedEncodingException e) {
                        // Each failure still posts a message with this what code, so the handler
                        // always shows feedback, here net_failed because obj is null.
                        mHandler.sendEmptyMessage(HANDLER_SEND_RAND_CODE);
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        mHandler.sendEmptyMessage(HANDLER_SEND_RAND_CODE);
                        e.printStackTrace();
                    } catch (IOException e) {
                        mHandler.sendEmptyMessage(HANDLER_SEND_RAND_CODE);
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }

    /**
     * Checks run in order and only the first failing one shows a toast. For example, an empty
     * username together with a bad phone number shows only the username hint.
     */
    private void register() {
        String username = mEditUsername.getText().toString();
        String mobile = mEditMobile.getText().toString();
        String password = mEditPwd.getText().toString();
        String password2 = mEditPwd2.getText().toString();
        String verification = mEditVer.getText().toString();

        // Username and password are trimmed only for the emptiness test, so spaces alone are
        // rejected. The two passwords are compared untrimmed, so "abc " and "abc" do not match.
        if (username.trim().equals("")) {
            Toast.makeText(this, R.string.register_username_hint, Toast.LENGTH_SHORT).show();
        } else if (!CheckUtils.checkPhone(mobile)) {
            Toast.makeText(this, R.string.register_mobile_hint, Toast.LENGTH_SHORT).show();
        } else if (password.trim().equals("")) {
            Toast.makeText(this, R.string.register_password_hint, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(password2)) {
            Toast.makeText(this, R.string.register_password_check, Toast.LENGTH_SHORT).show();
        } else if (!verification.equals(Integer.toString(veriCode))){
            Toast.makeText(this, R.string.register_verification_error, Toast.LENGTH_SHORT).show();
        }
         else {
            getData(json);
            new Thread() {
                public void run() {
                    try {
                        // Posting with what 0 routes the result to the first case of mHandler.
                        HttpUtils.httpPostMethod(url, json, mHandler, 0);
                    } catch (UnsupportedEncodingException e) {
                        mHandler.sendEmptyMessage(0);
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        mHandler.sendEmptyMessage(0);
                        e.printStackTrace();
                    } catch (IOException e) {
                        mHandler.sendEmptyMessage(0);
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the register
     * layout.
     */
    protected void initViews() {
        super.initViews();
        mTopBtnLeftUser.setVisibility(View.GONE);
        mTopTextView.setText(getResources().getString(R.string.register_top));

        mEditUsername = (EditText) findViewById(R.id.register_username);
        mEditMobile = (EditText) findViewById(R.id.register_mobile);
        mEditPwd = (EditText) findViewById(R.id.register_password);
        mEditPwd2 = (EditText) findViewById(R.id.register_password_2);
        mEditVer = (EditText) findViewById(R.id.register_verification);
        mBtnVerGet = (TextView) findViewById(R.id.register_verification_get);
        // Underlines the "get code" text so it reads as a link, since it is a TextView and not a
        // button.
        mBtnVerGet.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mBtnVerGet.setOnClickListener(this);
        mBtnSubmit = (Button) findViewById(R.id.register_submit);
        mBtnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by id.
        switch (v.getId()) {
            case R.id.register_verification_get:
                getVer();
                break;
            case R.id.register_submit:
                register();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        initViews();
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
