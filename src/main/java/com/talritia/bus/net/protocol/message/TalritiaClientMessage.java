/*
 * Base for client messages. Both head hooks set typeFlag to 1 without touching the buffer, and
 * encode0/decode0 are final and go straight to the body. setUserInfo copies the sessionId and
 * talritiaId and puts the given source id into the destination, so a message built from a received
 * message's info is addressed back to that sender.
 */
package com.talritia.bus.net.protocol.message;

import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;

public class TalritiaClientMessage extends AbstractTalritiaMessage
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void encodeCustomHead(TalritiaBuffer buffer)
	{
		this.typeFlag = 1;
	}

	@Override
	protected void decodeCustomHead(TalritiaBuffer buffer)
	{
		this.typeFlag = 1;
	}

	@Override
	protected final void decode0(TalritiaBuffer buffer)
	{
		decodeBody(buffer);
	}

	@Override
	protected final void encode0(TalritiaBuffer buffer)
	{
		encodeBody(buffer);
	}

	public UserInfo getUserInfo()
	{
		return new UserInfo(getSrcId(), this.sessionId, this.talritiaId);
	}
	
	public void setUserInfo(UserInfo info)
	{
		this.sessionId = info.getSessionId();
		this.talritiaId = info.getTalritiaId();
		this.setDstId(info.getSrcId());
	}

}
