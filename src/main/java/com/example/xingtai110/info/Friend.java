/*
 * Mutable holder for one row of the friend table, filled one field at a time by
 * DatabaseUtil.selectFriends.
 */
package com.example.xingtai110.info;

/**
 * @ClassName: Friend
 * @Description: 好友信息，对应本地friend表的一行
 */
public class Friend {

	private String friendID;
	private String friendName;
	private String sex;
	private String head;	// 头像文件路径
	/**
	 * Kept as a String to match the text modifyTime column it is read from.
	 */
	private String headModifyTime;	// 头像文件的修改时间（毫秒）

	public String getFriendID() {
		return friendID;
	}

	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getHeadModifyTime() {
		return headModifyTime;
	}

	public void setHeadModifyTime(String headModifyTime) {
		this.headModifyTime = headModifyTime;
	}
}
