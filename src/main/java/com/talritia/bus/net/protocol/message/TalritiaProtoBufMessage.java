/*
 * Carries a protobuf message as a client message body, masking its bytes with an XOR key and
 * guarding them with a CRC-16. encodeBody writes the masked bytes in putBytes' 4-byte-count form
 * and then the CRC as an int. decodeBody reads them back in that order and rebuilds protoBufMsg
 * through buildProtoBuffer, which finds the protobuf type from the subclass's type argument.
 */
package com.talritia.bus.net.protocol.message;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.talritia.bus.core.net.util.CRCUtil;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TalritiaProtoBufMessage<T extends GeneratedMessageV3>  extends TalritiaClientMessage
{
	private static final Logger log = LoggerFactory.getLogger(TalritiaProtoBufMessage.class);
	
	protected T protoBufMsg;
	
	public TalritiaProtoBufMessage()
	{
		super();
	}
	
	public TalritiaProtoBufMessage(T protoBufMsg)
	{
		super();
		this.protoBufMsg = protoBufMsg;
	}
	
	public Class getProtoBufClass()
	{
		// Only works when the runtime class directly extends TalritiaProtoBufMessage with a
		// concrete type argument; a further subclass or a raw subclass fails the cast.
		ParameterizedType  type=(ParameterizedType)this.getClass().getGenericSuperclass();    
		return (Class)type.getActualTypeArguments()[0];
	}
	
	/**
	 * Calls the type's static newBuilder() by reflection; a reflection failure becomes a
	 * RuntimeException, while bad bytes raise InvalidProtocolBufferException from mergeFrom.
	 */
	public T buildProtoBuffer( byte [] bytes) throws InvalidProtocolBufferException
	{
		Class c = getProtoBufClass();
		Method m = null;
		Message.Builder builder = null;
		try
		{
			m = c.getMethod("newBuilder");
			builder = (Message.Builder) m.invoke(null);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return (T) builder.mergeFrom(bytes).build();
	}
	
	@Override
	protected void encodeBody(TalritiaBuffer buffer)
	{
		byte[] bytes = this.protoBufMsg.toByteArray();
		int crc = CRCUtil.getCRC16(bytes);
		// The serial goes in the high 16 bits and the CRC of the unmasked bytes in the low 16;
		// e.g. serial 3 with CRC 0xABCD gives 0x0003ABCD.
		int key = (this.getSerial() << 16) & 0xffff0000 | crc & 0xffff;
		buffer.putBytes(CRCUtil.xorData(bytes, key));
		buffer.putInt(crc);
	}

	@Override
	protected void decodeBody(TalritiaBuffer buffer)
	{
		byte[] bytes = buffer.getBytes();
		int crc = buffer.getInt();
		// The key must match the sender's, so getSerial() has to return the sender's serial by the
		// time the body is decoded.
		int key = (this.getSerial() << 16) & 0xffff0000 | crc & 0xffff;
		try
		{
			byte[] data = CRCUtil.xorData(bytes, key);
			int crc1 = CRCUtil.getCRC16(data);
			if(crc1!=crc)
			{
				throw new RuntimeException(
						String.format("Decode Msg [%04x] From Src[%08x] session[%s] with error crc",
								this.getMsgCode(), this.getSrcId(), this.sessionId));
			}

			protoBufMsg = buildProtoBuffer(data);
		} catch (Exception e)
		{
			log.error("decode body " + getClass().getName() + " error ", e);
		}
		
	}

	public T getProtoBufMsg()
	{
		return protoBufMsg;
	}

	protected void setProtoBufMsg(T protoBufMsg)
	{
		this.protoBufMsg = protoBufMsg;
	}
}
