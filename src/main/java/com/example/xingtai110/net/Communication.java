/*
 * Lazily creates one shared connection object whose constructor starts a NetWorker thread, and
 * forwards each send, listener and offline-message call to that worker. stopWork sends an exit
 * request only while the worker is running and a user id is set, then stops the worker.
 * setInstanceNull clears the shared reference, so the next newInstance builds and starts a fresh
 * worker.
 */
package com.example.xingtai110.net;

import com.example.xingtai110.ui.ReceiveInfoListener;
import com.example.xingtai110.widget.MenuActivity;

/**
 * @ClassName: Communication
 * @Description: 与聊天服务器的连接，全局只有一个实例
 */
public class Communication {

	private static Communication instance;

	public NetWorker netWorker;

	private Communication() {
		netWorker = new NetWorker();
		netWorker.start();
	}

	// 没有实例时创建并启动网络线程
	public static synchronized Communication newInstance() {
		// Synchronized on the class, so concurrent first calls create and start only one worker.
		if (instance == null) {
			instance = new Communication();
		}
		return instance;
	}

	public void addReceiveInfoListener(ReceiveInfoListener listener) {
		netWorker.addReceiveInfoListener(listener);
	}

	public boolean sendText(String selfId, String friendId, String time,
			String txtMsg) {
		return netWorker.sendText(selfId, friendId, time, txtMsg);
	}

	public boolean sendAudio(String selfId, String friendId, String time,
			String path) {
		return netWorker.sendAudio(selfId, friendId, time, path);
	}

	public boolean sendImg(String selfId, String friendId, String time,
			String imgPath) {
		return netWorker.sendImg(selfId, friendId, time, imgPath);
	}

	public void getOfflineMessage() {
		netWorker.getOfflineMessage();
	}

	// 通知服务器退出(有用户时)，并结束网络线程
	public void stopWork() {
		if (netWorker.state == netWorker.running && MenuActivity.getSelf().getUserId() != null) {
			netWorker.sendExitQuest();
		}
		netWorker.setOnWork(false);
	}

	public static void setInstanceNull() {
		instance = null;
	}
}
