package com.talritia.bus.core.net.context;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultTalritiaContext implements TalritiaContext {

	private TalritiaServiceFactory serviceFactory;
	
	private InetSocketAddress ssbAddress;
	
	/**
	 * The map is synchronized so attributes can be read and written from several threads. Null
	 * keys and values are allowed, as with HashMap.
	 */
	private final Map<Object, Object> attributes = Collections.synchronizedMap(new HashMap<Object, Object>());
	
	/**
	 * @param ssbAddress
	 */
	public DefaultTalritiaContext(final InetSocketAddress ssbAddress) {
		// With no factory given, a new DefaultTalritiaServiceFactory is used.
		this(ssbAddress, new DefaultTalritiaServiceFactory());
	}
	
	/**
	 * @param annoFactory
	 * @param ssbAddress
	 */
	public DefaultTalritiaContext(final TalritiaAnnotationFactory annoFactory,
			final InetSocketAddress ssbAddress) {
		// The annotation factory is passed on as the service factory, so the argument order here
		// differs from the main constructor.
		this(ssbAddress, annoFactory);
	}

	/**
	 * @param ssbAddress
	 * @param serviceFactory 
	 */
	public DefaultTalritiaContext(final InetSocketAddress ssbAddress, final TalritiaServiceFactory serviceFactory) {
		this.ssbAddress = ssbAddress;
		this.serviceFactory = serviceFactory;
	}
	
	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#getTalritiaServiceFactory()
	 */
	@Override
	public TalritiaServiceFactory getTalritiaServiceFactory() {
		return this.serviceFactory;
	}

	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#getSSBAddress()
	 */
	@Override
	public InetSocketAddress getSSBAddress() {
		return this.ssbAddress;
	}
	
	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#getAttribute(java.lang.Object)
	 */
	@Override
	public Object getAttribute(Object key) {
		return this.attributes.get(key);
	}

	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#setAttribute(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object setAttribute(Object key, Object value) {
		return this.attributes.put(key, value);
	}

	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#removeAttribute(java.lang.Object)
	 */
	@Override
	public Object removeAttribute(Object key) {
		return this.attributes.remove(key);
	}

	/* (non-Javadoc)
	 * @see com.talritia.bus.core.net.context.TalritiaContext#getGlobalId()
	 */
	@Override
	public int getGlobalId() {
		Object moduleId = getAttribute(AbstractTalritiaHandler.ATTR_MODULEID);
		Object instId = getAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID);
		if (moduleId != null && instId != null) {
			// Both ids are cast to Short, so a value stored under either key that is not a Short
			// throws ClassCastException. The instance id is taken unsigned, so it stays out of the
			// module bits. For example, module 3 and instance 5 give 0x00030005 = 196613.
			return ((Short) moduleId).shortValue() << 16 | (((Short) instId).shortValue() & 0xffff);
		}
		// Returns -1 when either attribute is unset.
		return -1;
	}

}
