/*
 * Tests the chat client's worker directly. One test drops the server connection and expects the
 * worker to come back on a new socket. The other feeds a friend list answer from a byte stream
 * into handGetFriends and checks the rows in the friends database. That answer is written with
 * DataOutputStream, so its layout matches what the worker reads from dis.
 */
package com.example.xingtai110.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.example.xingtai110.AppTest;
import com.example.xingtai110.info.Friend;
import com.example.xingtai110.util.DatabaseUtil;
import com.example.xingtai110.widget.MenuActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetWorkerTest extends AppTest {

	@Test
	public void reconnectsWhenTheServerClosesTheConnection() throws Exception {
		MenuActivity.getSelf().setUserId("u" + System.nanoTime());
		NetWorker worker = Communication.newInstance().netWorker;
		waitFor(() -> worker.state == 2);
		// Keeping the first socket lets the wait tell a reconnect apart from the old connection
		// still being up.
		Socket first = worker.socket;
		// a command that the chat server doesn't know: it closes the connection
		worker.dos.writeInt(99);
		worker.dos.flush();
		waitFor(() -> worker.socket != first && worker.state == 2);
	}

	@Test
	public void friendListKeepsAFriendsNewHeadUnderThatFriend() throws Exception {
		String self = "u" + System.nanoTime();
		MenuActivity.getSelf().setUserId(self);
		// Both friends are seeded with an empty head and modify time "1", so the answer's effect
		// on each row shows afterwards.
		MenuActivity.setDbUtil(new DatabaseUtil(RuntimeEnvironment.getApplication()));
		for (String id : new String[] {self, "sys"}) {
			ContentValues cv = new ContentValues();
			cv.put("selfId", self);
			cv.put("friendId", id);
			cv.put("head", "");
			cv.put("modifyTime", "1");
			MenuActivity.getDbUtil().insertFriend(cv);
		}
		// two friends: self unchanged (601), "sys" with a new head (600)
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// In write order: the count 2, 601 for self, 600 for sys followed by the time "2000", a
		// head length of 3 and its bytes, then a final int 0.
		DataOutputStream out = new DataOutputStream(answer);
		out.writeInt(2);
		out.writeInt(601);
		out.writeInt(600);
		out.writeUTF("2000");
		out.writeInt(3);
		out.write(new byte[] {1, 2, 3});
		out.writeInt(0);
		// A fresh worker with dis replaced reads the prepared bytes without any socket.
		NetWorker worker = new NetWorker();
		worker.dis = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
		worker.handGetFriends();
		ArrayList<Friend> friends = MenuActivity.getDbUtil().queryFriends(self);
		// Index 0 is self, whose head stays empty; sys gets a file path ending in /sys.jpg and the
		// new time "2000".
		assertEquals("", friends.get(0).getHead());
		assertTrue(friends.get(1).getHead().endsWith("/sys.jpg"));
		assertEquals("2000", friends.get(1).getHeadModifyTime());
	}
}
