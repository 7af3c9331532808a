/*
 * A deprecated per-client session that holds a handler, user info, a random UUID token, a login
 * status and string-keyed attributes. Callers stamp activity with updateSession, and isIdle turns
 * true after more than five minutes without a stamp. Both write methods push messages through the
 * handler.
 */
package com.talritia.bus.core.net.session;

import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Deprecated
public class ClientSession {
	
	/**
	 * Five minutes in milliseconds: 1000*60*5 = 300000.
	 */
	private static final int IDLE_TIME = 1000*60*5;
	
	public static enum STATUS{
		INIT,
		CHECKKEY,
		LOGIN,
		PLAYERLOGIN,
		LOGOUT,
		IDLE,
		;
	}
	
	/**
	 * A plain HashMap, so concurrent callers must coordinate their own access.
	 */
	private Map<String, Object> attrs = new HashMap<String, Object>(); 
	
	private STATUS status = STATUS.INIT;
	private long updateTime = System.currentTimeMillis();
	
	private String token;
	
	private TalritiaHandler handler;
	private UserInfo userInfo;
	
	public ClientSession(TalritiaHandler handler,UserInfo info) {
		this.handler = handler;
		this.userInfo = info;
		// The token is made once here, and no shown method regenerates it.
		genToken();
	}
	
	public void updateSession(){updateTime = System.currentTimeMillis();}
	public boolean isIdle(){return System.currentTimeMillis() - updateTime > IDLE_TIME;}
	
	public TalritiaHandler getHandler(){return handler;}
	
	public void write(TalritiaClientMessage msg){
		msg.setUserInfo(getUserInfo());
		handler.pushMessage(msg);
	}
	
	/**
	 * Sets only the talritia id to dstTalritiaId and, unlike write(msg), leaves the message's user
	 * info untouched.
	 */
	public void write(TalritiaClientMessage msg, int dstTalritiaId){
		msg.setTalritiaId(dstTalritiaId);
		handler.pushMessage(msg);
	}
	
	public UserInfo getUserInfo(){return userInfo;}
	
	public void setAttribute(String key,Object value){
		attrs.put(key, value);
	}
	
	public String getStringValue(String key){
		Object ret = attrs.get(key);
		// A missing key gives an empty string, and any other value is turned into text by string
		// concatenation.
		if(ret == null) return "";
		return ret +"";
	}
	
	public Object getObject(String key){
		return attrs.get(key);
	}
	
	public int getIntValue(String key){
		Object ret = attrs.get(key);
		// Only Integer values are read, so a Long, a String such as "5" or a missing key all give
		// 0.
		if(ret instanceof Integer){
			return ((Integer)ret).intValue();
		}
		return 0;
	}
	
	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public boolean isLogin(){
		// PLAYERLOGIN also counts as logged in.
		return status == STATUS.LOGIN || status == STATUS.PLAYERLOGIN;
	}
	
	public boolean isPlayerLogin(){
		return status == STATUS.PLAYERLOGIN;
	}

	private void genToken() {
		token = UUID.randomUUID().toString();
	}
	
	public String getToken(){return token;}
	
}
