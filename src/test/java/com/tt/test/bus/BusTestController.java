/*
 * Serves the test modules' messages: it echoes requests with a prefix, counts one-way notices and
 * throws on request. Client messages pass through an interceptor before their handler runs.
 * Results go into static fields, so every instance, whether found by scanning or registered by
 * hand, writes to the same counters, and these are never reset between tests.
 */
package com.tt.test.bus;

import com.talritia.bus.core.net.exception.NeedReloginException;
import com.talritia.bus.core.net.exception.ProtocolException;
import com.talritia.bus.core.net.excuteService.annotation.HandlerInterceptor;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaMessageController;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;
import com.talritia.bus.core.net.service.TalritiaServiceClass;
import com.talritia.bus.net.protocol.message.ClientProtocolError;
import com.talritia.bus.net.protocol.message.NotifyNeedRelogin;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.tt.test.bus.BusMessages.ClientAnswer;
import com.tt.test.bus.BusMessages.ClientAsk;
import com.tt.test.bus.BusMessages.EchoReply;
import com.tt.test.bus.BusMessages.EchoRequest;
import com.tt.test.bus.BusMessages.FailRequest;
import com.tt.test.bus.BusMessages.Notice;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The test modules' controller; it also registers the replies they expect. */
@TalritiaMessageController
@TalritiaServiceClass(noExecuteFor = { EchoReply.class, ClientAnswer.class })
public class BusTestController {
	// Tests read differences from a value taken before sending, since earlier tests also add to
	// it.
	public static final AtomicInteger notices = new AtomicInteger();
	// Texts in the order the interceptor saw them, whether or not their handler then ran.
	public static final List<String> intercepted = new CopyOnWriteArrayList<>();
	public static final List<String> handled = new CopyOnWriteArrayList<>();

	@TalritiaMessageHandler
	public EchoReply echo(TalritiaHandler handler, EchoRequest request) {
		EchoReply reply = new EchoReply();
		reply.setText("echo:" + request.getText());
		return reply;
	}

	@TalritiaMessageHandler
	public void notice(TalritiaHandler handler, Notice notice) {
		notices.incrementAndGet();
	}

	// Any kind other than 2, including 0, throws the ProtocolException; the declared return type
	// is never produced.
	@TalritiaMessageHandler
	public EchoReply fail(TalritiaHandler handler, FailRequest request) throws ProtocolException {
		if (request.getKind() == 2)
			throw new NeedReloginException(request, "relogin");
		throw new ProtocolException(request, "bad request");
	}

	@HandlerInterceptor
	public boolean intercept(Method method, TalritiaHandler handler, TalritiaClientMessage message)
			throws ProtocolException {
		// Other client messages pass untouched.
		if (!(message instanceof ClientAsk))
			return true;
		String text = ((ClientAsk) message).getText();
		// Recorded before deciding, so a refused or vetoed text still shows up.
		intercepted.add(text);
		if ("refuse".equals(text))
			throw new ProtocolException(message, "refused");
		// Returning false vetoes the message: the handler does not run and nothing is thrown.
		return !"veto".equals(text);
	}

	@TalritiaMessageHandler
	public ClientAnswer ask(TalritiaHandler handler, ClientAsk ask) {
		handled.add(ask.getText());
		ClientAnswer answer = new ClientAnswer();
		answer.setText("answer:" + ask.getText());
		return answer;
	}

	/** Error codes are negative, which noExecuteFor refuses: a handler method registers them. */
	@TalritiaMessageHandler
	public void protocolError(TalritiaHandler handler, ClientProtocolError error) {
	}

	// Empty, like protocolError: only the parameter type matters here.
	@TalritiaMessageHandler
	public void needRelogin(TalritiaHandler handler, NotifyNeedRelogin notify) {
	}
}
