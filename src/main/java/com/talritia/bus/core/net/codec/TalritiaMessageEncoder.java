/*
 * Encodes each outbound TalritiaMessage with its own encode method and writes the bytes as one
 * wrapped buffer, then logs the message type, the client id for a TalritiaClientMessage, and the
 * source and destination ids. Any other object raises UnknownMessageException.
 */
package com.talritia.bus.core.net.codec;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalritiaMessageEncoder extends ProtocolEncoderAdapter {

	private static final Logger log = LoggerFactory
			.getLogger(TalritiaMessageEncoder.class);

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		if (message instanceof TalritiaMessage) {
			TalritiaMessage msgObject = (TalritiaMessage) message;
			byte[] data = msgObject.encode();
			out.write(IoBuffer.wrap(data));
			// Logging follows the write, so these lines appear only once encode has returned
			// without throwing.
			log.debug(String.format("SEND %1$s%2$s", msgObject.getTypeString(),
					(msgObject instanceof TalritiaClientMessage) ? (" to " + ((TalritiaClientMessage) msgObject).getTalritiaId())
							: ""));
			log.debug(String.format("MSG FROM[%1$x] TO[%2$x]", msgObject.getSrcId(), msgObject.getDstId()));
		} else {
			throw new UnknownMessageException(message.getClass().getName()
					+ " unknown message class");
		}
	}
}
