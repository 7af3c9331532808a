/*
 * Callback through which code that receives a message passes it to the handler registered for it.
 */
package com.talritia.bus.core.net.listener;

import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

public interface TalritiaMessageListener {
	void messageReceived(TalritiaMessage msg);
}
