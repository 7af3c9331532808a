/*
 * Handler contract: init with a context, then send messages without waiting, with a callback for
 * the reply, or blocking until a reply or timeout, where DefaultTalritiaHandler takes the int
 * argument as minutes.
 */
package com.talritia.bus.core.net.handler;

import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.util.concurrent.TimeoutException;

/**
 * NIO服务器端处理接口，用于处理所有服务器端NIO事件
 *
 */
public interface TalritiaHandler {
	void init(TalritiaContext context);
	TalritiaContext getTalritiaContext();
	void pushMessage(TalritiaMessage msg);
	void pushMessage(TalritiaMessage msg, IReturnMessage callback);
	<T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg) throws TimeoutException;
	<T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg,
															int minutes) throws TimeoutException;
}
