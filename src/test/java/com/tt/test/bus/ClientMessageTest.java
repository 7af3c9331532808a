package com.tt.test.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;
import com.tt.test.bus.BusMessages.ClientAnswer;
import com.tt.test.bus.BusMessages.ClientAsk;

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
		assertEquals(TestBus.A, answer.getDstId());
		assertTrue(BusTestController.intercepted.contains("hello"));
	}

	@Test
	void aVetoedMessageIsNotRun() throws Exception {
		TestBus.a.pushMessage(ask("veto", 3));
		ClientAnswer after = TestBus.a.pushMessageAndWait(ask("after veto", 3));
		assertEquals("answer:after veto", after.getText());
		assertTrue(TestBus.await(() -> BusTestController.intercepted.contains("veto")));
		Thread.sleep(100);
		assertFalse(BusTestController.handled.contains("veto"));
	}

	@Test
	void aNegativeSessionIdIsServed() throws Exception {
		ClientAnswer answer = TestBus.a.pushMessageAndWait(ask("negative", -7), 1);
		assertEquals("answer:negative", answer.getText());
		assertEquals(-7, answer.getSessionId());
	}
}
