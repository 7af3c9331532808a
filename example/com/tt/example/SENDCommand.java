/*
 * Console command that builds a Greeting from its parameters and sends it through the bus handler
 * the module got on connecting. It then blocks for the answer and turns it into the console's
 * reply line.
 */
package com.tt.example;

import com.talritia.bus.net.protocol.message.loginmodule.ModuleOffLine;
import com.talritia.console.Command;

/** {@code send GLOBAL_ID_HEX TEXT...}: sends TEXT to that module and answers with its reply. */
public class SENDCommand extends Command {

	public SENDCommand(String cmd, String... params) {
		super(cmd, params);
	}

	@Override
	public String execute() {
		if (params.length < 2)
			return getHelpString();
		// The handler is set only by the connect callback, so nothing can be sent before the bus
		// connection is up.
		if (ExampleModule.handler == null)
			return "not connected to the bus";
		Greeting greeting = new Greeting();
		// The id is parsed as hex without a prefix, so 0c01 gives 3073.
		greeting.setDstId(Integer.parseInt(params[0], 16));
		greeting.setText(String.join(" ", java.util.Arrays.copyOfRange(params, 1, params.length)));
		try {
			Object reply = ExampleModule.handler.pushMessageAndWait(greeting);
			if (reply instanceof ModuleOffLine)
				return String.format("module 0x%04x is not on the bus", ((ModuleOffLine) reply).getOfflineModule());
			return reply instanceof Greeting.Reply ? ((Greeting.Reply) reply).getText() : String.valueOf(reply);
		} catch (java.util.concurrent.TimeoutException e) {
			return "no reply";
		}
	}

	@Override
	public String getHelpString() {
		return "send GLOBAL_ID_HEX TEXT";
	}
}
