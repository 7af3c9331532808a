/*
 * Turns each incoming Greeting into a Reply that names the module the greeting was addressed to
 * and quotes its text; returning the Reply from the handler method is what answers the sender.
 */
package com.tt.example;

import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaMessageController;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;
import com.talritia.bus.core.net.service.TalritiaServiceClass;

/** Answers a Greeting; registers the Reply so that the sender can decode it. */
@TalritiaMessageController
@TalritiaServiceClass(noExecuteFor = Greeting.Reply.class)
public class GreetingController {

	@TalritiaMessageHandler
	public Greeting.Reply greet(TalritiaHandler handler, Greeting greeting) {
		Greeting.Reply reply = new Greeting.Reply();
		// The destination id is this module's own id as the sender addressed it; %04x pads it to
		// four hex digits, so 0x0C01 prints as 0x0c01.
		reply.setText(String.format("module 0x%04x got \"%s\"", greeting.getDstId(), greeting.getText()));
		return reply;
	}
}
