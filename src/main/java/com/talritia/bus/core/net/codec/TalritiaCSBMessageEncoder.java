/*
 * Encodes each outbound TalritiaMessage with its own encode method and writes the result as a
 * single wrapped buffer; any other object raises UnknownMessageException naming its class.
 */
package com.talritia.bus.core.net.codec;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalritiaCSBMessageEncoder extends ProtocolEncoderAdapter {

	private static final Logger log = LoggerFactory
			.getLogger(TalritiaCSBMessageEncoder.class);

	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		if (message instanceof TalritiaMessage) {
			TalritiaMessage msgObject = (TalritiaMessage) message;
			byte[] data = msgObject.encode();
			// IoBuffer.wrap shares the array returned by encode instead of copying it.
			out.write(IoBuffer.wrap(data));
		} else {
			throw new UnknownMessageException(message.getClass().getName()
					+ " unknown message class");
		}
	}
}
