/*
 * Holds one chat message between self and friend; every field is fixed at construction except
 * time, which setTime can replace.
 */
package com.example.xingtai110.info;

import java.io.Serializable;

/**
 * @ClassName: ChatMessage
 * @Description: 一条聊天消息
 */
public class ChatMessage implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -3260451316744126475L;

	private String self;
	private String friend;
	private int direction;	// -1发送，-2接收
	private int type;	// 0文本，1图片，2语音
	private String time;
	private String content;	// 文本内容或文件路径

	public ChatMessage(String self, String friend, int direction, int type,
			String time, String content) {
		this.self = self;
		this.friend = friend;
		this.direction = direction;
		this.type = type;
		this.time = time;
		this.content = content;
	}

	public String getSelf() {
		return self;
	}

	public String getFriend() {
		return friend;
	}

	public int getDirection() {
		return direction;
	}

	public int getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}
}
