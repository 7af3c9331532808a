package com.talritia.bus.main;

import com.talritia.bus.TalritiaAcceptor;
import com.talritia.bus.TalritiaConnector;

public class TalritiaNetFramework {

	/**
	 * 对另一台机器进行客户端连接，并使其他机器上的client service 能够调用本机service
	 * 
	 * @param ip
	 *            ip
	 * @param port
	 *            端口
	 * @param moduleId
	 *            客户端服务 moduleId
	 * @param instanceId
	 *            客户端服务 instanceId
	 * @param services
	 *            要提供的服务
	 * @throws Exception 异常
	 */
	public static void connect(String ip, int port, short moduleId, short instanceId,
			Object... services) throws Exception {
		// Delegates to TalritiaConnector; this side dials out to ip:port and registers the given
		// services so the remote peer's client services can call them.
		TalritiaConnector.connect(ip, port, moduleId, instanceId, services);
	}

	/**
	 * 在本地机器上提供多个服务 （接收对方的client 调用），同时对外在ip：port 上绑定
	 * 
	 * @param ip
	 *            ip
	 * @param port
	 *            端口
	 * @param services
	 *            本地站点要提供的服务商
	 * @throws Exception
	 *             异常
	 */
	public static void bind(String ip, int port, Object... services) throws Exception {
		// Delegates to TalritiaAcceptor; this side listens on ip:port and serves the given services
		// to incoming clients.
		TalritiaAcceptor.accept(ip, port, services);
	}

}
