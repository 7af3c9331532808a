/*
 * Base for console commands built by reflection from a typed line: parse maps the first word to a
 * class and constructs it, and subclasses supply execute and help text.
 */
package com.talritia.console;

import java.lang.reflect.Constructor;

public abstract class Command {
	public String cmd;
	public String[] params;

	private static String cmdPackage = null;

	public Command(String cmd, String... params) {
		this.cmd = cmd;
		this.params = params;
	}

	public static void setCmdPackage(String pkg) {
		cmdPackage = pkg;
	}

	public abstract String execute();

	public abstract String getHelpString();

	/**
	 * Splits on single spaces: "help a b" loads HELPCommand from cmdPackage, or else this package,
	 * with params [a, b] through a public (String, String[]) constructor. A missing class throws,
	 * and input of only spaces gives null.
	 */
	public static Command parse(String command) throws Exception {
		String[] strs = command.split(" ");
		if (strs != null && strs.length > 0) {
			String cmd = strs[0].toUpperCase();
			String[] params = new String[strs.length - 1];
			if (params.length > 0)
				System.arraycopy(strs, 1, params, 0, params.length);
			String pkg = Command.class.getPackage().getName();

			if (cmdPackage != null)
				pkg = cmdPackage;

			String clsName = pkg + "." + cmd + "Command";

			Class<Command> clazz = null;
			try {
				clazz = (Class<Command>) Class.forName(clsName);
			} catch (Exception e) {
				throw e;
			}
			Constructor<Command> cons = clazz
					.getConstructor(new Class[] { String.class, String[].class });
			return cons.newInstance(new Object[] { cmd, params });
		}
		return null;
	}
}
