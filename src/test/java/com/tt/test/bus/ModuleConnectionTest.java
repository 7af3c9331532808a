/*
 * Connects modules to the shared test bus, and in one test to a separate bus process, following
 * each connection through the states reported to its callback. It checks that a duplicate module
 * id is refused while the first holder stays logged in. A module with its own factory and the bus
 * codec must serve requests and a 200-message burst. A client connection must log in. A module
 * must log in again after the bus restarts, with the dropped connection's resources released.
 */
package com.tt.test.bus;

import static com.tt.test.bus.TestBus.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.system.DefaultModuleService;
import com.tt.net.framework.NetConnector;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;
import com.tt.net.framework.event.NetConnectorEvent.State;
import com.tt.test.bus.BusMessages.EchoReply;
import com.tt.test.bus.BusMessages.EchoRequest;
import com.tt.test.bus.BusMessages.Notice;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(classes = NetFrameworkApplication.class)
class ModuleConnectionTest {

	@Autowired
	NetFrameworkService net;

	@BeforeEach
	void bus() throws Exception {
		TestBus.start(net);
	}

	@Test
	void aScannedModuleLogsInAndATakenIdIsRefused() throws Exception {
		TestBus.Events events = new TestBus.Events();
		NetConnector first = net.connect("127.0.0.1", TestBus.port, (short) 20, (short) 1, TestBus.SCAN, "normal",
				events);
		assertEquals(State.Connected, events.next());
		// Login completes asynchronously after Connected, so it is polled.
		assertTrue(await(first::isModuleLogin));

		TestBus.Events dupEvents = new TestBus.Events();
		NetConnector dup = net.connect("127.0.0.1", TestBus.port, (short) 20, (short) 1, TestBus.SCAN, "normal",
				dupEvents);
		assertEquals(State.Connected, dupEvents.next());
		// The attribute appears once the bus has answered the login, so the refusal is checked
		// only after the answer has arrived.
		assertTrue(await(() -> dupEvents.handler.getTalritiaContext().getAttribute("talritia.module.login") != null));
		assertFalse(dup.isModuleLogin());
		assertTrue(first.isModuleLogin());
	}

	@Test
	void aModuleWithItsOwnFactoryAndTheBusCodecServesItsObjects() throws Exception {
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		factory.registerTalritiaService(new DefaultModuleService());
		factory.registerTalritiaService(new BusTestController());
		TestBus.Events events = new TestBus.Events();
		// Module 12, instance 1 is reached below as 0x0C01.
		NetConnector c = net.connect("127.0.0.1", TestBus.port, (short) 12, (short) 1, factory, null, "bus", events);
		assertEquals(State.Connected, events.next());
		assertTrue(await(c::isModuleLogin));

		EchoRequest request = new EchoRequest("to c");
		request.setDstId(0x0C01);
		EchoReply reply = TestBus.a.pushMessageAndWait(request);
		assertEquals("echo:to c", reply.getText());

		// a burst through the bus codec all arrives
		int before = BusTestController.notices.get();
		for (int i = 0; i < 200; i++) {
			Notice notice = new Notice();
			notice.setDstId(0x0C01);
			TestBus.a.pushMessage(notice);
		}
		// Counted as a difference because the notice counter is static and shared with other
		// tests.
		assertTrue(await(() -> BusTestController.notices.get() - before == 200),
				"arrived: " + (BusTestController.notices.get() - before));
	}

	@Test
	void aClientConnectionLogsIn() throws Exception {
		TestBus.Events events = new TestBus.Events();
		NetConnector client = net.clientConnect("127.0.0.1", TestBus.port, (short) 13, (short) 1, TestBus.SCAN,
				events);
		assertEquals(State.Connected, events.next());
		assertTrue(await(client::isModuleLogin));
	}

	@Test
	void aModuleLogsInAgainWhenTheBusComesBack() throws Exception {
		// A bus of its own, so stopping it leaves the shared test bus running for other tests.
		int port = TestBus.freePort();
		Process bus = startBus(port);
		try {
			TestBus.Events events = new TestBus.Events();
			NetConnector module = net.connect("127.0.0.1", port, (short) 14, (short) 1, TestBus.SCAN, "normal",
					events);
			assertEquals(State.Connected, events.next());
			assertTrue(await(module::isModuleLogin));
			// Read before the drop, so the old connector can be checked after reconnecting.
			NioSocketConnector dropped = (NioSocketConnector) ReflectionTestUtils.getField(module, "nioConnector");

			bus.destroy();
			// Waits up to 10 s for the process to end before expecting Disconnected.
			bus.waitFor(10, TimeUnit.SECONDS);
			assertEquals(State.Disconnected, events.next());

			// Started on the same port and assigned to bus, so that the finally block stops this
			// process.
			bus = startBus(port);
			assertEquals(State.Reconnected, events.next());
			// the dropped connection's connector and thread pool are released
			assertTrue(dropped.isDisposed());
			// The executor behind the threadPool filter must be shut down too, so a reconnect does
			// not leave a pool behind.
			assertTrue(((ExecutorService) ((ExecutorFilter) dropped.getFilterChain().get("threadPool")).getExecutor())
					.isShutdown());
			AbstractTalritiaHandler handler = events.handler;
			// the module id is cleared on reconnecting and set again by the bus's login answer
			assertTrue(await(() -> handler.getTalritiaContext().getAttribute("talritia.moduleid") != null));
			assertTrue(module.isModuleLogin());
		} finally {
			bus.destroy();
		}
	}

	private static Process startBus(int port) throws Exception {
		// Runs the bus in a child JVM from the same java binary and classpath, with its output
		// discarded.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.talritia.stub.BusStandIn",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}
}
