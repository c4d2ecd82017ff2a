/*
 * Receives a MessageCodes value and a message; both servers pass null as the message.
 */
package com.talronia.tunnel;

/**
 * 用于获取错误消息的接口
 */
public interface StatusCallback {
	
	public void report(int code, String msg);

}
