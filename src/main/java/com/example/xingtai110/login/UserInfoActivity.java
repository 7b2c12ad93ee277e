/*
 * Shows the logged-in user's name and offers logout, back, change password and chat. On creation
 * it fills the screen from Constans.mUserBean and sets the chat identities. With no user it first
 * opens LoginActivity for a result, and repeats the same setup only when that result code equals
 * the request code 1. The static instance field exposes the live screen and is cleared only by the
 * instance that set it. Logout clears the stored preference and the shared user bean before
 * closing.
 */
package com.example.xingtai110.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.ui.ChatActivity;
import com.example.xingtai110.widget.MenuActivity;

public class UserInfoActivity extends MenuActivity {

    /**
     * Set in onCreate. When a second instance is created, it replaces the first here.
     */
    public static UserInfoActivity instance = null;

    private TextView mTextUsername;
    private Button mBtnCanceled;
    private Button mBtnBacktop;
    private Button mBtnChangePwd, mBtnChat;

    /**
     * Needs initViews() to have run first, because it writes to mTextUsername.
     */
    private void initDatas() {
        if (Constans.mUserBean == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Request code 1 is what onActivityResult compares the result code against.
            startActivityForResult(intent, 1);
        } else {
            mTextUsername.setText(Constans.mUserBean.username);
            // Makes the current user the local chat identity and the system id the chat partner.
            self.setUserId(Constans.mUserBean.username);
            friend.setFriendID(Constans.SYS_USERID);
            // Offline messages are fetched only when the network state equals 2; in any other
            // state nothing is fetched here.
            if (con.netWorker.state == 2) {
                con.getOfflineMessage();
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBtnLeftUser.setVisibility(View.GONE);
        mTopTextView.setText(getResources().getString(R.string.userinfo_top));

        mTextUsername = (TextView) findViewById(R.id.userinfo_username);
        
        mBtnCanceled = (Button) findViewById(R.id.userinfo_canceled);
        mBtnCanceled.setOnClickListener(listener);

        mBtnBacktop = (Button) findViewById(R.id.userinfo_backtop);
        mBtnBacktop.setOnClickListener(listener);

        mBtnChangePwd = (Button) findViewById(R.id.login_changepwd);
        mBtnChangePwd.setOnClickListener(listener);

        mBtnChat = (Button) findViewById(R.id.login_chat);
        mBtnChat.setOnClickListener(listener);

    }

    View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View view) {
            switch (view.getId()) {
                
                case R.id.userinfo_canceled:
                    new AlertDialog.Builder(UserInfoActivity.this).setTitle(R.string.userinfo_canceled_hint)
                            .setPositiveButton(R.string.userinfo_loginout, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // self.getUserId() is still the logged-in name at this point,
                                    // so its preference entry is reset before the shared bean is
                                    // cleared.
                                    exit();
                                    setPreference(self.getUserId(), "");
                                    Constans.mUserBean = null;
                                    dialog.dismiss();
                                    UserInfoActivity.this.finish();
                                }
                            }).setNegativeButton(R.string.userinof_cancel, null).create().show();
                    break;
                    
                case R.id.userinfo_backtop:
                    finish();
                    break;
                    
                // Closes this screen before opening the password change. The chat action below
                // does not, so returning from chat lands back here.
                case R.id.login_changepwd:
                    finish();
                    startActivity(new Intent(UserInfoActivity.this, ChangepwdActivity.class));
                    break;
                    
                case R.id.login_chat:
                    Intent intent = new Intent(UserInfoActivity.this, ChatActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_activity);
        instance = this;
        initViews();
        initDatas();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference when an older instance is
        // destroyed later.
        if (instance == this)
            instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login screen must return result code 1 to count as logged in. A cancelled login
        // returns RESULT_CANCELED (0), which differs from 1, so this screen closes.
        if (requestCode == resultCode) {
            initDatas();
        } else {
            finish();
        }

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
