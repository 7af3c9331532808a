/*
 * Checks how DefaultTalritiaServiceFactory registers handler objects. A registered handler method
 * maps its message code to a message instance, the object and the method. A noExecuteFor type maps
 * its code to a message with no method. A bad signature or a code already taken is refused with an
 * exception.
 */
package com.talritia.bus.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;
import com.talritia.bus.core.net.service.TalritiaServiceClass;
import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;
import com.talritia.bus.net.protocol.test.TestMessage;
import com.talritia.bus.net.protocol.test.TestService;

import org.junit.jupiter.api.Test;

class ServiceRegistrationTest {

	/**
	 * Its handler method lacks the TalritiaHandler first parameter that the other handlers here
	 * take, so registration must fail.
	 */
	public static class WrongParameters {
		@TalritiaMessageHandler
		public void handle(TestMessage message) {
		}
	}

	/**
	 * Handles TestMessage again, whose code TestService already holds.
	 */
	public static class SameCode {
		@TalritiaMessageHandler
		public void handleAgain(TalritiaHandler handler, TestMessage message) {
		}
	}

	@TalritiaServiceClass(noExecuteFor = ModuleOffLine.class)
	public static class ExpectsOffLine {
	}

	@Test
	void registeringTestServiceMapsItsCode() throws Exception {
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		TestService service = new TestService();
		factory.registerTalritiaService(service);

		short code = (short) 0x0B16;
		assertTrue(factory.getTalritiaMessage(code) instanceof TestMessage);
		assertSame(service, factory.getTalritiaServiceObject(code));
		assertEquals("handleTestMessage", factory.getTalritiaServiceMethod(code).getName());
		// 0x0B17 is one above the registered code and has no entry, so the lookup throws.
		assertThrows(UnknownMessageException.class, () -> factory.getTalritiaMessage((short) 0x0B17));
	}

	@Test
	void noExecuteForCodesDecodeWithoutAMethod() throws Exception {
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		factory.registerTalritiaService(new ExpectsOffLine());

		short code = new ModuleOffLine().getMsgCode();
		assertTrue(factory.getTalritiaMessage(code) instanceof ModuleOffLine);
		// Registered for decoding only: the code has a message type but no method to run.
		assertNull(factory.getTalritiaServiceMethod(code));
	}

	@Test
	void badSignaturesAndTakenCodesAreRefused() throws Exception {
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		// Nothing is registered before this attempt, so only the signature can cause the refusal.
		assertThrows(Exception.class, () -> factory.registerTalritiaService(new WrongParameters()));

		factory.registerTalritiaService(new TestService());
		Exception taken = assertThrows(Exception.class, () -> factory.registerTalritiaService(new SameCode()));
		// The refusal names the method already holding the code, which is how a clash is traced.
		assertTrue(taken.getMessage().contains("handleTestMessage"), taken.getMessage());
	}
}
