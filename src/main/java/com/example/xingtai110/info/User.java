/*
 * Plain mutable holder for the signed-in user's id, password, nickname, sex and head image path.
 */
package com.example.xingtai110.info;

/**
 * @ClassName: User
 * @Description: 当前登录的用户
 */
public class User {

	/**
	 * Communication.stopWork treats a null userId as no signed-in user and then skips the exit
	 * request.
	 */
	private String userId;
	private String pwd;
	private String nickName;
	private String sex;
	private String head;	// 头像文件路径，没有头像时为""

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSex() {
		return sex;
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
}
