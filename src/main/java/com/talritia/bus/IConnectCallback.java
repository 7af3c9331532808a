package com.talritia.bus;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.tt.net.framework.event.NetConnectorEvent;

@FunctionalInterface
public interface IConnectCallback {

	/**
	 * Called with the connector's handler once the connect thread has finished its connect loop;
	 * the state passed by TalritiaConnector is always Connected.
	 */
	public void on(NetConnectorEvent.State type, AbstractTalritiaHandler messageHandler);    

}
