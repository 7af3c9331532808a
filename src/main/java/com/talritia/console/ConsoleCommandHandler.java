package com.talritia.console;

import java.io.PrintWriter;

public class ConsoleCommandHandler {

	public void handleCommand(String command, PrintWriter writer) {
		try {
			Command cmd = Command.parse(command);
			String ret = cmd.execute();
			writer.println(ret);
		} catch (Exception e) {
			writer.println("命令未找到");
		}
	}
}
