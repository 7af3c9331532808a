package com.talritia.bus.core.net.context;

import com.talritia.bus.core.net.service.TalritiaServiceFactory;

import java.net.InetSocketAddress;

/**
 * Holds the bus address, the service factory and a shared attribute map for one running instance.
 */
public interface TalritiaContext {

	/**
	 * @return the service factory
	 */
	TalritiaServiceFactory getTalritiaServiceFactory();
	
	/**
	 * @return ssb的地址
	 */
	InetSocketAddress getSSBAddress();
	
	/**
	 * @param key
	 * @return the value for specified key
	 */
	Object getAttribute(Object key);
	
	/**
	 * @param key
	 * @param value
	 * @return previous value
	 */
	Object setAttribute(Object key, Object value);
	
	/**
	 * @param key
	 * @return previous value
	 */
	Object removeAttribute(Object key);

	/**
	 * @return the global id of current instance.
	 */
	int getGlobalId();
}
