// Stand-in for the bus server, which is not part of this project (see the class comment and README).
package com.talritia.stub;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.TalritiaServiceClass;
import com.talritia.bus.core.net.session.SSBSession;
import com.talritia.bus.net.protocol.message.loginmodule.HeartBeat;
import com.talritia.bus.net.protocol.message.loginmodule.LoginClientRequest;
import com.talritia.bus.net.protocol.message.loginmodule.LoginClientResponse;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleRequest;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleResponse;
import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;
import com.tt.net.framework.NetAcceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in for the bus server, which is not part of this project: it runs on the
 * framework's own NetAcceptor (SSB codec) with this handler. A module that logs in with
 * LoginModuleRequest or LoginClientRequest is held under its global id (module id << 8 | instance
 * id) unless another connected module holds that id; every other message except HeartBeat is
 * forwarded unchanged to the module held under its dstId, or answered with ModuleOffLine.
 *
 * Run, after mvn -q test-compile: {@code mvn -q exec:java -Dexec.mainClass=com.talritia.stub.BusStandIn -Dexec.args=PORT}
 */
@TalritiaServiceClass(noExecuteFor = { LoginModuleRequest.class, LoginClientRequest.class, HeartBeat.class })
public class BusStandIn extends AbstractTalritiaHandler {
	private static final Logger log = LoggerFactory.getLogger(BusStandIn.class);

	private final Map<Integer, SSBSession> modules = new ConcurrentHashMap<>();

	/** Binds 127.0.0.1:port and serves it on the acceptor's threads. */
	public static BusStandIn start(int port) throws Exception {
		BusStandIn bus = new BusStandIn();
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		factory.registerTalritiaService(bus);
		NetAcceptor acceptor = new NetAcceptor();
		acceptor.init("127.0.0.1", port, factory);
		acceptor.accept(bus);
		log.info("bus stand-in listening on 127.0.0.1:{}", port);
		return bus;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		Thread.currentThread().join();
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		if (message instanceof LoginModuleRequest) {
			LoginModuleRequest req = (LoginModuleRequest) message;
			String refused = hold(session, req.getModuleId(), req.getInstanceId());
			LoginModuleResponse resp = new LoginModuleResponse();
			resp.setCode(refused == null ? 0 : 1);
			resp.setMsg(refused);
			resp.setModuleId(req.getModuleId());
			resp.setInstanceId(req.getInstanceId());
			answer(session, req, resp);
		} else if (message instanceof LoginClientRequest) {
			LoginClientRequest req = (LoginClientRequest) message;
			String refused = hold(session, req.getModuleId(), req.getInstanceId());
			LoginClientResponse resp = new LoginClientResponse();
			resp.setCode(refused == null ? 0 : 1);
			resp.setMsg(refused);
			resp.setModuleId(req.getModuleId());
			resp.setInstanceId(req.getInstanceId());
			answer(session, req, resp);
		} else if (message instanceof HeartBeat) {
			// nothing to answer
		} else if (message instanceof TalritiaMessage) {
			TalritiaMessage msg = (TalritiaMessage) message;
			if (modules.containsKey(msg.getDstId())) {
				pushMessage(msg);
			} else {
				ModuleOffLine offLine = new ModuleOffLine();
				offLine.setOfflineModule(msg.getDstId());
				answer(session, msg, offLine);
			}
		}
	}

	/** Holds the session under its global id; returns the reason of a refusal, or null. */
	private String hold(IoSession session, short moduleId, short instanceId) {
		SSBSession module = new SSBSession(session, moduleId, instanceId);
		if (modules.putIfAbsent(module.getGlobalID(), module) != null) {
			log.info("module 0x{} refused: id taken", Integer.toHexString(module.getGlobalID()));
			return String.format("模块 0x%04x 已经登录", module.getGlobalID());
		}
		log.info("module 0x{} logged in", Integer.toHexString(module.getGlobalID()));
		return null;
	}

	/** Sends the answer back to the sender of request, under the request's serial. */
	private void answer(IoSession session, TalritiaMessage request, TalritiaMessage answer) {
		answer.setDstId(request.getSrcId());
		answer.setSerial(request.getSerial());
		session.write(answer);
	}

	@Override
	public void sessionClosed(IoSession session) {
		modules.values().removeIf(module -> module.getIoSession() == session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		log.warn("session {}: {}", session.getId(), cause.toString());
	}

	/** Sends a message of the bus's own to the module held under its dstId. */
	@Override
	public void pushMessage(TalritiaMessage msg) {
		SSBSession dst = modules.get(msg.getDstId());
		if (dst != null) {
			dst.getIoSession().write(msg);
		}
	}
}
