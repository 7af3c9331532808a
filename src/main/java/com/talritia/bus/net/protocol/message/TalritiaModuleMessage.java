/*
 * Module-side counterpart of the client message: both head hooks set typeFlag to 0 without
 * touching the buffer, and the final encode0/decode0 go straight to the body methods.
 */
package com.talritia.bus.net.protocol.message;

import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;

public class TalritiaModuleMessage extends AbstractTalritiaMessage {

	@Override
	protected void encodeCustomHead(TalritiaBuffer buffer) {
		this.typeFlag = 0;
	}

	@Override
	protected void decodeCustomHead(TalritiaBuffer buffer) {
		this.typeFlag = 0;
	}

	@Override
	protected final void decode0(TalritiaBuffer buffer) {
		decodeBody(buffer);
	}

	@Override
	protected final void encode0(TalritiaBuffer buffer) {
		encodeBody(buffer);
	}

}
