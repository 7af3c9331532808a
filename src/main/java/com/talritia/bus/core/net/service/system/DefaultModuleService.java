/*
 * Handles the bus's system login messages and records the results on the TalritiaHandler's
 * context. A successful server or client login response sets ATTR_MODULELOGIN to 1 and stores the
 * module and instance ids. A failed one sets the flag to 0, logs the message and throws
 * LoginModuleException. Offline notices are logged only for a nonzero module id, and heartbeats
 * are accepted and do nothing.
 */
package com.talritia.bus.core.net.service.system;

import com.talritia.bus.core.net.exception.LoginModuleException;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaMessageController;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;
import com.talritia.bus.core.net.service.TalritiaServiceClass;
import com.talritia.bus.net.protocol.message.loginmodule.HeartBeat;
import com.talritia.bus.net.protocol.message.loginmodule.LoginClientRequest;
import com.talritia.bus.net.protocol.message.loginmodule.LoginClientResponse;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleRequest;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleResponse;
import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TalritiaMessageController
@TalritiaServiceClass(noExecuteFor = { LoginModuleRequest.class,
		LoginClientRequest.class })
public class DefaultModuleService {
	private static final Logger log = LoggerFactory
			.getLogger(DefaultModuleService.class);

	/**
	 * 
	 * 处理来自服务器的模块登录信息
	 * 
	 * @param handler
	 * @param response
	 *            服务器返回的模块信息
	 * @throws LoginModuleException
	 */
	@TalritiaMessageHandler
	public void handleLoginModuleResponse(TalritiaHandler handler,
			LoginModuleResponse response) throws LoginModuleException {
		// A code of 0 means success, and any other code is handled as a failure.
		if (response.getCode() == 0) {
			// The login flag is stored as the int 1 here and 0 on failure, so readers of
			// ATTR_MODULELOGIN get an Integer and not a boolean.
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULELOGIN,
					1);
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULEID, response.getModuleId());
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_INSTANCEID, response.getInstanceId());

			log.info("");
			log.info("Server Bus [" + handler.getTalritiaContext().getSSBAddress().toString() + "] 连接成功!");
			// Module and instance ids are each printed as at least two lowercase hex digits, so
			// module 1 and instance 2 print as 0x0102.
			log.info("Server [0x{}{}] => {} 启动成功", String.format("%02x", response.getModuleId()),
					String.format("%02x", response.getInstanceId()), handler
							.getTalritiaContext().getSSBAddress().toString());

		} else {
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULELOGIN,
					0);
			log.info("");
			log.info("Server Bus [" + handler.getTalritiaContext().getSSBAddress().toString() + "] 连接失败:"
					+ response.getMsg());

			// The throw comes after the flag is set to 0, so the context already records the
			// failure when the caller sees the exception.
			throw new LoginModuleException(response.getMsg());
		}
	}

	/**
	 * 处理来自SSB 的客户端登录信息
	 * 
	 * @param handler
	 * @param response
	 * @throws LoginModuleException
	 */
	@TalritiaMessageHandler
	public void handleLoginClientResponse(TalritiaHandler handler,
			LoginClientResponse response) throws LoginModuleException {
		// Uses the same success test as the server login, but this path does not log the module
		// and instance ids.
		if (response.getCode() == 0) {
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULELOGIN,
					1);
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULEID, response.getModuleId());
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_INSTANCEID, response.getInstanceId());

			log.info("");
			log.info("Client Bus [" + handler.getTalritiaContext().getSSBAddress().toString() + "] 连接成功!");

		} else {
			handler.getTalritiaContext().setAttribute(
					AbstractTalritiaHandler.ATTR_MODULELOGIN,
					0);
			log.info("Client Bus [" + handler.getTalritiaContext().getSSBAddress().toString() + "] 连接失败:"
					+ response.getMsg());
			log.info("");
			// The failure is logged and thrown with the response message, as in
			// handleLoginModuleResponse.
			throw new LoginModuleException(response.getMsg());
		}
	}

	/**
	 * 处理模块离线状态信息
	 * 
	 * @param handler
	 * @param response
	 */
	@TalritiaMessageHandler
	public void handleModuleOffLineResponse(TalritiaHandler handler,
			ModuleOffLine response) {
		// An offline module id of 0 is ignored and logs nothing.
		if (response.getOfflineModule() != 0) {
			// %h formats the argument's hashCode in hex, and for an Integer or Short id that is
			// the id itself, so 33 prints as 21.
			log.error(String.format("目标模块 %1$h 离线",
					response.getOfflineModule()));
		}
	}

	/**
	 * 处理心跳包
	 * 
	 * @param handler
	 * @param heartBeat
	 */
	@TalritiaMessageHandler
	public void handleHeartBeat(TalritiaHandler handler, HeartBeat heartBeat) {

	}

}
