/*
 * Runs a one-to-one chat screen between the logged-in user and the contact whose ID is
 * Constans.SYS_USERID. It loads stored history into the messages list, which backs the
 * ChattingAdapter. It sends text, image and voice messages through con and appends incoming ones
 * delivered to processMessage. A tap on a history row stores the row position as the list's tag,
 * and onCreateDialog reads that tag to build an action dialog for the message type. Sent messages
 * are saved with direction -1 and received ones with -2, and the adapter is refreshed with
 * notifyDataSetChanged after each append; a failed send clears the login state and closes every
 * screen.
 */
package com.example.xingtai110.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.xingtai110.Constans;
import com.example.xingtai110.R;
import com.example.xingtai110.adapter.ChattingAdapter;
import com.example.xingtai110.adapter.SMSAdapter;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.login.UserInfoActivity;
import com.example.xingtai110.util.AudioRecorder;
import com.example.xingtai110.util.DatabaseUtil;
import com.example.xingtai110.util.FileUtil;
import com.example.xingtai110.util.TimeUtil;
import com.example.xingtai110.widget.MenuActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatActivity extends MenuActivity {

	protected static final String TAG = "ChatActivity";

	private ListView chatHistoryLv;	//历史聊天消息列表
	/**
	 * Replaced in setAdapterForThis by the database result before the adapter is built, and only
	 * appended to after that, in display order.
	 */
	private List<ChatMessage> messages=new ArrayList<ChatMessage>();	//当前显示的聊天消息
	/**
	 * Two-digit fields for year, month, day, hour, minute and second; this string is what the list
	 * shows as a message's time.
	 */
	SimpleDateFormat formatter  = new SimpleDateFormat("yyMMddHHmmss");
	private ChattingAdapter chatHistoryAdapter;
	private ImageView headImg;
	private TextView nickNameTxt;
	private Button backBtn;
	private EditText textEditor;
	private Button sendBtn;
	private ImageView sendImageIv;
	private ImageView captureImageIv;

	private ImageView insertSMS;
	private View recording;
	private PopupWindow smsWindow = null;
	private PopupWindow menuWindow = null;
	/**
	 * Ids passed to showDialog and removeDialog; the four values differ, so each managed dialog is
	 * cached separately.
	 */
	private final int DIALOG_TXT=18;

	private final int DIALOG_IMG=19;
	private final int DIALOG_AUDIO=20;
	private final int DIALOG_DETAIL=21;

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int CAPTURE_IMAGE = 1;
	private static final int GET_IMAGE = 2;
	/**
	 * Set just before the camera is launched and read back in onActivityResult. Being static, it
	 * outlives this activity instance within the same process.
	 */
	private static Uri fileUri = null;

	/**
	 * One instance both records voice messages and plays them back from the history dialogs.
	 */
	AudioRecorder recorder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);

		// The IDs must be set before initMessages runs, because the history query and every send
		// use them.
		self.setUserId(Constans.mUserBean.username);
		friend.setFriendID(Constans.SYS_USERID);
		Log.i(TAG, "MainActivity self="+self.getUserId()+"同"+friend.getFriendID()+"聊天");

		//注册消息接收监听
		con.addReceiveInfoListener(this);

		recorder = new AudioRecorder();
		chatHistoryLv = (ListView) findViewById(R.id.chatting_history_lv);

		//删除通知栏上的消息通知
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nManager.cancel(1172);

		//点击消息弹出对应的操作对话框
		chatHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// onCreateDialog receives only a dialog id, so the tapped position is passed
				// through the list's tag.
				chatHistoryLv.setTag(position);
				Log.i(TAG, "onItemClick() 用户点击了第"+position+"条消息, 总共有"+messages.size()+"条消息");

				//对话框为所点的消息重新创建，不沿用上次点击的消息
				removeDialog(DIALOG_TXT);
				// The activity caches a managed dialog after it is first created. Removing all
				// four forces onCreateDialog to rebuild them, so they do not act on a message
				// tapped earlier.
				removeDialog(DIALOG_IMG);
				removeDialog(DIALOG_AUDIO);
				removeDialog(DIALOG_DETAIL);

				ChatMessage message = messages.get(position);
				int type = message.getType();
				// Types other than 0, 1 and 2 open no dialog.
				switch(type){
					case 0:
						showDialog(DIALOG_TXT);
						break;
					case 1:
						showDialog(DIALOG_IMG);
						break;
					case 2:
						showDialog(DIALOG_AUDIO);
				}

			}
		});

		setAdapterForThis();
		initUI();
	}

	protected Dialog onCreateDialog(int id){
		// Needs the tag set by a row tap. DIALOG_DETAIL is also opened from the other dialogs, so
		// it reuses the same tag and message.
		final int position=(Integer)chatHistoryLv.getTag();
		final ChatMessage msg=messages.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id){
			case DIALOG_TXT:
				builder.setTitle("文本消息").setItems(new String[]{"复制文本","消息详情"},new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								makeTextShort("正在进行‘复制文本’操作");
								// Uses the android.text ClipboardManager API, which copies plain
								// text only.
								ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clip.setText(msg.getContent());
								break;
							case 1:
								showDialog(DIALOG_DETAIL);
								break;
						}
					}
				});
				break;
			case DIALOG_IMG:
				builder.setTitle("图片消息").setItems(new String[]{"查看图片", "消息详情"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// For image messages the content is a local file path, which is
								// handed to any viewer for image types.
								intent.setDataAndType(Uri.fromFile(new File(msg.getContent())), "image/*");
								startActivity(intent);
								break;
							case 1:
								showDialog(DIALOG_DETAIL);
								break;
						}
					}
				});
				break;
			case DIALOG_AUDIO:
				builder.setTitle("语音消息").setItems(new String[]{"播放语音","消息详情"},new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								String fileName = msg.getContent();
								// For voice messages the content is the file path that
								// recorder.stopRecord returned when the message was recorded.
								recorder.playAudio(fileName);
								break;
							case 1:
								showDialog(DIALOG_DETAIL);
								break;

						}
					}
				});
				break;
			case DIALOG_DETAIL:
				LinearLayout layout = showDetail(msg);
				builder.setTitle("消息详情");
				builder.setView(layout);
				builder.setPositiveButton("关闭", null);
				break;
		}

		return builder.create();
	}
	/**
	 * Fills the detail layout with the type label, the sender and the time. Direction -1 shows
	 * this user's nickname and ID; any other direction shows the friend's name and ID.
	 */
	private LinearLayout showDetail(ChatMessage msg){
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_detail, null);
		TextView typeTxt = (TextView) layout.findViewById(R.id.message_type);
		TextView sendIdTxt = (TextView) layout.findViewById(R.id.message_sendId);
		TextView timeTxt = (TextView) layout.findViewById(R.id.message_time);

		Log.i(TAG, "DIALOG_DETAIL:------------111----------------");

		int type = msg.getType();
		Log.i(TAG, "DIALOG_DETAIL:type="+type);
		// For a type outside 0 to 2 the type text keeps whatever the layout defines.
		if(type == 2){
			typeTxt.setText("消息类型：" + "语音");
		}else if(type == 1){
			typeTxt.setText("消息类型：" + "图片");
		}else if(type == 0){
			typeTxt.setText("消息类型：" + "文本");
		}

		// 自己发出的消息(direction为-1)，发送者是自己
		if (msg.getDirection() == -1)
			sendIdTxt.setText("发送者：" + self.getNickName() + "(" + self.getUserId() + ")");
		else
			sendIdTxt.setText("发送者：" + friend.getFriendName() + "(" + friend.getFriendID() + ")");
		timeTxt.setText("接收时间：" + TimeUtil.getFormatTime(msg
				.getTime()));

		Log.i(TAG, "DIALOG_DETAIL:------------222----------------");

		return layout;
	}
	/**
	 * One listener serves all buttons and picks the action from the clicked view's id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == R.id.send_button){//点击发送按钮后
				// 消息文本，第一步校验
				String str = textEditor.getText().toString().trim();
				if (str != null) {
					String sendStr = str.replaceAll("\r", "");// 回车
					sendStr = sendStr.replaceAll("\t", "");// 制表符
					sendStr = sendStr.replaceAll("\n", "");// 换行
					sendStr = sendStr.replaceAll("\f", "");// 换页
					// A message that is empty after stripping is not sent, but the editor is still
					// cleared.
					if (!sendStr.isEmpty()) {
						sendChatMessage(0, sendStr);
					}
				}
				textEditor.setText("");
			}else if(v.getId() == R.id.back_btn){//点击返回按钮后
				finish();
			}else if(v.getId() == R.id.send_image){//从图库选图片
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, GET_IMAGE);
			}else if(v.getId() == R.id.capture_image){//拍照
				// The target file is created before the camera starts, and the camera writes the
				// photo into it through EXTRA_OUTPUT. Keeping the URI lets the result handler find
				// the photo.
				fileUri = Uri.fromFile(FileUtil.createFile(self.getUserId(), 1));
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}else if(v.getId() == R.id.insert_sms){//表情
				// smsWindow is built in initUI, which onCreate runs before any click can arrive.
				smsWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		}
	};
	//通过nickName和head设置BackBtn和nickNameTxt和headImg
	private void initUI() {
		backBtn = (Button)findViewById(R.id.back_btn);
		sendBtn = (Button)findViewById(R.id.send_button);
		nickNameTxt = (TextView)findViewById(R.id.nickName);
		textEditor = (EditText)findViewById(R.id.text_editor);
		headImg = (ImageView)findViewById(R.id.headImg);

		//设置文本为联系人的名称
		nickNameTxt.setText(getFriend().getFriendName());
		//头像
		Bitmap bitmap=BitmapFactory.decodeFile(getFriend().getHead());
		// Falls back to the bundled default image when the friend's head file cannot be decoded.
		if(bitmap!=null){
			headImg.setImageBitmap(bitmap);
		}else{
			headImg.setImageResource(R.drawable.default_head);
		}
		backBtn.setOnClickListener(listener);
		sendBtn.setOnClickListener(listener);

		sendImageIv = (ImageView)findViewById(R.id.send_image);
		sendImageIv.setOnClickListener(listener);
		captureImageIv = (ImageView)findViewById(R.id.capture_image);
		captureImageIv.setOnClickListener(listener);
		insertSMS = (ImageView)findViewById(R.id.insert_sms);
		insertSMS.setOnClickListener(listener);

		//表情窗口：选中的表情代码加入文本
		GridView smsGrid = (GridView) LayoutInflater.from(this).inflate(R.layout.sms_grid, null);
		// Each grid item is a string that is appended to the editor's text and is not sent right
		// away.
		smsGrid.setAdapter(new SMSAdapter(this));
		smsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				textEditor.append((String) parent.getItemAtPosition(position));
				smsWindow.dismiss();
			}
		});
		// The last argument makes the popup focusable, so it takes focus while it is shown.
		smsWindow = new PopupWindow(smsGrid, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		//按住录音，松开发送语音
		recording = findViewById(R.id.recording);
		// Pressing starts a recording for this user, and lifting stops it and sends the returned
		// path as a type 2 message. Returning true for ACTION_DOWN is what makes the view receive
		// the matching ACTION_UP.
		recording.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					recorder.startRecord(self.getUserId());
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					sendChatMessage(2, recorder.stopRecord());
				}
				return true;
			}
		});
	}

	/**
	 * 从本地数据库中查询出2人之间的聊天记录，修改messages
	 */
	public void initMessages() {
		// Can be null when the query finds nothing; setAdapterForThis replaces null with an empty
		// list.
		messages = dbUtil.queryMessages(self.getUserId(), friend.getFriendID());
		Log.i(TAG, "messages="+messages);
		if(messages!=null){
			Log.i(TAG, "initMessages() messages.size="+messages.size());
		}
	}

	/**
	 * 保存消息到数据库
	 *
	 * @param direction
	 *            消息方向（-1发送，-2接收）
	 * @param type
	 *            消息类型
	 * @param time
	 *            消息时间
	 * @param content
	 *            消息内容
	 */
	private void saveMessageToDb(int direction, int type, String time, String content) {
		//聊天消息数据库保存
		ContentValues values = new ContentValues();
		// Both IDs are stored wrapped in single quotes, the same form saveToDb writes.
		values.put("self_Id", "'"+self.getUserId()+"'");
		values.put("friend_Id", "'"+friend.getFriendID()+"'");
		values.put("direction", direction);
		values.put("type", type);
		values.put("time", time);
		values.put("content", content);
		dbUtil.insertMessage(values);
	}
	/**
	 * 自定义adapter为当前activity
	 *
	 */
	private void setAdapterForThis() {
		//从本地的数据库中查询消息
		initMessages();
		// An empty list keeps the adapter and later messages.add calls working when there is no
		// history.
		if(messages==null)	//查看到的数据库中没有历史消息
			messages=new ArrayList<ChatMessage>();
		//初始化messages之后，再生产adapter
		chatHistoryAdapter=new ChattingAdapter(this,messages);
		chatHistoryLv.setAdapter(chatHistoryAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "回到MainActivity来");

		Log.i(TAG, "resultCode=="+resultCode+" , RESULT_OK=="+RESULT_OK);
		// A cancelled pick or capture sends nothing.
		if(resultCode==RESULT_OK){
			if(requestCode==GET_IMAGE){
				Log.i(TAG, "data1="+data);
				// The picked content URI is copied into a new local file, so image messages always
				// carry a file path, just as captured photos do.
				Uri uri=data.getData();
				Log.i(TAG, "uri:"+uri.toString());

				//将获得的图片写入到本地SD卡的临时文件
				File file = FileUtil.createFile(self.getUserId(), 1);
				boolean result = FileUtil.writeFile(getContentResolver(),file,uri);
				Log.i(TAG, "图片浏览获得图片写入本地SD卡："+ result);
				sendChatMessage(1, file.getAbsolutePath());
			}else if(requestCode==CAPTURE_IMAGE){
				Log.i(TAG, "data2="+data);
				Log.i(TAG, "filePath1="+fileUri.getPath());
				Log.i(TAG, "filePath2="+fileUri.getEncodedPath());
				// The camera has already written the photo to the file behind fileUri, so its path
				// becomes the message content.
				sendChatMessage(1, fileUri.getPath());
			}
		}

	}

	/**
	 * 发送消息，发送成功后保存到数据库并更新界面，失败则退出登录
	 *
	 * @param type
	 *            消息类型
	 * @param content
	 *            消息内容
	 */
	private void sendChatMessage(int type,String content) {

		//时间转换
		Date myDate = new Date();
		// Milliseconds since the epoch; its string form is what con receives as the time.
		long myTime = myDate.getTime();
		String time = Long.toString(myTime);

		// For a type other than 0, 1 or 2 nothing is sent and result stays true, so the message is
		// still saved and shown.
		boolean result = true;
		//发送消息，并返回发送结果

		if(type==0){
			Log.i(TAG, "sendChatMessage():MESAGE_TYPE_TXT, content="+content);
			result = con.sendText(self.getUserId(), friend.getFriendID(), time, content);
		}else if(type==2){
			result = con.sendAudio(self.getUserId(), friend.getFriendID(), time, content);
		}else if(type==1){
			result = con.sendImg(self.getUserId(), friend.getFriendID(), time, content);
		}
		if(result){
			// 保存消息记录并更新UI
			myDate.setTime(myTime);
			String mDate = formatter.format(myDate);
			// The database gets the first 10 characters of the millisecond string, which for a
			// 13-digit value are the whole seconds. processMessage also treats incoming times as
			// seconds.
			saveMessageToDb(-1, type, time.substring(0, 10), content);
			// The shown copy carries the formatted date, not the raw time stored in the database.
			messages.add(new ChatMessage(self.getUserId(), friend.getFriendID(),-1, type, mDate, content));
			chatHistoryAdapter.notifyDataSetChanged();
		}else{//发送失败，提示

			//先清空存储的用户信息
			Constans.mUserBean=null;
			//关闭当前界面并退出所有界面
			finish();
			// After closing this screen, exit closes the other screens too. The stored password is
			// then blanked, so the next automatic login fails.
			MenuActivity.exit();

			// 记录的密码置空，下次自动登录失效，重新登录
			setPreference(self.getUserId(), "");

			//关闭用户信息界面(打开时)
			if (UserInfoActivity.instance != null)
				UserInfoActivity.instance.finish();

			// The toast is still shown even though finish was already called.
			makeTextShort("连接超时，请重新登录!");
		}

	}

	@Override
	protected void onResume() {
		// Refreshes the list in case messages changed while this screen was in the background.
		super.onResume();
		//更新UI
		chatHistoryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 处理监听器收到的消息：聊天消息显示在聊天界面并保存到数据库，
	 * 其他消息则关闭当前界面，保存到数据库并显示在通知栏上
	 * @param msg
	 * 		需要处理的消息
	 */
	public void processMessage(Message msg){

		Log.i(TAG,"****聊天界面中接收到新的消息****");
		String     myTime;
		String       mDate;
		// Only a message whose what is 503 is shown here; any other what closes the screen and
		// sends the message to a notification.
		if(msg.what == 503){//接收到聊天消息，需及时更新聊天历史界面
			ChatMessage message = (ChatMessage) msg.getData().getSerializable("chatMessage");

			//消息时间为秒，转换为显示用的日期
			myTime = message.getTime();
			// The incoming time is in seconds and is multiplied by 1000 for Date; for example,
			// "1000" becomes 1000000 ms.
			long myTimeL = Long.parseLong(myTime);
			Date myDate = new Date();
			myDate.setTime(myTimeL * 1000);
			mDate = formatter.format(myDate);
			// Only the copy in the list gets the formatted date; the database receives the
			// original seconds string held in myTime.
			message.setTime(mDate);							//在聊天界面中显示的list包含有date
			messages.add(message);

			//更新聊天历史界面
			chatHistoryAdapter.notifyDataSetChanged();


			//保存到数据库中
			saveMessageToDb(-2, message.getType(), myTime,message.getContent());
		}else{
			// Closes the screen first, then stores the message and posts a notification for it.
			finish();
			ChatMessage chatMessage = (ChatMessage) msg.getData().getSerializable("chatMessage");
			saveToDb(chatMessage);
			sendNotifycation();
			Log.i(TAG, "--跳转到聊天界面中来了，接收到一条消息，但并没有更新聊天列表--");
		}
	}
	/**
	 * 数据保存
	 *
	 * @param msg
	 */
	private void saveToDb(ChatMessage msg) {
		//聊天消息数据库保存
		DatabaseUtil util = new DatabaseUtil(ChatActivity.this);
		ContentValues values = new ContentValues();
		values.put("self_Id", "'" + msg.getSelf() + "'");
		values.put("friend_Id", "'" + msg.getFriend() + "'");
		values.put("direction", msg.getDirection());
		values.put("type", msg.getType());
		values.put("time", msg.getTime());
		values.put("content", msg.getContent());
		util.insertMessage(values);

	}

	/**
	 * 判断消息是否来自当前聊天的好友
	 */
	public boolean receive(ChatMessage message) {
		Log.i(TAG, "message.getFriend()="+message.getFriend()+", friend="+friend.getFriendID());
		// True only when the message's friend equals the current friend ID, so messages from other
		// contacts are left to other listeners.
		return message.getFriend().equals(friend.getFriendID());
	}

}
