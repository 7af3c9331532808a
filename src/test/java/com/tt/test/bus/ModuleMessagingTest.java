package com.tt.test.bus;

import static com.tt.test.bus.TestBus.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.handler.IReturnMessage.ReturnCode;
import com.talritia.bus.core.net.listener.TalritiaMessageListenerService;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.ClientProtocolError;
import com.talritia.bus.net.protocol.message.NotifyNeedRelogin;
import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;
import com.tt.test.bus.BusMessages.EchoReply;
import com.tt.test.bus.BusMessages.EchoRequest;
import com.tt.test.bus.BusMessages.FailRequest;
import com.tt.test.bus.BusMessages.Notice;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = NetFrameworkApplication.class)
class ModuleMessagingTest {

	@Autowired
	NetFrameworkService net;

	@BeforeEach
	void bus() throws Exception {
		// After the first call this returns at once, so the same bus and modules serve every test,
		// whichever test class runs first.
		TestBus.start(net);
	}

	/**
	 * Sets the destination global id and returns the same instance with its own type, so a message
	 * can be addressed and sent in one expression.
	 */
	private static <T extends TalritiaMessage> T to(int dstId, T msg) {
		msg.setDstId(dstId);
		return msg;
	}

	@Test
	void aRequestIsAnsweredThroughTheBus() throws Exception {
		// B's echo handler answers with "echo:" plus the text, and the reply comes back addressed
		// to A, the sender, so its dstId is A's id.
		EchoReply reply = TestBus.a.pushMessageAndWait(to(TestBus.B, new EchoRequest("你好")));
		assertEquals("echo:你好", reply.getText());
		assertEquals(TestBus.A, reply.getDstId());
	}

	@Test
	void aBurstOfOneWayMessagesAllArrives() throws Exception {
		// Counted as a difference because earlier tests may already have raised this static
		// counter.
		int before = BusTestController.notices.get();
		for (int i = 0; i < 200; i++)
			TestBus.a.pushMessage(to(TestBus.B, new Notice()));
		// await polls for about ten seconds; if all 200 have not arrived by then, the failure
		// message shows how many did.
		assertTrue(await(() -> BusTestController.notices.get() - before == 200),
				"arrived: " + (BusTestController.notices.get() - before));
	}

	@Test
	void everyCallbackOfABurstGetsItsReply() throws Exception {
		AtomicInteger success = new AtomicInteger();
		for (int i = 0; i < 300; i++) {
			// Each callback captures its own text, so the count only rises when a reply is matched
			// to its own request and not to another one in the burst.
			String text = "n" + i;
			TestBus.a.pushMessage(to(TestBus.B, new EchoRequest(text)), (code, msg) -> {
				if (code == ReturnCode.Success && ("echo:" + text).equals(((EchoReply) msg).getText()))
					success.incrementAndGet();
			});
		}
		assertTrue(await(() -> success.get() == 300), "success: " + success.get());
	}

	@Test
	void anUnansweredCallbackTimesOutAfterAboutTenSeconds() throws Exception {
		// The callback gets a code and a message, so each goes into its own future and the test
		// can check both.
		CompletableFuture<ReturnCode> result = new CompletableFuture<>();
		CompletableFuture<TalritiaMessage> message = new CompletableFuture<>();
		long start = System.currentTimeMillis();
		// A Notice gets no reply, so the only way this callback can be called is by the
		// framework's timeout.
		TestBus.a.pushMessage(to(TestBus.B, new Notice()), (code, msg) -> {
			message.complete(msg);
			result.complete(code);
		});
		// Waiting up to 15 s bounds the test while leaving room for the expected timeout of about
		// 10 s.
		assertEquals(ReturnCode.Timeout, result.get(15, TimeUnit.SECONDS));
		long took = System.currentTimeMillis() - start;
		// The 10000 to 14000 ms window accepts some scheduling delay but would catch a timeout
		// that fires too early or far too late.
		assertTrue(took >= 10000 && took < 14000, "took " + took);
		// On a timeout the callback gets a null message.
		assertNull(message.get());
	}

	@Test
	void handlerExceptionsComeBackAsErrorMessages() throws Exception {
		FailRequest bad = new FailRequest();
		// Kind 1 has to come back as a ClientProtocolError with main type 0x30, sub type 4 and the
		// text "bad request". Kind 2, below, has to come back as a NotifyNeedRelogin instead.
		bad.setKind(1);
		ClientProtocolError error = TestBus.a.pushMessageAndWait(to(TestBus.B, bad));
		assertEquals(0x30, error.getErrorMainType());
		assertEquals(4, error.getErrorSubType());
		assertEquals("bad request", error.getMessage());

		FailRequest relogin = new FailRequest();
		relogin.setKind(2);
		TalritiaMessage notify = TestBus.a.pushMessageAndWait(to(TestBus.B, relogin));
		assertTrue(notify instanceof NotifyNeedRelogin, String.valueOf(notify));
	}

	@Test
	void aMessageForAnAbsentModuleComesBackAsModuleOffLine() throws Exception {
		// No module is held under 0x6363, so the bus answers with ModuleOffLine, names that id as
		// the offline module, and sends it under the request's serial so this blocking call gets
		// it.
		ModuleOffLine offLine = TestBus.a.pushMessageAndWait(to(0x6363, new EchoRequest("anyone?")));
		assertEquals(0x6363, offLine.getOfflineModule());
	}

	@Test
	void aListenerFiresOnce() throws Exception {
		AtomicInteger fired = new AtomicInteger();
		int before = BusTestController.notices.get();
		// Two Notices are sent, but the listener must count only one of them; the sleep after both
		// have arrived gives a late second call time to show up.
		TalritiaMessageListenerService.getService().listen(new Notice().getMsgCode(), msg -> fired.incrementAndGet());
		TestBus.a.pushMessage(to(TestBus.B, new Notice()));
		TestBus.a.pushMessage(to(TestBus.B, new Notice()));
		assertTrue(await(() -> BusTestController.notices.get() - before == 2));
		Thread.sleep(200);
		assertEquals(1, fired.get());
	}
}
