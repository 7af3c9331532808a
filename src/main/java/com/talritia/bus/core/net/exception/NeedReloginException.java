/*
 * A ProtocolException subtype that AbstractTalritiaBean checks before the general
 * ProtocolException case. It answers the sender with a NotifyNeedRelogin instead of a
 * ClientProtocolError.
 */
package com.talritia.bus.core.net.exception;

import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;

@SuppressWarnings("serial")
public class NeedReloginException extends ProtocolException {

	/**
	 * @param message
	 * @param errorMsg
	 */
	public NeedReloginException(AbstractTalritiaMessage message, String errorMsg) {
		this(message.getMainType(), message.getSubType(), errorMsg);
	}

	/**
	 * @param mainType
	 * @param subType
	 * @param errorMsg
	 */
	public NeedReloginException(byte mainType, byte subType, String errorMsg) {
		super(mainType, subType, errorMsg);
	}

}
