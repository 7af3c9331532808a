package com.talritia.bus.core.net.exception;

import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;

/**
 * Carries the main and sub type of the failing message, so that a ClientProtocolError naming them
 * can be sent back.
 */
@SuppressWarnings("serial")
public class ProtocolException extends Exception {

	private byte mainType;
	private byte subType;

	/**
	 * @param message
	 * @param errorMsg
	 */
	public ProtocolException(AbstractTalritiaMessage message, String errorMsg) {
		this(message.getMainType(), message.getSubType(), errorMsg);
	}

	/**
	 * @param mainType
	 * @param subType
	 * @param errorMsg
	 */
	public ProtocolException(byte mainType, byte subType, String errorMsg) {
		super(errorMsg);
		this.mainType = mainType;
		this.subType = subType;
	}

	/**
	 * @return the mainType
	 */
	public byte getMainType() {
		return mainType;
	}

	/**
	 * @return the subType
	 */
	public byte getSubType() {
		return subType;
	}

}
