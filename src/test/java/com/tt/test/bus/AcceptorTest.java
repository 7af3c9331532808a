/*
 * Binds a listener with NetFrameworkService.accept on a free port, using a factory that holds
 * DefaultModuleService and a handler that only queues what it gets. It then connects a module to
 * that port and expects its first message to be a login request carrying the module and instance
 * ids it connected with.
 */
package com.tt.test.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.system.DefaultModuleService;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleRequest;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = NetFrameworkApplication.class)
class AcceptorTest {

	@Autowired
	NetFrameworkService net;

	/** The caller's handler: keeps what it receives. */
	static class Received extends AbstractTalritiaHandler {
		/**
		 * Unbounded and thread-safe, so the IO threads can add messages while the test polls with
		 * a timeout.
		 */
		final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();

		@Override
		public void messageReceived(IoSession session, Object message) {
			messages.add(message);
		}

		/**
		 * Outgoing pushes are dropped; the test only inspects what arrives.
		 */
		@Override
		public void pushMessage(TalritiaMessage msg) {
		}
	}

	@Test
	void acceptBindsAndHandsDecodedMessagesToTheCallersHandler() throws Exception {
		int port = TestBus.freePort();
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		factory.registerTalritiaService(new DefaultModuleService());
		Received handler = new Received();
		net.accept("127.0.0.1", port, factory, handler);

		// A null callback, because the test reads the result from the acceptor's side instead.
		net.connect("127.0.0.1", port, (short) 16, (short) 2, TestBus.SCAN, "normal", null);
		// Waits up to 10 s; a timeout gives null, which fails the next assertion.
		Object first = handler.messages.poll(10, TimeUnit.SECONDS);
		assertTrue(first instanceof LoginModuleRequest, String.valueOf(first));
		assertEquals(16, ((LoginModuleRequest) first).getModuleId());
		assertEquals(2, ((LoginModuleRequest) first).getInstanceId());
	}
}
