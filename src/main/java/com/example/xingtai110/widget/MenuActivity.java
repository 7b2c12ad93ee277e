/*
 * Abstract base activity that every screen of the app shares, holding static state for all of
 * them: a queue of live instances, one shared DatabaseUtil, the signed-in user and current friend,
 * and a connection object. Background code posts messages through the static sendMessage methods
 * to one Handler. The Handler shows toasts on the newest queued screen, plays the notification
 * sound, or passes other codes to that screen's processMessage, which stores an incoming chat
 * message and posts a notification. The back key either finishes the newest screen or, when only
 * one is left, asks before calling exit, which stops the connection.
 */
package com.example.xingtai110.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xingtai110.R;
import com.example.xingtai110.about.AboutActivity;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.info.Friend;
import com.example.xingtai110.info.User;
import com.example.xingtai110.login.UserInfoActivity;
import com.example.xingtai110.net.Communication;
import com.example.xingtai110.ui.ChatActivity;
import com.example.xingtai110.ui.ReceiveInfoListener;
import com.example.xingtai110.util.DatabaseUtil;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/******************************************
 * 基础Activity <br>
 * 提供获取当前activity的方法<br>
 * 提供快速toast消息<br>
 * 提供基本连接类<br>
 */
public abstract class MenuActivity extends Activity implements
	ReceiveInfoListener {

    /**
     * Kept in creation order: onCreate appends, so getLast is the newest screen still listed;
     * finish pops the tail and onDestroy removes the specific instance.
     */
    protected static LinkedList<MenuActivity> queue = new LinkedList<MenuActivity>();
    
    public static final String communication = "请稍后，正在通信……";
    public static final String communication_faild = "对不起，通信失败！";
    
    /**
     * Created by the first onCreate; exit sets it back to null, so the next onCreate builds a new
     * one.
     */
    protected static DatabaseUtil dbUtil;

    /**
     * Static and shared by every screen; sendNotifycation reads the ids it puts into the chat
     * intent from these two fields.
     */
    public static User self = new User();
    public static Friend friend = new Friend();
    
    public MenuActivity(){
    	
    }
    protected static Communication con;

    /**
     * Set in each onCreate; getCurrentActivity and playMsg dereference it, so at least one screen
     * must have been created before they run.
     */
    private static Context mContext;

    protected Button mTopBtnLeftBack;

    protected Button mTopBtnLeftUser;
    protected Button mTopBtnRight;

    protected TextView mTopTextView;

    /**
     * Subclasses call this after setContentView with a layout containing all four top-bar ids; a
     * missing id makes findViewById return null and the setOnClickListener call throw.
     */
    protected void initViews() {
	mTopBtnLeftBack = (Button) findViewById(R.id.top_bar_left_back);
	mTopBtnLeftBack.setOnClickListener(listener);

	mTopBtnLeftUser = (Button) findViewById(R.id.top_bar_left_user);
	mTopBtnLeftUser.setOnClickListener(listener);

	mTopBtnRight = (Button) findViewById(R.id.top_bar_right);
	mTopBtnRight.setOnClickListener(listener);

	mTopTextView = (TextView) findViewById(R.id.top_bar_text);
    }

    /**
     * One listener per instance serves all three top-bar buttons by switching on the clicked
     * view's id.
     */
    View.OnClickListener listener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.top_bar_left_back:
		finish();
		break;
	    case R.id.top_bar_left_user:
		startActivity(new Intent(MenuActivity.this,
			UserInfoActivity.class));
		break;
	    case R.id.top_bar_right: {
		Intent intent = new Intent(MenuActivity.this,
			AboutActivity.class);
		startActivity(intent);
	    }
		break;
	    default:
		break;
	    }

	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Each screen gets its own dialog bound to itself as context.
	loadingDialog = new MyProgressDialog(this);

	mContext = getApplicationContext(); // 不持有界面本身
	// The contains check stops the same instance from being queued twice.
	if (!queue.contains(this)) {
	    queue.add(this);
	}
	// 只创建一个共享的数据库实例
	if (dbUtil == null) {
	    dbUtil = new DatabaseUtil(this);
	}

	// Must run before any content is set, so subclasses call super.onCreate before setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	Log.i(TAG, "目前Activity number=" + queue.size());
    }

    private static final String TAG = "WoliaoBaseActivity";

    public static DatabaseUtil getDbUtil() {
	return dbUtil;
    }

    public static void setDbUtil(DatabaseUtil dbUtil) {
	MenuActivity.dbUtil = dbUtil;
    }

    public static User getSelf() {
	return self;
    }

    public static void setSelf(User self) {
	MenuActivity.self = self;
    }

    public static Friend getFriend() {
	return friend;
    }

    public static void setFriend(Friend friend) {
	MenuActivity.friend = friend;
    }
    
    // the store that LoginActivity fills its fields from (MySharedPreferences)
    private static final String PREFERENCE_NAME = "palm110";
    
    private static final String USERID = "username";
    private static final String PWD = "password";

    protected MyProgressDialog loadingDialog = null;

    /**
     * Index 0 is the oldest queued screen, size minus one the newest.
     */
    public static MenuActivity getActivity(int index) {
	if (index < 0 || index >= queue.size()) {
	    throw new IllegalArgumentException("out of queue");
	}
	return queue.get(index);
    }

    /**
     * Returns the newest queued screen only when this app's process is found and not at background
     * importance; otherwise null. queue.getLast throws on an empty queue.
     */
    public static MenuActivity getCurrentActivity() {
	ActivityManager activityManager = (ActivityManager) mContext
		.getSystemService(Context.ACTIVITY_SERVICE);

	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
		.getRunningAppProcesses();
	MenuActivity activity = null;
	for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	    if (appProcess.processName.equals(mContext.getPackageName())) {
		if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
		    Log.i("后台", appProcess.processName);
		} else {
		    Log.i("前台", appProcess.processName);
		    activity = queue.getLast();
		}
		break;
	    }
	}
	return activity;

    }

    public void makeTextShort(String info) {
	Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String info) {
	Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * The base version handles only code 2000, reading a serializable "chatMessage" extra from the
     * message data; subclasses can override to handle other codes.
     */
    protected void processMessage(Message msg) {
	if (msg.what == 2000) {
	    ChatMessage chatMsg = (ChatMessage) msg.getData().getSerializable(
		    "chatMessage");
	    saveToDb(chatMsg);
	    sendNotifycation();
	}
    }

    /**
     * Uses a fresh DatabaseUtil rather than the shared one; both ids are wrapped in single quotes,
     * so a self id abc is stored as 'abc'.
     */
    private void saveToDb(ChatMessage msg) {
	DatabaseUtil db = new DatabaseUtil(this);
	ContentValues content = new ContentValues();
	content.put("self_Id", "'" + msg.getSelf() + "'");
	content.put("friend_Id", "'" + msg.getFriend() + "'");
	content.put("direction", msg.getDirection());
	content.put("type", msg.getType());
	content.put("time", msg.getTime());
	content.put("content", msg.getContent());
	db.insertMessage(content);
    }

    /**
     * The no-argument constructor binds it to the looper of the thread that first initializes this
     * class. Codes 900 and 901 both need a non-null obj for toString; a message arriving while the
     * queue is empty is dropped.
     */
    private static Handler handler = new Handler() {
	public void handleMessage(android.os.Message msg) {
	    switch (msg.what) {
	    case 900:
		if (!queue.isEmpty())
		    queue.getLast().makeTextShort(
			    msg.obj.toString());
		break;
	    case 901:
		if (!queue.isEmpty())
		    queue.getLast().makeTextShort(
			    msg.obj.toString());
		break;
	    case 500:
		MenuActivity.playMsg();
		break;
	    default:
		if (!queue.isEmpty())
		    queue.getLast().processMessage(msg);
		break;
	    }

	};
    };

    /**
     * 发送消息，消息类型为String
     * 
     * @param what
     * @param info
     */
    public static void sendMessage(int what, String info) {
	Message msg = new Message();
	msg.what = what;
	msg.obj = info;
	sendMessage(msg);
    }

    /**
     * 发送消息，消息类型为Message,可任意
     * 
     * @param msg
     */
    public static void sendMessage(Message msg) {
	handler.sendMessage(msg);
    }

    /**
     * 发送一个空消息，只有一个what
     * 
     * @param what
     */
    public static void sendEmptyMessage(int what) {
	handler.sendEmptyMessage(what);
    }

    /**
     * Created on the first sound request and reused for every later one.
     */
    private static MediaPlayer player;

    private static void playMsg() {
	try {
	    // 提示音：系统默认的通知声音，没有时不播放
	    if (player == null)
		player = MediaPlayer.create(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	    // MediaPlayer.create returns null when no player can be built for the default notification
	    // sound.
	    if (player != null)
		player.start();
	} catch (IllegalStateException e) {
	    e.printStackTrace();
	}
    }

    /**
     * 24-hour clock with seconds, e.g. 14:05:09.
     */
    public static String getTime() {
	return DateFormat.format("HH:mm:ss", Calendar.getInstance()).toString();
    }

    /**
     * Posts under one fixed id, so each new notification replaces the previous one; tapping opens
     * ChatActivity for the current static self and friend, not for whoever sent the message.
     */
    public void sendNotifycation() {
	// 获取系统的NotificationManager服务
	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	// new一个Notification对象
	Notification notification = new Notification(R.drawable.notify_icon,
		"新消息", System.currentTimeMillis());
	Intent intent = new Intent(this, ChatActivity.class);
	intent.putExtra("self", self.getUserId());
	intent.putExtra("friend", friend.getFriendID());
	// 更新已有的PendingIntent，让它带上这次的好友
	final PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	// 设置notification的具体信息
	notification.setLatestEventInfo(this, "新消息",
		"查看新消息", pIntent);
	// 用户点击后Notification自动消失
	notification.flags = Notification.FLAG_AUTO_CANCEL;
	notification.defaults = Notification.DEFAULT_SOUND;
	// 是Notification具有唯一标识为1172
	notificationManager.notify(1172, notification);
    }

    @Override
    public void onBackPressed() {
	Log.i(TAG, "Activity number=" + queue.size());
	// With one screen left, the exit dialog is shown; otherwise the newest queued screen is
	// finished, which is not necessarily this one.
	if (MenuActivity.queue.size() == 1) {
	    showDialog(EXIT_DIALOG);
	} else {
	    queue.getLast().finish();
	}
    }
    /**
     * Id that showDialog passes to onCreateDialog for the exit confirmation.
     */
    final int EXIT_DIALOG = 18;

    @Override
    protected Dialog onCreateDialog(int id) {
	if (id != EXIT_DIALOG) {
	    return super.onCreateDialog(id);
	}
	return new AlertDialog.Builder(this).setTitle("确定要退出吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// exit dereferences con, so it is called only when a connection exists; the screen
			// finishes either way.
			if (con != null) {
			    exit();
			}
			finish();
		    }
		}).setNegativeButton("取消", null).create();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// 没有调用finish()就被销毁(如旋转屏幕)的界面也移出队列
	queue.remove(this);
    }

    @Override
    public void finish() {
	super.finish();
	if (!queue.isEmpty()) {
	    queue.removeLast();
	}
    }

    /**
     * Requires con to be non-null; dropping dbUtil makes the next onCreate create a new database
     * helper.
     */
    public static void exit() {
	con.stopWork();
	con.setInstanceNull();
	
	if (dbUtil!=null){
	    dbUtil=null;
	}
    }

    /**
     * Writes both values to the private "palm110" store; commit saves synchronously before
     * returning.
     */
    protected void setPreference(String userId, String pwd) {
	SharedPreferences userPre = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
	SharedPreferences.Editor edt = userPre.edit();
	edt.putString(USERID, userId);
	edt.putString(PWD, pwd);
	edt.commit();
    }
    /**
     * Missing keys yield empty strings, so a user who never saved gets an empty id and password.
     */
    protected User getPreference() {
	User user = new User();
	SharedPreferences userPre = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
	String userId = userPre.getString(USERID, "");
	String pwd = userPre.getString(PWD, "");
	user.setUserId(userId);
	user.setPwd(pwd);
	return user;
    }

}
