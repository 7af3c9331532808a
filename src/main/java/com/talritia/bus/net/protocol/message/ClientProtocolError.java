/*
 * Error message for clients. Both constructors flag it as an error and give it the code
 * (MAIN_ERROR, ERROR_ERROR). It carries its own main and sub error type plus a text, separate from
 * that code.
 */
package com.talritia.bus.net.protocol.message;

import com.talritia.bus.net.protocol.Protocol;

/**
 * 客户端接受错误消息
 */
public class ClientProtocolError extends TalritiaClientMessage{
	private byte errorMainType;
	private byte errorSubType;
	private String message;
	
	/**
	 * Leaves both error types at 0 and the text null until they are set.
	 */
	public  ClientProtocolError(){
		setErrorMsg(true);
		setMsgCode(Protocol.MAIN_ERROR, Protocol.ERROR_ERROR);
	}
	
	public  ClientProtocolError(byte errorMainType,byte errorSubType,String message){
		setErrorMsg(true);
		setMsgCode(Protocol.MAIN_ERROR, Protocol.ERROR_ERROR);
		this.errorMainType = errorMainType;
		this.errorSubType = errorSubType;
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public byte getErrorMainType() {
		return errorMainType;
	}
	public void setErrorMainType(byte errorMainType) {
		this.errorMainType = errorMainType;
	}
	public byte getErrorSubType() {
		return errorSubType;
	}
	public void setErrorSubType(byte errorSubType) {
		this.errorSubType = errorSubType;
	}
	
	
	
}
