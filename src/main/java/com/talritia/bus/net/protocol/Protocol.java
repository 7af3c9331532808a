/*
 * Byte codes for messages, grouped as a main type (MAIN_ERROR, MAIN_MODULE, MAIN_SSB) with sub
 * types under each. Sub values repeat across groups, e.g. MODULE_LoginRequest and
 * SSB_SyncSessionId are both 1, and MODULE_OffLine shares -1 with the error codes, so a code only
 * has meaning as a main/sub pair.
 */
package com.talritia.bus.net.protocol;

public class Protocol {

	public static final byte MAIN_ERROR = -1;

	public static final byte ERROR_ERROR = -1;
	public static final byte ERROR_NEEDRELOGIN = -2;

	public static final byte MAIN_MODULE = 1;
	public static final byte MODULE_LoginRequest = 1;
	public static final byte MODULE_LoginResponse = 2;

	/**
	 * 客户端登入
	 */
	public static final byte MODULE_ClientLoginRequest = 3;

	/**
	 * 客户端登入response
	 */
	public static final byte MODULE_ClientLoginResponse = 4;

	public static final byte MODULE_Logon = 5;
	public static final byte MODULE_Logoff = 6;
	public static final byte MODULE_SyncList = 7;
	public static final byte MODULE_HeartBeat = 8;

	/**
	 * client客户端通知服务器client 主动断开连接
	 */
	public static final byte MODULE_ClientDisconnect = 9;

	/**
	 * 下线
	 */
	public static final byte MODULE_OffLine = -1;

	public static final byte MAIN_SSB = 2;
	public static final byte SSB_SyncSessionId = 1;

}
