/*
 * Initialises a TalritiaConnector, starts its client connect loop on a new thread and returns it
 * at once, before any connection exists.
 */
package com.talritia.bus;

public class TalritiaClientConnector {
	public static TalritiaConnector connect(String ip, int port, short moduleId, short instanceId,
			Object... services) throws Exception {
		final TalritiaConnector connector=new TalritiaConnector();
		connector.init(ip, port, moduleId, instanceId, services);
		Runnable run=new Runnable() {
			@Override
			public void run() {
				connector.clientConnect();
			}
		};
		new Thread(run).start();
		return connector;
		
	}

}
