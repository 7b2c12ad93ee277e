/*
 * Runs a background thread that keeps one TCP connection to a chat server. It loops reading an int
 * command code and hands each code to a handler that reads the rest of that reply. The public
 * request methods write a command int, UTF strings and optional file data to the shared output
 * stream, and some of them lock on dos. Files travel as length-prefixed chunks ended by a zero
 * length. Handlers store results through MenuActivity's database and pass outcomes to the UI as
 * Message what codes, and any read failure makes the loop reconnect.
 */
package com.example.xingtai110.net;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.example.xingtai110.Constans;
import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.info.Friend;
import com.example.xingtai110.info.User;
import com.example.xingtai110.ui.ChatActivity;
import com.example.xingtai110.ui.ReceiveInfoListener;
import com.example.xingtai110.util.FileUtil;
import com.example.xingtai110.widget.MenuActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

public class NetWorker extends Thread {

	private final String TAG = "NetWorker";

	// 存放用于通知主界面消息状态
	Vector<ReceiveInfoListener> listeners = new Vector<ReceiveInfoListener>();

	Context mContext;

	/**
	 * The two values of state: connect opens a socket, and running reads one reply per loop pass.
	 */
	protected final byte connect = 1;
	protected final byte running = 2;
	/**
	 * Starts as connect so that the first pass of run() opens the socket before anything is read.
	 */
	public byte state = connect;

	/**
	 * Cleared through setOnWork(false); the loop checks it only between passes.
	 */
	private boolean onWork = true;

	static final String IP = Constans.URL_WEB_CHAT;

	static final int PORT = 83;
	DataInputStream dis;
	DataOutputStream dos;
	Socket socket;

	public NetWorker() {
	}

	public NetWorker(Context context) {
		mContext = context;
	}

