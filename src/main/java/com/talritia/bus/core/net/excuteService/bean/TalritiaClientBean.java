/*
 * Bundles one client message with the service, method and handler needed to process it, so a
 * MessageThread can run it later through the inherited received logic.
 */
package com.talritia.bus.core.net.excuteService.bean;

import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

import java.lang.reflect.Method;

public class TalritiaClientBean extends AbstractTalritiaBean {
	private TalritiaClientMessage msg = null;
    private TalritiaServiceObject service = null;
    private Method method = null;
    private DefaultTalritiaHandler ioHandler = null;
    /**
     * The no-arg constructor leaves every field null, so received then returns at once without
     * doing anything.
     */
    public TalritiaClientBean(){}

    public TalritiaClientBean(TalritiaClientMessage msg, TalritiaServiceObject service, Method method, DefaultTalritiaHandler ioHandler){
        this.msg = msg;
        this.service = service;
        this.method = method;
        this.ioHandler = ioHandler;
    }

    public void received() throws Exception {
    	super.received(msg, service, method, ioHandler);
    }

	/**
	 * The session id picks the worker thread. This throws NullPointerException on a bean built
	 * with the no-arg constructor.
	 */
	public int getSessionId() {
		return msg.getSessionId();
	}

	public TalritiaClientMessage getMsg() {
		return msg;
	}

	public TalritiaServiceObject getService() {
		return service;
	}

	public Method getMethod() {
		return method;
	}

	public DefaultTalritiaHandler getIoHandler() {
		return ioHandler;
	}
   
}
