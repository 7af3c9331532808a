/*
 * Tests the static entry points, which build their parts with new and not through Spring:
 * connecting a module with a controller object, connecting by package scan, connecting as a
 * client, and binding a server. Each connected module is checked by sending it an EchoRequest from
 * module A. It is reached at its global id, the module id shifted left by 8 and or'd with the
 * instance id; for example module 6, instance 1 gives 0x0601.
 */
package com.tt.test.bus;

import static com.tt.test.bus.TestBus.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.TalritiaClientConnector;
import com.talritia.bus.TalritiaConnector;
import com.talritia.bus.main.TalritiaNetFramework;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;
import com.tt.net.framework.event.NetConnectorEvent.State;
import com.tt.test.bus.BusMessages.EchoReply;
import com.tt.test.bus.BusMessages.EchoRequest;
import com.tt.test.bus.BusMessages.Notice;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** TalritiaNetFramework, TalritiaConnector and TalritiaClientConnector build their parts with new. */
@SpringBootTest(classes = NetFrameworkApplication.class)
class StaticApiTest {

	@Autowired
	NetFrameworkService net;

	@BeforeEach
	void bus() throws Exception {
		TestBus.start(net);
	}

	@Test
	void connectLogsInAndServesTheGivenServices() throws Exception {
		// awaitUninterruptibly only waits for the connection; module login completes later, which
		// is why isModuleLoggin is polled with await.
		TalritiaNetFramework.connect("127.0.0.1", TestBus.port, (short) 6, (short) 1, new BusTestController());
		TalritiaConnector.awaitUninterruptibly();
		assertTrue(TalritiaConnector.isConnected());
		assertTrue(await(TalritiaConnector::isModuleLoggin));

		EchoRequest request = new EchoRequest("static");
		request.setDstId(0x0601);
		EchoReply reply = TestBus.a.pushMessageAndWait(request);
		assertEquals("echo:static", reply.getText());

		// the scan overload: no Spring context, so it scans with a factory of its own
		TalritiaConnector.connect("127.0.0.1", TestBus.port, (short) 8, (short) 1, TestBus.SCAN);
		// Module 8, instance 1, so the scanned services are reached at 0x0801.
		TalritiaConnector.awaitUninterruptibly();
		assertTrue(await(TalritiaConnector::isModuleLoggin));
		request = new EchoRequest("scanned");
		request.setDstId(0x0801);
		reply = TestBus.a.pushMessageAndWait(request);
		assertEquals("echo:scanned", reply.getText());
	}

	@Test
	void clientConnectLogsIn() throws Exception {
		TalritiaConnector client = TalritiaClientConnector.connect("127.0.0.1", TestBus.port, (short) 7,
				(short) 1, new BusTestController());
		// The client connector marks a completed login in its session context with attribute
		// "talritia.module.login" set to Integer 1, and the test polls until it appears.
		assertTrue(await(() -> Integer.valueOf(1).equals(client.getContext().getAttribute("talritia.module.login"))));
	}

	@Test
	void bindHandsIncomingMessagesToItsServices() throws Exception {
		int port = TestBus.freePort();
		TalritiaNetFramework.bind("127.0.0.1", port, new BusTestController());

		TestBus.Events events = new TestBus.Events();
		// Connects to that server through the Spring service as module 15. The handler handed to
		// the callback sends straight to the bound server, whose controller counts the Notice.
		net.connect("127.0.0.1", port, (short) 15, (short) 1, TestBus.SCAN, "normal", events);
		assertEquals(State.Connected, events.next());
		int before = BusTestController.notices.get();
		events.handler.pushMessage(new Notice());
		assertTrue(await(() -> BusTestController.notices.get() - before == 1));
	}
}
