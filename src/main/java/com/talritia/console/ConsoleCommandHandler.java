package com.talritia.console;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

public class ConsoleCommandHandler {

	/**
	 * Every outcome, success or error, is written to writer as one line.
	 */
	public void handleCommand(String command, PrintWriter writer) {
		Command cmd = null;
		try {
			cmd = Command.parse(command);
			String ret = cmd.execute();
			writer.println(ret);
		} catch (InvocationTargetException e) {
			// the command's constructor threw
			writer.println(e.getTargetException().toString());
		} catch (Exception e) {
			// only a command that could not be made is not found; execute's error is shown
			writer.println(cmd == null ? "命令未找到" : e.toString());
		}
	}
}
