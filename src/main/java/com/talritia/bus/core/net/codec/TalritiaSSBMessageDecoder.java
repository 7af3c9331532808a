/*
 * Frames incoming bytes into length-prefixed packages like the sibling decoders, but reads the
 * length as an unsigned 32-bit value into a long and caps packages at 1000 * 1024 = 1,024,000
 * bytes. Codes the service factory rejects are kept as SSBTalritiaMessage with body decoding
 * turned off and still passed on. A protobuf message left without its payload after decode is
 * logged as a CRC error and dropped. Oversized packages are discarded across calls through a Long
 * skip counter in the session.
 */
package com.talritia.bus.core.net.codec;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.core.net.protocol.message.SSBTalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.TalritiaProtoBufMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalritiaSSBMessageDecoder extends CumulativeProtocolDecoder {
	private static final Logger log = LoggerFactory
			.getLogger(TalritiaSSBMessageDecoder.class);
	private static final int PACKAGE_MIN_SIZE = 7;
	private static final String SKIP_BYTES = TalritiaSSBMessageDecoder.class.getName() + ".skip";

	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		// The rest of an oversized package is dropped as it arrives, never buffered.
		long skip = (Long) session.getAttribute(SKIP_BYTES, 0L);
		if (skip > 0) {
			// The minimum is at most remaining(), an int, so the narrowing cast cannot overflow.
			int n = (int) Math.min(skip, in.remaining());
			session.setAttribute(SKIP_BYTES, skip - n);
			in.position(in.position() + n);
			return true;
		}
		// 支持 不等长包
		if (in.remaining() < PACKAGE_MIN_SIZE)
			return false;

		long l = in.getUnsignedInt(in.position() + AbstractTalritiaMessage.BODY_LENGTH_START_POSITION);

		// Because the field is read unsigned, only a zero length reaches here; e.g. bytes FF FF FF
		// FF read as 4,294,967,295 and are skipped as oversized rather than seen as -1.
		if (l <= 0) {
			log.warn("recv package length error " + l
					+ ", buffered data is dropped");
			in.position(in.limit());
			return true;
		}

		if (in.remaining() < l && l <= 1000 * 1024) {
			return false;
		}

		if (l > 1000 * 1024 || l <= 0) {
			log.warn("recv package length error " + l
					+ ", this package is dropped");
			session.setAttribute(SKIP_BYTES, l);
			return doDecode(session, in, out);

		}
		// Past the checks l lies in 1..1,024,000, so it fits an int.
		final int length = (int) l;
		TalritiaMessage msgObject = null;
		int pos = in.position();
		short msgCode = in.getShort(pos + AbstractTalritiaMessage.MSG_CODE_START_POSITION);

		try {
			msgObject = ((TalritiaHandler) session.getHandler())
					.getTalritiaContext().getTalritiaServiceFactory()
					.getTalritiaMessage(msgCode);
			byte[] data = new byte[length];
			in.get(data);

			msgObject.decode(data); // 读取消息内容

			if (msgObject instanceof TalritiaProtoBufMessage) {
				TalritiaProtoBufMessage pbMsg = (TalritiaProtoBufMessage) msgObject;
				// Decode has already consumed the package, so returning true drops it without
				// reaching the handler.
				if (pbMsg.getProtoBufMsg() == null) {
					log.error(String
							.format("RECV %1$s - %2$s%3$s CRC Error",
									msgObject.getClass().getSimpleName(),
									msgObject.getTypeString(),
									" from " + ((TalritiaClientMessage) msgObject)
											.getTalritiaId()));
					return true;
				}
			}
			log.debug(String.format(
					"RECV %1$s - %2$s%3$s",
					msgObject.getClass().getSimpleName(),
					msgObject.getTypeString(),
					(msgObject instanceof TalritiaClientMessage) ? (" from " + ((TalritiaClientMessage) msgObject)
							.getTalritiaId())
							: (" from 0x" + Integer.toHexString(msgObject
									.getSrcId()))));

			log.debug(String.format("MSG FROM[%1$x] TO[%2$x]",
					msgObject.getSrcId(), msgObject.getDstId()));
			out.write(msgObject);

		} catch (UnknownMessageException e) {
			msgObject = new SSBTalritiaMessage();
			// The flag is set before decode so that it applies to this decode call.
			msgObject.setDecodeBody(false);
			byte[] data = new byte[length];
			in.get(data);
			
			msgObject.decode(data); // 读取消息内容
			

			log.debug(String.format("MSG FROM[%1$x] TO[%2$x]",
					msgObject.getSrcId(), msgObject.getDstId()));
			out.write(msgObject);
		}
		return true;
	}
	/**
	 * Renders each byte as two lowercase hex digits, e.g. {-1, 10} gives "ff0a": negatives are
	 * lifted into 0–255 by adding 256, and values under 16 get a leading zero; an empty array
	 * gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
       //把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(digital));
        }
        return hex.toString();
	}

}
