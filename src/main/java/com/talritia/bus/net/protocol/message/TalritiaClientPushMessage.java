/*
 * Client message that gathers pushed messages together with an optional response message and
 * protocol exception. The list starts empty, and getPushMessages returns it directly, so callers'
 * changes go into this message. The response and the exception start as null.
 */
package com.talritia.bus.net.protocol.message;

import com.talritia.bus.core.net.exception.ProtocolException;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端推送消息
 */
public class TalritiaClientPushMessage extends TalritiaClientMessage
{

	private static final long serialVersionUID = 1L;
	
	private List<TalritiaMessage> pushMessages = new ArrayList<TalritiaMessage>();
	private TalritiaMessage response = null;
	private ProtocolException exception = null;
	
	public List<TalritiaMessage> getPushMessages()
	{
		return pushMessages;
	}
	public void addPushMessage(TalritiaMessage pushMessage)
	{
		this.pushMessages.add(pushMessage);
	}
	public TalritiaMessage getResponse()
	{
		return response;
	}
	public void setResponse(TalritiaMessage response)
	{
		this.response = response;
	}
	public ProtocolException getException()
	{
		return exception;
	}
	public void setException(ProtocolException exception)
	{
		this.exception = exception;
	}
	
}
