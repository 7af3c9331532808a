/*
 * Base MINA I/O handler that holds the bus context, a connected flag and an optional listener for
 * connection changes. init stores the context before handing the handler to the context's service
 * factory. Subclasses change the flag through setConnected, which also tells the listener, when
 * one is set, whether the connection came up or went down. In this class the callback push throws
 * and both waiting pushes return null, so a subclass such as DefaultTalritiaHandler supplies the
 * sending.
 */
package com.talritia.bus.core.net.handler;

import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.util.concurrent.TimeoutException;

import org.apache.mina.core.service.IoHandlerAdapter;

public abstract class AbstractTalritiaHandler extends IoHandlerAdapter
        implements TalritiaHandler {
    /**
     * Attribute keys read from the context; DefaultTalritiaHandler reads ATTR_MODULEID and
     * ATTR_INSTANCEID as Short values to build message ids.
     */
    public static final String ATTR_MODULELOGIN = "talritia.module.login";
    public static final String ATTR_MODULEID = "talritia.moduleid";
    public static final String ATTR_INSTANCEID = "talritia.instanceid";
    public static final String ATTR_SESSIONID = "talritia.sessionid";

    protected TalritiaContext context;
    private boolean connected;
    private ITalritiaHandlerEvent eventHandler;

    @Override
    public void init(TalritiaContext context) {
        this.context = context;
        // Injection runs after the field is set, so anything the factory does with this handler
        // can already call getTalritiaContext.
        context.getTalritiaServiceFactory().injectTalritiaHandler(this);
    }

    @Override
    public TalritiaContext getTalritiaContext() {
        return context;
    }

    /**
     * The flag is written before the listener is told, so a listener that calls isConnected sees
     * the new value; with no listener set, only the flag changes.
     */
    public void setConnected(boolean value) {
        this.connected = value;
        if (eventHandler != null) {
            if (value == true)
                eventHandler.onHandlerEvent(ITalritiaHandlerEvent.HandlerEvent.Connected);
            else
                eventHandler.onHandlerEvent(ITalritiaHandlerEvent.HandlerEvent.Disconnected);
        }
    }

    @Override
    public void pushMessage(TalritiaMessage msg, IReturnMessage callback) {
        throw new RuntimeException("Not implement");
    }

    @Override
    public <T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg)
            throws TimeoutException {
        return null;
    }

    @Override
    public <T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg,
                                                                   int minutes) throws TimeoutException {
        return null;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public ITalritiaHandlerEvent getEventHandler() {
        return this.eventHandler;
    }

    public void setEventHandler(final ITalritiaHandlerEvent eventHandler) {
        this.eventHandler = eventHandler;
    }
}
