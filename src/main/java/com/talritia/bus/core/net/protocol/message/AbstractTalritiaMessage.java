/*
 * Converts a message to its wire form and back. encode writes a 2-byte code (main type high, sub
 * type low), a 4-byte total length, a 1-byte header length, a protobuf Header carrying routing and
 * session fields plus the subclass's custom-header bytes, and then the subclass body. decode reads
 * those parts in the same order, checks the lengths against the array, fills the fields, then
 * passes the custom header to decodeCustomHead and the body to decode0. Subclasses supply those
 * four hooks; decodeBody and encodeBody are a reflective default that maps each declared field, by
 * its simple type name, to a buffer read or write.
 */
package com.talritia.bus.core.net.protocol.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.talritia.bus.core.net.protocol.message.protobuf.Header;
import com.talritia.bus.net.protocol.message.TalritiaBuffer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTalritiaMessage implements TalritiaMessage, Serializable {
	private static final Logger log = LoggerFactory.getLogger(AbstractTalritiaMessage.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Byte offsets into an encoded frame: the message code starts at 0 and the 4-byte length that
	 * follows it starts at 2, matching the order encode writes them.
	 */
	public static final int MSG_CODE_START_POSITION = 0;
	public static final int BODY_LENGTH_START_POSITION = 2;
	
	/**消息头 主协议+子协议(2字节) + 包总长(4字节) + 协议头长度(1字节)  */
	private static final int HEAD_BYTE_LEN = 7;
	

	/** 源服务器ID */
	private int srcId;
	/** 目的服务器ID */
	private int dstId;
	
	
	/** 主消息类型 */
	private byte mainType;
	/** 次消息类型 */
	private byte subType;
	/** 消息序列号  */
	private int serial;
	/** 错误标识*/
	private boolean errorMsg = false; 
	/**消息体是否压缩*/
	private boolean isCompressed = true; 
	
	//============================================
	/**类型标识 */
	protected byte typeFlag = 1;
	/** 玩家id */
	protected long talritiaId;
	/** 会话标识 */	
	protected int sessionId;
	/** 发送请求的客户端ip */
	protected int clientIp;

	/**
	 * Body length taken from the last decode; it stays 0 on a message that was only built and
	 * encoded.
	 */
	private int length=0;	
	
	/**
	 * 在收取消息的时候 是否将body解包
	 */
	private boolean decodeBody = true;
	
	public boolean isDecodeBody() {
		return decodeBody;
	}

	public void setDecodeBody(boolean decodeBody) {
		this.decodeBody = decodeBody;
	}

	public AbstractTalritiaMessage() {
		Protocol protocol = this.getClass().getAnnotation(Protocol.class);
		if (protocol != null) {
			setMsgCode(protocol.mainType(), protocol.subType());
		}
	}

	public boolean isErrorMsg() {
		return errorMsg;
	}

	/**
	 * Masking with 0xff stops sign extension: mainType 0x12 and subType (byte)0xF0 give 0x12F0,
	 * whereas the unmasked -16 would fill the high byte with ones and give 0xFFF0.
	 */
	public short getMsgCode() {
		return (short) ((mainType & 0xff) << 8 | subType & 0xff);
	}

	public void setMsgCode(byte mainType, byte subType) {
		this.mainType = mainType;
		this.subType = subType;
	}
	
	/**
	 * Inverse of getMsgCode, applied by decode to the code read from the wire: 0x12F0 splits into
	 * mainType 0x12 and subType (byte)0xF0.
	 */
	private void setMsgCode(short type) {
		this.mainType = (byte) ((type >> 8) & 0xFF);
		this.subType = (byte) (type & 0xFF);
	}
	
	public int getSrcId() {
		return srcId;
	}

	public void setSrcId(int srcId) {
		this.srcId = srcId;
	}

	public int getDstId() {
		return dstId;
	}

	public void setDstId(int dstId) {
		this.dstId = dstId;
	}

	/**
	 * Reads the prefix, then the protobuf header, then the body, in the order encode wrote them;
	 * any bytes past the body are left unread.
	 */
	public final void decode(byte[] data) {
		TalritiaBuffer buffer = TalritiaBuffer.wrap(data,false);
		// 消息code
		setMsgCode( buffer.getShort());
		// 包总长(消息头7字节 + 协议头长度 + 消息体长度)
		int totalLength = buffer.getInt();
		// 协议头长度(无符号字节)
		int headerLength = buffer.get() & 0xFF;
		// 消息体长度 = 包总长 - 协议头长度 - 消息头
		int bodyLength = totalLength - headerLength - HEAD_BYTE_LEN;
		// These checks run before any array is allocated. For example, 20 bytes of data with total
		// 20 and header length 5 give a body of 8, which exactly fills the rest; a header of 14
		// bytes, or a total implying a longer body, throws instead.
		if (bodyLength < 0 || headerLength > data.length - HEAD_BYTE_LEN
				|| bodyLength > data.length - HEAD_BYTE_LEN - headerLength) {
			throw new IllegalArgumentException("invalid message length: " + totalLength + ", header length: " + headerLength + ", data length: " + data.length);
		}
		length = bodyLength;
		byte[] header = new byte[headerLength];
		// 读取主协议头
		buffer.get(header);
		// 使用protobuffer进行解码主协议头
		try {
			// A protobuf parse failure is rethrown unchecked, and no header field is assigned
			// until the whole header has parsed.
			Header h = Header.newBuilder().mergeFrom(header).build();
			this.srcId = h.getSrcId();
			this.dstId = h.getDstId();
			this.serial = h.getSerial();
			this.errorMsg = h.getErrorMsg();
			this.talritiaId = h.getTalritiaId();
			this.sessionId = h.getSessionId();
			this.typeFlag = (byte)h.getTypeFlag();
			this.clientIp = h.getClientIp();
			// Every decode sets this to false whatever the sender had, so the default of true only
			// holds for messages built locally.
			this.isCompressed = false;
			// Custom header bytes travel inside the protobuf header as a byte string and reach the
			// subclass hook before decode0 sees the body.
			byte[] customHeader = h.getCustomHeader().toByteArray();
			// 解码自定义协议头
			decodeCustomHead(TalritiaBuffer.wrap(customHeader,false));
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		}
		
		byte[] body = new byte[bodyLength];
		// 读取主协议体
		buffer.get(body);
		
		decode0(TalritiaBuffer.wrap(body,false));
	}

	/**
	 * Builds the custom header, protobuf header and body first so their sizes are known before the
	 * prefix is written. For example, a 10-byte header and a 30-byte body give a total length of
	 * 47.
	 */
	public final byte[] encode() {
		// =================CUSTOM DATA====================
		TalritiaBuffer customHead = TalritiaBuffer.allocate(64);
		encodeCustomHead(customHead);
		byte[] customHeadData = customHead.arrayToPosition();
		// =================CUSTOM DATA====================
		
		// =================PROTO DATA====================
		Header header = Header.newBuilder()
				.setSrcId(srcId)
				.setDstId(dstId)
				.setSerial(serial)
				.setErrorMsg(errorMsg)
				.setTalritiaId(talritiaId)
				.setSessionId(sessionId)
				.setTypeFlag(typeFlag)
				.setClientIp(clientIp)
				.setCustomHeader(ByteString.copyFrom(customHeadData))
				.build();
		byte[] headerBytes = header.toByteArray();
		// =================PROTO DATA====================

		// =================BODY====================
		TalritiaBuffer body = TalritiaBuffer.allocate(256);
		encode0(body);
		byte[] bodyData = body.arrayToPosition();
		// =================BODY====================

		// 构造流
		// 操作号   2
		// 包长	4
		// 包头总长	1
		// 包头	n
		// 消息体 m
		TalritiaBuffer buffer = TalritiaBuffer.allocate(256);
		buffer.putShort( getMsgCode()); // 2个字节消息code
		buffer.putInt( bodyData.length + headerBytes.length + HEAD_BYTE_LEN); // 4个字节的长度
		// The header length is written as one byte, which decode reads back as unsigned (0 to
		// 255).
		buffer.put( (byte) headerBytes.length); // 1个字节protobuff长度
		buffer.put( headerBytes);
		buffer.put( bodyData);
		return buffer.arrayToPosition();
	}

	/**
	 * Reflective default body reader. It takes each non-static field declared directly on the
	 * concrete class (inherited fields are not included), reads a value chosen by getValue and
	 * stores it through the bean setter. A field that fails is logged at debug and the loop
	 * continues with the next one.
	 */
	protected void decodeBody(TalritiaBuffer buffer) {
		Field[] fs = this.getClass().getDeclaredFields();
		try {
			for (Field f : fs) {
				String ftype = f.getType().getSimpleName();
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					PropertyUtils.setProperty(this, f.getName(), getValue( buffer, ftype));
				} catch (Exception e) {
					log.debug("decode class[" + this.getClass().getName() + "] property [" + f.getName() + "] error: " + getTypeString(), e);
				}
			}
		} catch (Exception e) {
			log.error("decode msg error:" + this.getClass().getName() + " " + getTypeString(), e);
		}
	}

	/**
	 * Formats both types as two hex digits; mainType 0x12 and subType 0x05 give "0x12.0x05".
	 * Formatter treats a negative byte as unsigned, so (byte)0xF0 prints as F0.
	 */
	public String getTypeString() {
		return String.format("0x%1$02X.0x%2$02X", mainType, subType);
	}

	/**
	 * Chooses the read from the field's simple type name. Primitives and their arrays match
	 * exactly, String and String[] match by suffix, and a type ending in List is read as a short
	 * count followed by that many byte arrays. An unmatched type throws before anything is read.
	 */
	private Object getValue(TalritiaBuffer buffer, String type) throws IllegalAccessException {
		if (type.equals("byte")) {
			return buffer.get();
		}
		if (type.equals("byte[]")) {
			return buffer.getBytes();
		}

		if (type.equals("short")) {
			return buffer.getShort();
		}
		if (type.equals("short[]")) {
			return buffer.getShorts();
		}

		if (type.equals("int")) {
			return buffer.getInt();
		}
		if (type.equals("int[]")) {
			return buffer.getInts();
		}

		if (type.equals("long")) {
			return buffer.getLong();
		}
		if (type.equals("long[]")) {
			return buffer.getLongs();
		}
		if (type.equals("boolean")) {
			return buffer.getBoolean();
		}
		if (type.equals("boolean[]")) {
			return buffer.getBooleans();
		}

		if (type.endsWith("String")) {
			return buffer.getString();
		}
		if (type.endsWith("String[]")) {
			return buffer.getStrings();
		}
		if (type.endsWith("List")) {
			// A zero or negative count yields an empty list.
			short len = buffer.getShort();
			List<byte[]> list = new ArrayList<byte[]>();
			for (int i = 0; i < len; i++) {
				list.add(buffer.getBytes());
			}
			return list;
		}
		throw new IllegalAccessException();
	}

	/**
	 * Mirror of decodeBody over the same declared fields, so both ends stay in step only when they
	 * declare the same fields. Each value is fetched through its bean getter, and a field that
	 * fails is logged at error and left out of the buffer.
	 */
	protected void encodeBody(TalritiaBuffer buffer) {
		Field[] fs = this.getClass().getDeclaredFields();
		for (Field f : fs) {
			String ftype = f.getType().getSimpleName();
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				setValue( buffer, f.getName(), ftype, PropertyUtils.getProperty( this, f.getName()));
			} catch (Exception e) {
				log.error("encode class[" + this.getClass().getName() + "] property [" + f.getName() + "] error: " + getTypeString(), e);
			}
		}
	}

	/**
	 * Uses the write that pairs with getValue's read for the same type name. A null boxed value
	 * fails on unboxing, and encodeBody catches that failure.
	 */
	private void setValue(TalritiaBuffer buffer, String fieldName, String type, Object value) throws IllegalAccessException {
		if (type.equals("byte")) {
			buffer.put( ((Byte) value).byteValue());
		} else if (type.equals("byte[]")) {
			buffer.putBytes( (byte[]) value);
		} else if (type.equals("short")) {
			buffer.putShort( ((Short) value).shortValue());
		} else if (type.equals("short[]")) {
			buffer.putShorts( (short[]) value);
		} else if (type.equals("int")) {
			buffer.putInt( ((Integer) value).intValue());
		} else if (type.equals("int[]")) {
			buffer.putInts( (int[]) value);
		} else if (type.equals("long")) {
			buffer.putLong( ((Long) value).longValue());
		} else if (type.equals("long[]")) {
			buffer.putLongs( (long[]) value);
		} else if (type.equals("boolean")) {
			buffer.putBoolean(((Boolean)value).booleanValue());
		} else if (type.equals("boolean[]")) {
			buffer.putBooleans((boolean[]) value);
		} else if (type.endsWith("String")) {
			buffer.putString( (String) value);
		} else if (type.endsWith("String[]")) {
			buffer.putStrings( (String[]) value);
		} else if (type.endsWith("List")) {
			List<byte[]> list = (List<byte[]>) value;
			// The size is cast to short so it matches the count that getValue reads back.
			short size = (short) list.size();
			buffer.putShort( size);
			for (int i = 0; i < size; i++) {
				buffer.putBytes( list.get( i));
			}
		} else {
			throw new IllegalAccessException();
		}
	}
	
	/**
	 * Subclass hooks: decode calls decodeCustomHead and then decode0, each with a buffer over only
	 * its own bytes; encode calls encodeCustomHead and then encode0 on fresh buffers and keeps
	 * what each wrote.
	 */
	protected abstract void decode0(TalritiaBuffer buffer);

	protected abstract void encode0(TalritiaBuffer buffer);
	
	protected abstract void decodeCustomHead(TalritiaBuffer buffer);
	
	protected abstract void encodeCustomHead(TalritiaBuffer buffer);
	
	/**
	 * 获取消息序列号 
	 * @return int 返回请求消息的序列号
	 */
	public int getSerial() {
		return serial;
	}

	/**
	 * 设置消息序列号
	 * @param serial
	 */
	public void setSerial(int serial) {
		this.serial = serial;
	}

	public byte getMainType() {
		return mainType;
	}

	/**
	 * 设置错误标识
	 * @param errorMsg
	 */
	public void setErrorMsg(boolean errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	/**
	 * 设置消息体是否压缩  默认压缩
	 */
	public void setCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}

	public byte getSubType() {
		return subType;
	}	
	
	
	/**
	 * 获取body length
	 * @return
	 */
	public int getLength(){
		return this.length;
	}
	
	/**
	 * Collects non-static fields up the superclass chain, subclass fields first. It stops before
	 * the class whose simple name equals stopClass, or at the top of the chain; with stopClass
	 * "AbstractTalritiaMessage", only fields declared below this class are returned.
	 */
	protected List<Field> getFields(Class<?> clazz, String stopClass) {
		List<Field> ret = new ArrayList<Field>();
		if (clazz == null || clazz.getSimpleName().equals(stopClass)) {
			return ret;
		}
		Field[] fs = clazz.getDeclaredFields();
		for (Field f : fs) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			ret.add(f);
		}
		ret.addAll(getFields(clazz.getSuperclass(), stopClass));
		return ret;
	}

	/**
	 * Gives subclasses access to the private type-name dispatch that encodeBody uses.
	 */
	protected void hierarchySetValue(TalritiaBuffer buffer, String fieldName, String type, Object value) throws IllegalAccessException {
		setValue( buffer, fieldName, type, value);
	}
	
	
	
	public byte getTypeFlag() {
		return typeFlag;
	}
	
	public void setTypeFlag(final byte typeFlag) {
		this.typeFlag = typeFlag;
	}
	
	public long getTalritiaId() {
		return talritiaId;
	}

	public void setTalritiaId(final long talritiaId) {
		this.talritiaId = talritiaId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(final int sessionId) {
		this.sessionId = sessionId;
	}

	public int getClientIp() {
		return clientIp;
	}

	/**
	 * 设置客户端ip
	 * 
	 * @param clientIp
	 */
	public void setClientIp(final int clientIp) {
		this.clientIp = clientIp;
	}
}
