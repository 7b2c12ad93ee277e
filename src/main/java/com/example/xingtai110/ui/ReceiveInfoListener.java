package com.example.xingtai110.ui;

import com.example.xingtai110.info.ChatMessage;

/**
 * 监听器接口
 *
 */
public interface ReceiveInfoListener {

	/**
	 * 作为当前实体是否应该接收的返回语句
	 * @param info
	 * @return true当前实例应该收到并做相应的接收处理，否则不是
	 */
	public boolean receive(ChatMessage info);

}
