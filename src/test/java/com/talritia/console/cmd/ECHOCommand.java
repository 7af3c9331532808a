package com.talritia.console.cmd;

import com.talritia.console.Command;

/** A console command for the tests: answers its parameters joined by spaces. */
public class ECHOCommand extends Command {

	public ECHOCommand(String cmd, String... params) {
		super(cmd, params);
	}

	@Override
	public String execute() {
		// Only the parameters are echoed, not the command word, so "echo a b" answers "a b".
		return String.join(" ", params);
	}

	@Override
	public String getHelpString() {
		return "echo <text>";
	}
}