	public void run() {
		// Each pass either connects or handles exactly one server reply, then sleeps 5000 ms and
		// sends an offline-message poll. receiveMsg blocks on readInt, so the pause and the poll
		// follow each received reply rather than running on a fixed clock.
		while (onWork) {
			switch (state) {
			case connect:
				connect();
				break;
			case running:
				receiveMsg();

				// 主要是为了定期检测服务器端是否有好友的消息发送给用户
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// dos is null until a connect succeeds, so the poll is skipped while no stream
				// exists.
				if (dos != null)
					getOfflineMessage();

				break;
			}
		}
		// Reached only after setOnWork(false). It closes the socket and streams, then restores
		// onWork and state to their starting values.
		try {
			if (socket != null)
				socket.close();
			if (dis != null)
				dis.close();
			if (dos != null)
				dos.close();

			onWork = true;
			state = connect;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private synchronized void connect() {
		try {
			// If this constructor throws, state stays connect and the next loop pass retries at
			// once with no delay.
			socket = new Socket(IP, PORT);

			Log.i(TAG, "客户端，连接服务器成功");
			Log.i(TAG, "client socket=" + socket);

			onWork = true;
			// state changes to running before the streams are wrapped. If getInputStream fails,
			// the catch leaves state as running while dis may still be null, and the next readInt
			// then fails and sends state back to connect.
			state = running;

			dis = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(
					socket.getOutputStream()));

		} catch (UnknownHostException e) {
			Log.i(TAG, "NetWorker connect() 异常：" + e.toString());
			e.printStackTrace();

		} catch (IOException e) {
			Log.i(TAG, "NetWorker connect() 异常：" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Each handler must consume exactly the bytes of its own reply, because the next readInt has
	 * to land on a command code. An unknown code matches no case and reads nothing more.
	 */
	public synchronized void receiveMsg() {
		try {
			int command = dis.readInt();

			// Codes 500, 501 and 502 are pushed by the server for incoming chat; the others answer
			// requests sent by the methods below.
			switch (command) {
			case 100:
				handLogin();
				break;
			case 101:
				handRegist();
				break;
			case 104:
				handGetFriends();
				break;
			case 105:
				handSearchUser();
				break;
			case 103:
				handGetOfflineMsg();
				break;
			case 500:
				Log.i(TAG, "接收好友的文本消息");
				handReceiveText();
				break;
			case 501:
				// 501 maps to type 2 (audio) and 502 to type 1 (image). The same type numbers name
				// the file through FileUtil.createFile and appear in ChatMessage.
				handReceiveData(2); // 处理服务器转发的好友发来的信息
				break;
			case 502:
				handReceiveData(1);
				break;
			case 1008:
				handAddFriend();
				break;
			case 106:
				handGetHead();
				break;
			}

		} catch (Exception e) {
			// 连接已断开或读取出错：关闭连接，重新连接
			state = connect;
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void addReceiveInfoListener(ReceiveInfoListener listener) {
		listeners.add(listener);
	}

	public boolean receive(ChatMessage chatMessage) {
		Log.i(TAG, "NetWorker中的listener数为：" + listeners.size());
		// Only the first registered listener decides. Its boolean picks between code 503, for
		// direct delivery to the open chat, and code 2000, for a notification, in each receive
		// handler.
		return listeners.get(0).receive(chatMessage);
	}

	/**
	 * Only writes the request. The result arrives later on this thread as command 100 and is
	 * handled by handLogin.
	 */
	public void login(String userId, String pwd) {
		try {
			Log.i(TAG, "login() userId=" + userId);

			// Not wrapped in synchronized(dos), unlike sendText, so it relies on nothing else
			// writing at the same time.
			dos.writeInt(13);
			Log.i(TAG, "login(): 1");
			dos.writeUTF(userId);
			Log.i(TAG, "login(): 2");
			dos.writeUTF(pwd);
			Log.i(TAG, "login(): 3");
			dos.flush();

			Log.i(TAG, "向服务器端发送登录请求");

		} catch (IOException e) {
			Log.i(TAG, "向服务器端发送登录请求失败");
			e.printStackTrace();
		}

	}

	/**
	 * Returns true once the request has been flushed without an IOException. That does not mean
	 * the server accepted it: the real outcome comes back as command 101 in handRegist.
	 */
	public boolean regist(String nickName, String pwd, String sex,
			String headPath) {
		boolean registSuc = false;
		Log.i(TAG, "NetWorker regist() 发出注册请求: " + "nickName=" + nickName
				+ ", sex=" + sex);

		try {
			dos.writeInt(14);

			dos.writeUTF(nickName);
			dos.writeUTF(pwd);
			dos.writeUTF(sex);

			// 如果选择了头像，则先发送是否有头像
			if (headPath != null && headPath.length() > 0) {
				dos.writeBoolean(true);
				readFileSendData(headPath);
			} else {
				dos.writeBoolean(false);
			}
			

			dos.flush();
			registSuc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return registSuc;
	}

	/**
	 * Does nothing when the file does not exist. File.lastModified gives milliseconds, and that
	 * value is both stored locally and sent to the server, so handLogin can later compare the two.
	 */
	public void updateHeadImg(String headPath) {

		File headImg = new File(headPath);

		if (headImg.exists()) {
			long modifyTime = headImg.lastModified();

			User self = MenuActivity.getSelf();

			// 在本地数据库friend表中更新自己的头像信息
			String selfHead = self.getHead();
			// An empty or null head means no self row exists yet. The self row uses the user's own
			// id as both selfId and friendId.
			if (selfHead == null || selfHead.equals("")) {
				Log.i(TAG, "用户之前没有设置头像，需要向friend表插入一条记录");
				ContentValues cv = new ContentValues();
				cv.put("selfId", self.getUserId());
				cv.put("friendId", self.getUserId());
				cv.put("nickName", self.getNickName());
				cv.put("sex", self.getSex());
				cv.put("head", headPath);
				cv.put("modifyTime", modifyTime);
				
				MenuActivity.getDbUtil().insertFriend(cv);
			} else {
				Log.i(TAG, "用户已经设置过头像,只需更新friend表");
				MenuActivity.getDbUtil().updateFirendHead(self.getUserId(),
						self.getUserId(), headPath, modifyTime + "");
			}

			// 向服务器端发送更新头像
			try {
				Log.i(TAG, "-----------updateHeadImg()-----------");
				// Unlike sendText, this write is not inside synchronized(dos). The final flush
				// happens inside readFileSendData.
				dos.writeInt(15);
				dos.writeUTF(MenuActivity.getSelf().getUserId());
				dos.writeLong(modifyTime);

				// 发送文件
				readFileSendData(headPath);

				Log.i(TAG, "updateHeadImg() lastModifyTime=" + modifyTime);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Sends the locally known friends with each one's stored head time, so the server can tell
	 * which heads changed. handGetFriends reads the reply by position in this same list.
	 */
	public void getFriends(String userId) {
		try {
			ArrayList<Friend> friends = MenuActivity.getDbUtil().queryFriends(
					userId);

			dos.writeInt(21);
			dos.writeUTF(userId);

			// With zero local friends, only the id and a count of 0 are sent.
			int friendNum = friends.size();
			dos.writeInt(friendNum);
			dos.flush();

			Log.i(TAG, "getFriends() selfId=" + userId);
			for (int i = 0; i < friendNum; i++) {
				Log.i(TAG,
						"getFriends() friendId="
								+ friends.get(i).getFriendID());
				Log.i(TAG,
						"getFriends() modifyTime="
								+ friends.get(i).getHeadModifyTime());
				dos.writeUTF(friends.get(i).getFriendID());
				dos.writeUTF(friends.get(i).getHeadModifyTime());
			}

			dos.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void searchUser(String keyWord) {
		// 发送查找好友的信息
		try {
			dos.writeInt(22);
			dos.writeUTF(keyWord);
			dos.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * false only when writing fails with an IOException. Whether the friend was added shows up
	 * later as a command 1008 reply in handAddFriend.
	 */
	public boolean addFriend(String friendId) {
		boolean success = true;
		try {
			dos.writeInt(16);
			dos.writeUTF(MenuActivity.getSelf().getUserId());
			dos.writeUTF(friendId);
			dos.flush();

		} catch (IOException e) {
			Log.e(TAG, "NetWork.addFriend() exception:" + e.toString());
			e.printStackTrace();
			// 网络异常
			success = false;
		}
		return success;
	}

	public boolean sendText(String selfID, String friendID, String time,
			String txtMsg) {
		boolean sendFlag = true;
		// Catching Exception rather than IOException also turns the NullPointerException from
		// synchronized(dos) on a null stream into a false return.
		try {

			synchronized (dos) { // 不与其他线程的请求交错写入
				dos.writeInt(17);
				dos.writeUTF(selfID);
				dos.writeUTF(friendID);
				dos.writeUTF(time);
				dos.writeUTF(txtMsg);
				dos.flush();
			}
			Log.i(TAG, "用户" + selfID + "向用户" + friendID + "发送文本消息：" + txtMsg);
		} catch (Exception e) {
			Log.e(TAG, "sendText() exception:" + e.toString());
			e.printStackTrace();
			sendFlag = false;
		}
		// 网络异常消息发送失败
		return sendFlag;
	}

	public boolean sendAudio(String selfId, String friendId, String time, String path) {
		boolean sendFlag = true;
		try {
			synchronized (dos) { // 不与其他线程的请求交错写入
				// No flush is needed before the file data, because readFileSendData flushes after
				// each chunk and after the terminating zero.
				dos.writeInt(19);
				dos.writeUTF(selfId);
				dos.writeUTF(friendId);
				dos.writeUTF(time);

				Log.i(TAG, "audio path=" + path);

				readFileSendData(path);
			}

			Log.i(TAG, "用户" + selfId + "向好友" + friendId + "发送语音消息");
		} catch (IOException e) {
			Log.e(TAG, "sendAudio() exception:" + e.toString());
			e.printStackTrace();
			sendFlag = false;
		}

		// 网络异常消息发送失败
		return sendFlag;
	}

	public boolean sendImg(String selfId, String friendId, String time, String imgPath) {
		boolean sendFlag = true;

		try {

			synchronized (dos) { // 不与其他线程的请求交错写入
				dos.writeInt(18);
				dos.writeUTF(selfId);
				dos.writeUTF(friendId);
				dos.writeUTF(time);
				dos.flush();

				readFileSendData(imgPath);
			}
			Log.i(TAG, "用户" + selfId + "向好友" + friendId + "发送图片消息：");

		} catch (IOException e) {
			Log.e(TAG, "sendImg() exception:" + e.toString());
			e.printStackTrace();
			// 网络异常消息发送失败
			sendFlag = false;
		}
		return sendFlag;
	}

	// 按块发送文件：每块先写长度再写数据，以长度0结束
	private void readFileSendData(String path) throws FileNotFoundException,
			IOException {
		DataInputStream imgDis = new DataInputStream(new FileInputStream(path));
		int sendBytes = 0;
		byte[] sendBuf = new byte[1024];
		int len;

		try {
			Log.i(TAG, "img.avaliable=" + imgDis.available());
			// read may return fewer than 1024 bytes, and each chunk carries whatever count it
			// returned. A return of 0 is never possible here, because the buffer is non-empty, so
			// 0 stays reserved as the end marker.
			while ((len = imgDis.read(sendBuf)) != -1) {
				sendBytes += len;
				dos.writeInt(len);
				dos.write(sendBuf, 0, len);
				dos.flush();
			}

			dos.writeInt(0);

			dos.flush();
		} finally {
			if (imgDis != null) {
				imgDis.close();
			}
		}

		Log.i(TAG, "readFileSendData(): send bytes=" + sendBytes);
	}

	/**
	 * Called from run() after each handled reply. The answer comes back as command 103 in
	 * handGetOfflineMsg.
	 */
	public void getOfflineMessage() {

		try {
			synchronized (dos) { // 不与其他线程的请求交错写入
				dos.writeInt(20);
				// 首先发送用户自己的ID，以便服务器端进行查询
				dos.writeUTF(MenuActivity.getSelf().getUserId());
				dos.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * An IOException is only logged, so the caller cannot tell whether the exit request reached
	 * the server.
	 */
	public void sendExitQuest() {
		try {
			synchronized (dos) { // 不与其他线程的请求交错写入
				dos.writeInt(23);

				dos.writeUTF(MenuActivity.getSelf().getUserId());
				dos.flush();
			}

		} catch (IOException e) {
			Log.e(TAG,
					"NetWorker sendExitQuest() 退出程序异常：" + e.toString());
		}
	}

	/**
	 * Reply layout: a boolean; on success the id, nickname and sex, then a head flag. Flag 1006 is
	 * followed by a long modify time, flag 1007 by nothing. Any other flag value reads nothing
	 * more and leaves the head unset.
	 */
	public void handLogin() {
		Log.i(TAG, "得到登录请求结果");
		try {
			boolean loginSuc = dis.readBoolean();
			// 登录成功获取，登录用户的信息
			if (loginSuc) {
				User user = new User();
				String loginUserId = dis.readUTF();
				user.setUserId(loginUserId);
				user.setNickName(dis.readUTF());
				user.setSex(dis.readUTF());

				int headFlag = dis.readInt();// 读头像信息标志

				// 有头像时，得到头像文件
				if (headFlag == 1006) {
					Log.i(TAG, "1234");
					long headFileModifyTime = dis.readLong();
					// 这里需要到friend表中比较本地是否和服务器是否一致，
					// 如果不一致则需要到服务器获取最新的图片，
					// 如果一致则不需要到服务器获取
					Friend loginFriend = MenuActivity.getDbUtil().queryFriend(loginUserId);

					Log.i(TAG, "5678");
					if (loginFriend != null) {
						user.setHead(loginFriend.getHead());
						Log.i(TAG, "910");
						Log.i(TAG,
								"modifyTime=" + loginFriend.getHeadModifyTime());
						// The local row keeps the modify time as a string. If the server sends
						// 5000 and the row holds 4000, the values differ and the head is requested
						// again with command 24.
						long _headFileModifyTime = Long.parseLong(loginFriend
								.getHeadModifyTime());
						Log.i(TAG, "0000");
						if (headFileModifyTime == _headFileModifyTime) {
							Log.i(TAG, "用户" + loginUserId + "有头像，使用的是本地的头像");

						} else {
							// 需要到服务器获取最新的头像
							dos.writeInt(24);
							dos.writeUTF(loginUserId);
							dos.flush();
							Log.i(TAG, "用户" + loginUserId + "有头像，到服务器获取最新的头像");
						}
					} else {
						// 本地没有查询到该条记录
						user.setHead("");
						Log.i(TAG, "本地数据库中没有" + loginUserId + "这个记录");
						// 应该在本地friend表中插入该数据
						ContentValues cv = new ContentValues();
						cv.put("selfId", loginUserId);
						cv.put("friendId", loginUserId);
						cv.put("nickName", user.getNickName());
						cv.put("sex", user.getSex());
						cv.put("head", "");
						// The row is stored with an empty head but with the server's time, so a
						// later head reply can fill in the path through updateFirendHead.
						cv.put("modifyTime", headFileModifyTime); // 因服务器上有头像，所以该条目下的head修改时间不能为空
						MenuActivity.getDbUtil().insertFriend(cv);
						dos.writeInt(24);
						dos.writeUTF(loginUserId);
						dos.flush();
					}
				} else if (headFlag == 1007) {
					user.setHead("");
					Log.i(TAG, "用户" + loginUserId + "没有头像");
				}
				Log.i(TAG, "1111, userId=" + loginUserId);
				// Self is set before getFriends, because handGetFriends and getOfflineMessage
				// later read the user id through MenuActivity.getSelf().
				MenuActivity.setSelf(user);

				Log.i(TAG, "2222");
				// 登录，获取用户后主动获取用户的好友情况
				getFriends(loginUserId);

				Log.i(TAG, "4444");

				// 1000 is sent only after the friends request has been written. Any exception in
				// this method skips both 1000 and 1001.
				MenuActivity.sendEmptyMessage(1000);

				Log.i(TAG, "5555");
			}// 登录失败
			else {
				MenuActivity.sendEmptyMessage(1001);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "handLogin() exception=" + e.toString());

		}
	}

	private void handRegist() {
		// 得到注册结果
		Log.i(TAG, "handRegist() 开始处理服务器的注册结果");
		boolean registSuccess;
		try {
			registSuccess = dis.readBoolean();

			if (registSuccess) {

				// Unlike the login reply, the new user id arrives as an int and is passed to the
				// UI as an int in the Bundle.
				int userId = dis.readInt();
				long modifyTime = dis.readLong();
				Log.i(TAG, "handRegist() 注册成功, userId=" + userId);

				Message msg = new Message();
				msg.what = 1002;
				Bundle bundle = new Bundle();
				bundle.putInt("userId", userId);
				bundle.putLong("lastModifyTime", modifyTime);
				msg.setData(bundle);
				MenuActivity.sendMessage(msg);
				Log.i(TAG, "handRegist() 注册成功");
			} else {
				MenuActivity.sendEmptyMessage(1003);
				Log.i(TAG, "handRegist() 注册失败");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void handGetHead() {
		try {
			String friendId = dis.readUTF();
			// Here the modify time arrives as a UTF string, not as the long that handLogin reads.
			// It is parsed only to stamp the saved file.
			String headModifyTime = dis.readUTF();
			File headFile = FileUtil.createHeadFile(friendId);
			String headPath = headFile.getAbsolutePath();
			// 读取图片数据，并将头像保存
			receiveDataWriteFile(headPath);
			// Stamping the file with the server's time keeps it consistent with the value stored
			// in the database row and later sent back by getFriends.
			headFile.setLastModified(Long.parseLong(headModifyTime));

			// 更新相关的数据
			MenuActivity.getDbUtil().updateFirendHead(friendId, friendId, headPath, headModifyTime);
			MenuActivity.getSelf().setHead(headPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles command 1008 directly, and also inline when handGetFriends meets a 1008 entry. The
	 * modify time is always read, but file chunks follow only when the flag is 1006.
	 */
	public void handAddFriend() {
		// 读取好友的信息,接着添加到数据库中
		try {
			String friendId = dis.readUTF();
			String friendName = dis.readUTF();
			String sex = dis.readUTF();
			int isExistImg = dis.readInt();
			String modifyTime = dis.readUTF();

			// 将好友信息添加到数据库
			String headPath = "";
			if (isExistImg == 1006) {
				File file = FileUtil.createHeadFile(friendId);
				headPath = file.getAbsolutePath();
				receiveDataWriteFile(headPath);
				file.setLastModified(Long.parseLong(modifyTime));
			}

			ContentValues cv = new ContentValues();
			cv.put("selfId", MenuActivity.getSelf().getUserId());
			cv.put("friendId", friendId);
			cv.put("nickName", friendName);
			cv.put("sex", sex);
			cv.put("head", headPath);
			cv.put("modifyTime", modifyTime);
			MenuActivity.getDbUtil().insertFriend(cv);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void handReceiveText() {

		try {
			Log.i(TAG, "---开始接收文本消息---");
			// The sender's id comes first on the wire, then the receiver's. ChatMessage takes them
			// in the opposite order.
			String friendId = dis.readUTF();
			String userId = dis.readUTF();
			String time = dis.readUTF();
			String txtMsg = dis.readUTF();

			Log.i(TAG, "接收到" + friendId + "发给" + userId + "的文本消息：" + txtMsg);
			// 根据读取的相应的信息，将相应的信息重新封装在chatMessage对象中，再发送到聊天界面

			ChatMessage chatMessage = new ChatMessage(userId, friendId,
					-2, 0, time,
					txtMsg);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatMessage", chatMessage);
			msg.setData(bundle);

			// 根据当前的Activity状态，来决定该数据的去向
			MenuActivity acty = MenuActivity.getCurrentActivity();

			// A message goes straight into the chat view only when a ChatActivity is on screen and
			// the first listener accepts it. Every other case is sent as code 2000.
			if (acty instanceof ChatActivity) {
				if (receive(chatMessage)) {
					Log.i(TAG, "-- 用户和正在和消息的发送者聊天，所以直接将消息发送到聊天界面中--");
					msg.what = 503;
					MenuActivity.sendMessage(msg);
				} else {
					msg.what = 2000;
					Log.i(TAG, "-- 用户和别的好友正在聊天，所以状态栏发出来消息通知--");
					MenuActivity.sendMessage(msg);
				}
			} else {
				msg.what = 2000;
				// Off the chat screen, the sender's id is also stored on MenuActivity.friend
				// before the notification message is sent.
				MenuActivity.friend.setFriendID(friendId);
				Log.i(TAG, "-- 当前Activity不是MainAcitivity--msg.what=" + msg.what);
				MenuActivity.sendMessage(msg);
			}

			Log.i(TAG, "----文本消息接收完毕----");

			Log.i(TAG, "用户" + userId + "接收到好友" + friendId + "发来的文本消息：" + txtMsg);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "handleTxt() exception:" + e.toString());
		}

	}

	private void handReceiveData(int type) {
		// 读取图片或语音，并将其保存在本地
		if (type == 1) {
			Log.i(TAG, "------开始接收图片消息------");
		} else if (type == 2) {
			Log.i(TAG, "------开始接收语音消息------");
		}

		String path = "";
		try {
			String friendId = dis.readUTF();
			String userId = dis.readUTF();
			String time = dis.readUTF();

			// The file is named from the receiving user's id and the type. Its absolute path then
			// travels in ChatMessage where a text message would carry its text.
			File dataFile = FileUtil.createFile(userId, type);
			path = dataFile.getAbsolutePath();

			Log.i(TAG, "handReceiveData() filePath=" + path);
			receiveDataWriteFile(path); // 读取数据，并将其保存

			ChatMessage chatMessage = new ChatMessage(userId, friendId,
					-2, type, time, path);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatMessage", chatMessage);
			msg.setData(bundle);

			MenuActivity acty = MenuActivity.getCurrentActivity();

			if (acty instanceof ChatActivity) {
				if (receive(chatMessage)) {
					Log.i(TAG, "-- 用户和正在和消息的发送者聊天，所以直接将消息发送到聊天界面中--");
					msg.what = 503;
					MenuActivity.sendMessage(msg);
				} else {
					msg.what = 2000;
					Log.i(TAG, "-- 用户和别的好友正在聊天，所以状态栏发出来消息通知--");
					MenuActivity.sendMessage(msg);
				}
			} else {
				msg.what = 2000;
				MenuActivity.friend.setFriendID(friendId);
				Log.i(TAG, "-- 当前界面不是聊天界面，在状态栏发出来消息通知--");
				MenuActivity.sendMessage(msg);
			}

			if (type == 1) {
				Log.i(TAG, "------图片消息接收完毕------");
			} else if (type == 2) {
				Log.i(TAG, "------语音消息接收完毕------");
			}

		} catch (Exception e) {
			Log.e(TAG, "handReceiveData exception:" + e.toString());
			e.printStackTrace();
		}

	}

	// 按块接收文件：每块先读长度再读数据，长度为0时结束
	private void receiveDataWriteFile(String filePath)
			throws FileNotFoundException, IOException {
		DataOutputStream imgdos = new DataOutputStream(new FileOutputStream(
				filePath));
		int bufferSize = 2048;
		int recBytes = 0;
		byte[] inputBuf = new byte[bufferSize];
		int len;
		try {
			// Mirrors readFileSendData. A chunk length above 2048 would make readFully throw
			// IndexOutOfBoundsException, but the sender never uses more than 1024. readFully
			// blocks until the whole chunk has arrived.
			while ((len = dis.readInt()) != 0) {
				dis.readFully(inputBuf, 0, len);

				recBytes += len;
				imgdos.write(inputBuf, 0, len);

				imgdos.flush();
			}
		} finally {
			if (imgdos != null) {
				try {
					imgdos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Log.i(TAG, "receiveDataWriteFile(): receive bytes=" + recBytes);
	}
	
	/**
	 * friendNum comes from the server. Entry i is matched to the i-th row of the local query, so
	 * that query must return as many rows, in the order getFriends sent them.
	 */
	public void handGetFriends() {
		try {
			int friendNum = dis.readInt();

			Log.i(TAG, "获得获取好友的结果，共有好友" + friendNum + "位");

			String userId = MenuActivity.getSelf().getUserId();
			// 结果与getFriends()发出的好友顺序相同
			ArrayList<Friend> friends = MenuActivity.getDbUtil().queryFriends(userId);
			int cmd;
			for (int i = 0; i < friendNum; i++) {
				cmd = dis.readInt();
				// 600 means a newer head follows, as a time string plus chunks. 601 carries
				// nothing more. 1008 carries a full add-friend record, which handAddFriend reads
				// in place.
				if (cmd == 600) {
					String friendId = friends.get(i).getFriendID();
					String modifyTime = dis.readUTF();
					// 读图片数据并保存，并更新数据库中该好友的头像信息
					File headFile = FileUtil.createHeadFile(friendId);
					receiveDataWriteFile(headFile.getAbsolutePath());
					headFile.setLastModified(Long.parseLong(modifyTime));

					MenuActivity.getDbUtil().updateFirendHead(userId, friendId,
							headFile.getAbsolutePath(), modifyTime);

				} else if (cmd == 601) {

				} else if (cmd == 1008) {
					handAddFriend();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void handSearchUser() {

		// 读取其所查找的信息
		try {
			// 1004 means a user was found. Any other value sends 1005 to the UI, and no further
			// bytes are read.
			int flag = dis.readInt();
			Friend friend = new Friend();

			if (flag == 1004) {
				String userId = dis.readUTF();
				String nickName = dis.readUTF();
				String sex = dis.readUTF();
				friend.setFriendID(userId);
				friend.setFriendName(nickName);
				friend.setSex(sex);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("userId", userId);
				bundle.putString("nickName", nickName);
				bundle.putString("sex", sex);

				// A second flag is always read after the user fields. Only 1006 is followed by the
				// head, sent as one int length and one byte array rather than in chunks.
				flag = dis.readInt();
				// 好友存在头像
				if (flag == 1006) {

					// 读头像信息（文件持久化）
					int len = dis.readInt();
					byte[] headInfo = new byte[len];
					dis.readFully(headInfo);

					bundle.putByteArray("head", headInfo);

					// This overload of createFile takes the searcher's id and the found user's id,
					// unlike the (userId, type) form used for chat files.
					File file = FileUtil.createFile(MenuActivity.getSelf().getUserId(), userId);
					FileOutputStream out = new FileOutputStream(file);
					out.write(headInfo, 0, len);
					out.flush();
					out.close();

					bundle.putString("headImgPath", file.getAbsolutePath());
					friend.setHead(file.getAbsolutePath());
				} else {
					friend.setHead("");
					bundle.putByteArray("head", null);
				}

				// 设置好友，并将好友的相关信息发送到显示界面
				MenuActivity.setFriend(friend);

				msg.setData(bundle);
				msg.what = 1004;
				MenuActivity.sendMessage(msg);

			}// 查找失败
			else {
				MenuActivity.sendEmptyMessage(1005);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public void handGetOfflineMsg() {// 处理服务器端发送来的多条(或无)离线消息

		try {
			Log.i(TAG, "---------开始接收离线消息-----------");
			// The count may be 0, in which case nothing else is read. Each record is friendId,
			// userId, a type int and time, followed by a payload that depends on the type.
			int len = dis.readInt();
			Log.i(TAG, "共有" + len + "条离线消息");

			String friendId, userId, time, txtMsg;
			int type;
			for (int i = 0; i < len; i++) {
				friendId = dis.readUTF();
				userId = dis.readUTF();
				type = dis.readInt();
				time = dis.readUTF();
				txtMsg = "";

				// Type 0 carries UTF text. Type 3 carries no payload, so the message is still
				// passed on with empty text. Any other type carries one length-prefixed blob that
				// is saved to a file.
				if (type == 0) {
					txtMsg = dis.readUTF();
				} else if (type == 3) {
					// 服务器端该文件已经过期
					synchronized (dos) { // 不与其他线程的请求交错写入
						// This write happens on the receiving thread, so it takes the same lock as
						// the sending methods before writing command 25.
						dos.writeInt(25);
						dos.writeUTF(userId);
						dos.flush();
					}
				} else {
					int fileLen = dis.readInt();
					byte[] headInfo = new byte[fileLen];
					dis.readFully(headInfo);
					File file = FileUtil.createFile(userId, type);
					FileOutputStream out = new FileOutputStream(file);
					out.write(headInfo, 0, fileLen);
					out.flush();
					out.close();
					txtMsg = file.getAbsolutePath();
				}

				ChatMessage chatMsg = new ChatMessage(userId, friendId,
						-2, type, time, txtMsg);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putSerializable("chatMessage", chatMsg);
				msg.setData(bundle);

				MenuActivity acty = MenuActivity.getCurrentActivity();

				if (acty instanceof ChatActivity) {
					if (receive(chatMsg)) {
						Log.i(TAG, "-- 用户和正在和消息的发送者聊天，所以直接将消息发送到聊天界面中--");
						msg.what = 503;
						MenuActivity.sendMessage(msg);
					} else {
						msg.what = 2000;
						Log.i(TAG, "-- 用户和别的好友正在聊天，所以状态栏发出来消息通知--");
						MenuActivity.sendMessage(msg);
					}
				} else {
					msg.what = 2000;
					MenuActivity.friend.setFriendID(friendId);
					Log.i(TAG, "-- 当前界面不是聊天界面，在状态栏发出来消息通知--");
					MenuActivity.sendMessage(msg);
				}

				Log.i(TAG, "接收到" + i + "条离线消息，已发往程序界面");
			}
			Log.i(TAG, "");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Setting false ends run() only after the current pass, and since receiveMsg blocks, only
	 * after the next reply or a read failure.
	 */
	public void setOnWork(boolean onWork) {
		this.onWork = onWork;
	}

	/**
	 * Writes raw bytes with no command code and no flush, so they may stay in the
	 * BufferedOutputStream until a later request flushes it. true only means no IOException was
	 * raised.
	 */
	public boolean writeBuf(byte[] buf) {
		boolean success = true;
		int len = buf.length;
		try {
			dos.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

}
