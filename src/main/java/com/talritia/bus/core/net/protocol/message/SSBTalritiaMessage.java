/*
 * Keeps a decoded message's custom header and body as raw byte arrays and writes those same arrays
 * back on encode, so the message passes through without its layout being parsed.
 */
package com.talritia.bus.core.net.protocol.message;

import com.talritia.bus.net.protocol.message.TalritiaBuffer;

/**
 * SSB消息
 * 
 *
 */
public class SSBTalritiaMessage extends AbstractTalritiaMessage {
	
	private byte[] head;
	private byte[] data;
	
	@Override
	protected void decodeCustomHead(TalritiaBuffer buffer) {
		head = buffer.array();
	}

	@Override
	protected void encodeCustomHead(TalritiaBuffer buffer) {
		buffer.put(head);
	}

	@Override
	protected void decode0(TalritiaBuffer buffer) {
		this.data = buffer.array();
	}

	@Override
	protected void encode0(TalritiaBuffer buffer) {
		buffer.put(data);
	}
}
