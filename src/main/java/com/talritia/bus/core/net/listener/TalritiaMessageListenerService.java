/*
 * Holds at most one listener per 16-bit message code in a single shared instance. listen registers
 * a listener and replaces any earlier one for that code. getAndRemove hands the listener out once
 * and returns null when none is registered or it was already taken.
 */
package com.talritia.bus.core.net.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TalritiaMessageListenerService {

	private static TalritiaMessageListenerService instance;

	private Map<Short, TalritiaMessageListener> listeners;

	private TalritiaMessageListenerService() {
		listeners = new ConcurrentHashMap<Short, TalritiaMessageListener>();
	}

	/**
	 * Lazy creation is synchronized, so every thread gets the same instance.
	 */
	public static synchronized TalritiaMessageListenerService getService() {
		if (instance == null)
			instance = new TalritiaMessageListenerService();
		return instance;
	}

	public void listen(short messageCode, TalritiaMessageListener listener) {
		listeners.put(messageCode, listener);
	}

	/**
	 * 返回特定消息的监听器，并从map中移除
	 * 
	 * @param messageCode
	 * @return
	 */
	public TalritiaMessageListener getAndRemove(short messageCode) {
		return listeners.remove(messageCode);
	}
}
