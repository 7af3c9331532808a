package com.talritia.bus.core.net.protocol.message;

/**
 * 统一消息接口
 * 
 */
public interface TalritiaMessage {
	/**
	 * 是否错误消息
	 * 
	 * @return
	 */
	boolean isErrorMsg();

	/**
	 * 消息体是否压缩
	 * 
	 * @return
	 */
	boolean isCompressed();

	/**
	 * 返回消息code
	 * 
	 * @return
	 */
	short getMsgCode();

	/**
	 * 设置Msg类型
	 * 
	 * @param mainType
	 * @param subType
	 */
	void setMsgCode(byte mainType, byte subType);



	/**
	 * 获取源服务器id
	 * @return
	 */
	int getSrcId();

	/**
	 * 设置源服务器id
	 * @param srcId
	 */
	void setSrcId(int srcId);

	/**
	 * 获取目的服务器id
	 * @return
	 */
	int getDstId();

	/**
	 * 设置目的服务器id
	 * @param dstId
	 */
	void setDstId(int dstId);

	/**
	 * 消息体解码
	 * 
	 * @param data
	 */
	void decode(byte[] data);

	/**
	 * 消息体编码
	 * 
	 * @return
	 */
	byte[] encode();

	/**
	 * 返回消息类型信息 16进制字符串表示(主类型,子类型)
	 * 
	 * @return
	 */
	String getTypeString();

	/**
	 * 获取消息序列号 
	 * @return int 返回请求消息的序列号
	 */
	int getSerial();

	/**
	 * 设置消息序列号
	 * @param serial
	 */
	void setSerial(int serial);

	/**
	 * 设置在收取消息的时候是否将body解包
	 * @param decodeBody
	 */
	void setDecodeBody(boolean decodeBody);
}
