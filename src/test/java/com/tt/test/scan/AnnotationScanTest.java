/*
 * Tests TalritiaAnnotationFactory on its own: a new factory, autowired from the Spring context,
 * scans the test bus package or is given objects one at a time. The test then reads back which
 * message instance, service object and method each message code maps to. The nested classes are
 * fixtures. TakenCode handles a code that is already taken, and BadSignature lists its parameters
 * in reverse order. Prepared has no handlers and names ModuleOffLine in noExecuteFor, and NotABean
 * is an inner class that Spring holds no bean for.
 */
package com.tt.test.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.TalritiaMessageController;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;
import com.talritia.bus.core.net.service.TalritiaServiceClass;
import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.test.bus.BusMessages.EchoReply;
import com.tt.test.bus.BusMessages.EchoRequest;
import com.tt.test.bus.BusMessages.Notice;
import com.tt.test.bus.BusTestController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = NetFrameworkApplication.class)
class AnnotationScanTest {

	@Autowired
	ApplicationContext spring;

	@TalritiaMessageController
	public static class TakenCode {
		@TalritiaMessageHandler
		public void again(TalritiaHandler handler, EchoRequest request) {
		}
	}

	@TalritiaMessageController
	public static class BadSignature {
		@TalritiaMessageHandler
		public void handle(EchoRequest request, TalritiaHandler handler) {
		}
	}

	@TalritiaMessageController
	@TalritiaServiceClass(noExecuteFor = ModuleOffLine.class)
	public static class Prepared {
	}

	/** An inner class: the component scan does not make it a bean. */
	@TalritiaMessageController
	public class NotABean {
		@TalritiaMessageHandler
		public void notice(TalritiaHandler handler, Notice notice) {
		}
	}

	@Test
	void scanMapsControllersAndRefusesTakenCodesAndBadSignatures() throws Exception {
		TalritiaAnnotationFactory factory = new TalritiaAnnotationFactory();
		// The factory is made with new, outside the context, so its dependencies are injected here
		// before it is used.
		spring.getAutowireCapableBeanFactory().autowireBean(factory);
		factory.scan("com.tt.test.bus");

		short echo = new EchoRequest().getMsgCode();
		assertTrue(factory.getTalritiaMessage(echo) instanceof EchoRequest);
		// After the scan, EchoRequest's code maps to a new message instance, to a
		// BusTestController object and to its echo method.
		assertTrue(factory.getTalritiaServiceObject(echo) instanceof BusTestController);
		assertEquals("echo", factory.getTalritiaServiceMethod(echo).getName());
		short reply = new EchoReply().getMsgCode();
		assertTrue(factory.getTalritiaMessage(reply) instanceof EchoReply);
		// EchoReply is registered as a message that can be decoded, but no handler method maps to
		// it.
		assertNull(factory.getTalritiaServiceMethod(reply));

		// A second handler for EchoRequest's code is refused with an exception, and the next line
		// checks that the existing mapping to echo is kept.
		assertThrows(Exception.class, () -> factory.registerTalritiaService(new TakenCode()));
		assertEquals("echo", factory.getTalritiaServiceMethod(echo).getName());
		// A handler has to take the handler first and the message second; the reversed order is
		// refused.
		assertThrows(Exception.class, () -> factory.registerTalritiaService(new BadSignature()));
	}

	@Test
	void registeringKeepsTheCallersObjectAndRefusesAClassSpringDoesNotHold() throws Exception {
		TalritiaAnnotationFactory factory = new TalritiaAnnotationFactory();
		spring.getAutowireCapableBeanFactory().autowireBean(factory);
		Prepared prepared = new Prepared();
		factory.registerTalritiaService(prepared);
		// Registering an object keeps that very instance. Because Prepared names ModuleOffLine in
		// noExecuteFor, ModuleOffLine's code now maps to it.
		assertSame(prepared, factory.getTalritiaServiceObject(new ModuleOffLine().getMsgCode()));

		// Registering by class through Spring fails for a class that has no bean. The next two
		// lines check that its Notice handler left no object or method mapped.
		assertThrows(Exception.class, () -> factory.registerTalritiaServiceInSpring(NotABean.class));
		assertNull(factory.getTalritiaServiceObject(new Notice().getMsgCode()));
		assertNull(factory.getTalritiaServiceMethod(new Notice().getMsgCode()));
	}
}
