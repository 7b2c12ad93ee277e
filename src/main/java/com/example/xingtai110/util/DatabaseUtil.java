/*
 * Wraps one SQLite database with two tables: message stores chat messages per self and friend
 * pair, and friend stores friend records per owning user. Inserts take ContentValues built by the
 * caller. Queries return rows in insertion order (rowid), build ChatMessage or Friend objects from
 * them and close the cursor in every case. The message table names its id columns self_Id and
 * friend_Id while friend uses selfId and friendId, so each query must use its own table's names.
 */
package com.example.xingtai110.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.xingtai110.info.ChatMessage;
import com.example.xingtai110.info.Friend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @ClassName: DatabaseUtil
 * @Description: 本地数据库，保存聊天消息(message表)和好友信息(friend表)
 */
public class DatabaseUtil {

	private static final String DB_NAME = "xingtai110.db";
	/**
	 * Raising this runs onUpgrade, which drops both tables and recreates them empty, discarding
	 * stored messages and friends.
	 */
	private static final int DB_VERSION = 1;

	private DBHelper helper;

	public DatabaseUtil(Context context) {
		helper = new DBHelper(context);
	}

	public void insertMessage(ContentValues values) {
		helper.getWritableDatabase().insert("message", null, values);
	}

	/**
	 * 查询两人之间的聊天记录，按保存顺序排列，没有记录时返回null
	 */
	public ArrayList<ChatMessage> queryMessages(String selfId, String friendId) {
		// 表中的id带有单引号
		Cursor cursor = helper.getReadableDatabase().query("message",
				new String[] { "direction", "type", "time", "content" },
				"self_Id=? and friend_Id=?",
				new String[] { "'" + selfId + "'", "'" + friendId + "'" },
				null, null, "rowid");
		// Rows arrive in rowid order; direction and type are read as ints, and the stored time
		// passes through formatTime before it becomes the message time.
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		try {
			while (cursor.moveToNext()) {
				messages.add(new ChatMessage(selfId, friendId, cursor.getInt(0),
						cursor.getInt(1), formatTime(cursor.getString(2)),
						cursor.getString(3)));
			}
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			cursor.close();
		}
		return messages.isEmpty() ? null : messages;
	}

	// 秒数转换为聊天界面显示的yyMMddHHmmss，不是数字时原样返回
	private String formatTime(String time) {
		try {
			long seconds = Long.parseLong(time);
			// The stored value counts seconds, and multiplying by 1000 gives the milliseconds Date
			// expects; for example 60 becomes 700101000100 in UTC.
			return new SimpleDateFormat("yyMMddHHmmss").format(new Date(seconds * 1000));
		} catch (NumberFormatException e) {
			// Anything Long.parseLong rejects, null included, is returned as it is.
			return time;
		}
	}

	public void insertFriend(ContentValues values) {
		helper.getWritableDatabase().insert("friend", null, values);
	}

	public void updateFirendHead(String selfId, String friendId, String head,
			String modifyTime) {
		ContentValues values = new ContentValues();
		values.put("head", head);
		values.put("modifyTime", modifyTime);
		// Matches on the friend table's selfId and friendId columns; when no row matches, nothing
		// changes and no row is added.
		helper.getWritableDatabase().update("friend", values,
				"selfId=? and friendId=?", new String[] { selfId, friendId });
	}

	public ArrayList<Friend> queryFriends(String selfId) {
		return selectFriends("selfId=?", new String[] { selfId });
	}

	/**
	 * 用户自己的头像记录(selfId和friendId都是该id)，没有时返回null
	 */
	public Friend queryFriend(String selfId) {
		// The user's own head is stored as a friend row whose friendId equals selfId, so this asks
		// for that pair and takes the first match.
		ArrayList<Friend> friends = selectFriends("selfId=? and friendId=?",
				new String[] { selfId, selfId });
		return friends.isEmpty() ? null : friends.get(0);
	}

	/**
	 * Shared reader for both friend queries; the columns are fetched in the order the setters
	 * below read them, indexes 0 to 4.
	 */
	private ArrayList<Friend> selectFriends(String selection, String[] args) {
		Cursor cursor = helper.getReadableDatabase().query("friend",
				new String[] { "friendId", "nickName", "sex", "head", "modifyTime" },
				selection, args, null, null, "rowid");
		ArrayList<Friend> friends = new ArrayList<Friend>();
		try {
			while (cursor.moveToNext()) {
				Friend friend = new Friend();
				friend.setFriendID(cursor.getString(0));
				friend.setFriendName(cursor.getString(1));
				friend.setSex(cursor.getString(2));
				friend.setHead(cursor.getString(3));
				friend.setHeadModifyTime(cursor.getString(4));
				friends.add(friend);
			}
		} finally {
			cursor.close();
		}
		return friends;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is text or integer with no key or constraint, so duplicate rows are
			// accepted.
			db.execSQL("create table message(self_Id text, friend_Id text, direction integer, type integer, time text, content text)");
			db.execSQL("create table friend(selfId text, friendId text, nickName text, sex text, head text, modifyTime text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists message");
			db.execSQL("drop table if exists friend");
			onCreate(db);
		}
	}
}
