/*
 * Sends ClientAsk messages from module A to module B over the test bus and checks the interceptor
 * path. An answer must come back carrying the asker's session and user ids. A vetoed message is
 * seen but not run, and a refused one returns a ClientProtocolError. A negative session id is
 * still served, and a worker runs a failing bean only once.
 */
package com.tt.test.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.excuteService.bean.MessageThread;
import com.talritia.bus.core.net.excuteService.bean.TalritiaClientBean;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.ClientProtocolError;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;
import com.tt.test.bus.BusMessages.ClientAnswer;
import com.tt.test.bus.BusMessages.ClientAsk;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = NetFrameworkApplication.class)
class ClientMessageTest {

	@Autowired
	NetFrameworkService net;

	@BeforeEach
	void bus() throws Exception {
		TestBus.start(net);
	}

	/**
	 * The fixed talritiaId and the chosen session id let the tests check that the answer carries
	 * both back.
	 */
	private static ClientAsk ask(String text, int sessionId) {
		ClientAsk ask = new ClientAsk();
		ask.setText(text);
		ask.setSessionId(sessionId);
		ask.setTalritiaId(880088L);
		ask.setDstId(TestBus.B);
		return ask;
	}

	@Test
	void aClientMessageIsInterceptedThenAnsweredWithTheSendersUserInfo() throws Exception {
		ClientAnswer answer = TestBus.a.pushMessageAndWait(ask("hello", 7));
		assertEquals("answer:hello", answer.getText());
		assertEquals(7, answer.getSessionId());
		assertEquals(880088L, answer.getTalritiaId());
		// The answer is addressed back to A, the sender.
		assertEquals(TestBus.A, answer.getDstId());
		assertTrue(BusTestController.intercepted.contains("hello"));
	}

	@Test
	void aVetoedOrRefusedMessageIsNotRun() throws Exception {
		TestBus.a.pushMessage(ask("veto", 3));
		// Waiting on a second message gives the one-way veto time to pass through.
		ClientAnswer after = TestBus.a.pushMessageAndWait(ask("after veto", 3));
		assertEquals("answer:after veto", after.getText());
		assertTrue(TestBus.await(() -> BusTestController.intercepted.contains("veto")));
		// A short pause, so that a late run of the vetoed handler would be caught.
		Thread.sleep(100);
		assertFalse(BusTestController.handled.contains("veto"));

		// the interceptor's ProtocolException comes back as an error message
		TalritiaMessage refused = TestBus.a.pushMessageAndWait(ask("refuse", 3));
		assertTrue(refused instanceof ClientProtocolError, String.valueOf(refused));
		assertFalse(BusTestController.handled.contains("refuse"));
	}

	@Test
	void aBeanWhoseRunThrowsRunsOnce() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		// A worker used directly, outside the bus, with one queued bean.
		MessageThread worker = new MessageThread();
		worker.addMsgs(new TalritiaClientBean() {
			@Override
			public void received() throws Exception {
				runs.incrementAndGet();
				throw new IllegalAccessException("cannot run");
			}
		});
		Thread thread = new Thread(worker);
		thread.setDaemon(true);
		thread.start();
		// After 200 ms the count must still be 1: the worker does not rerun a bean whose received
		// threw.
		Thread.sleep(200);
		assertEquals(1, runs.get());
	}

	@Test
	void aNegativeSessionIdIsServed() throws Exception {
		ClientAnswer answer = TestBus.a.pushMessageAndWait(ask("negative", -7), 1);
		assertEquals("answer:negative", answer.getText());
		assertEquals(-7, answer.getSessionId());
	}
}
