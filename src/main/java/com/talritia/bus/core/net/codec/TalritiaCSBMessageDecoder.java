/*
 * Cuts the bytes MINA accumulates per session into length-framed packages and turns each into a
 * message object for the decoder output. Each call peeks at the length field and message code at
 * fixed offsets without moving the position, returns false while a package is incomplete, then
 * copies exactly length bytes for the message's own decode. Codes the service factory rejects are
 * still decoded as SSBTalritiaMessage and passed on.
 */
package com.talritia.bus.core.net.codec;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.core.net.protocol.message.SSBTalritiaMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalritiaCSBMessageDecoder extends CumulativeProtocolDecoder {
	private static final Logger log = LoggerFactory.getLogger(TalritiaCSBMessageDecoder.class);
	
	private static int PACKAGE_MIN_SIZE = 24;
	private static final String SKIP_BYTES = TalritiaCSBMessageDecoder.class.getName() + ".skip";
	
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		// The rest of an oversized package is dropped as it arrives, never buffered.
		int skip = (Integer) session.getAttribute(SKIP_BYTES, 0);
		if (skip > 0) {
			// E.g. skip 5000 with 1200 bytes buffered consumes all 1200 and leaves 3800 for the
			// next arrival.
			int n = Math.min(skip, in.remaining());
			session.setAttribute(SKIP_BYTES, skip - n);
			in.position(in.position() + n);
			return true;
		}
		//  	读取消息长度
		if (in.remaining() < PACKAGE_MIN_SIZE)
			return false;
		
		int length = in.getInt(in.position() + AbstractTalritiaMessage.BODY_LENGTH_START_POSITION);

		if (length <= 0) {
			log.warn("recv package length error " + length
					+ ", buffered data is dropped");
			// A non-positive length cannot frame anything, so all buffered bytes are dropped, and
			// returning true with none remaining ends this round.
			in.position(in.limit());
			return true;
		}

    	if (in.remaining() < length && length <= 2000 * 1024){
    		return false;
    	}
    	
		if (length > 2000 * 1024) {
			log.warn("recv package length beyond " + 2000 * 1024
					+ ", this package is dropped");
			// Marks the whole package for skipping and recurses so the buffered part of it is
			// consumed at once.
			session.setAttribute(SKIP_BYTES, length);
			return doDecode(session, in, out);
		}
		// 读取消息类型
		TalritiaMessage msgObject = null;
		int pos = in.position();
		short msgCode = in.getShort(pos + AbstractTalritiaMessage.MSG_CODE_START_POSITION);

		try {
			msgObject = ((TalritiaHandler) session.getHandler()).getTalritiaContext().getTalritiaServiceFactory().getTalritiaMessage(msgCode);
			byte[] data = new byte[length];
			in.get(data);

			msgObject.decode(data); // 读取消息内容
			log.debug(String.format("MSG FROM[%1$x] TO[%2$x]", msgObject.getSrcId(), msgObject.getDstId()));
			out.write(msgObject);

		} catch (UnknownMessageException e) {
			// The factory threw before in.get ran, so the package is still unread here and is
			// consumed now.
			msgObject = new SSBTalritiaMessage();
			byte[] data = new byte[length];
			in.get(data);
			msgObject.decode(data); // 读取消息内容
			log.debug(String.format("MSG FROM[%1$x] TO[%2$x]", msgObject.getSrcId(), msgObject.getDstId()));
			out.write(msgObject);
		}
		return true;
	}
}
