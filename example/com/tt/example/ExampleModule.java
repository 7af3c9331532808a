package com.tt.example;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.console.Command;
import com.talritia.console.ConsoleCommandHandler;
import com.talritia.console.OpenConsoleThread;
import com.tt.net.framework.NetFrameworkApplication;
import com.tt.net.framework.NetFrameworkService;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An example module: logs in to the bus at 127.0.0.1:BUS_PORT and opens a console on
 * CONSOLE_PORT whose SEND command greets another module.
 *
 * Args: BUS_PORT MODULE_ID INSTANCE_ID CONSOLE_PORT
 */
public class ExampleModule {

	/** The handler the connect callback hands over; commands send through it. */
	static volatile AbstractTalritiaHandler handler;

	/**
	 * Fewer than four arguments, or one that is not a number, fails here before Spring starts.
	 */
	public static void main(String[] args) throws Exception {
		int busPort = Integer.parseInt(args[0]);
		short moduleId = Short.parseShort(args[1]);
		short instanceId = Short.parseShort(args[2]);
		int consolePort = Integer.parseInt(args[3]);

		ConfigurableApplicationContext spring = SpringApplication.run(NetFrameworkApplication.class);
		NetFrameworkService net = spring.getBean(NetFrameworkService.class);
		// The callback stores the handler that SEND sends through. Until it runs, handler stays
		// null and SEND answers "not connected to the bus".
		net.connect("127.0.0.1", busPort, moduleId, instanceId, "com.tt.example", "normal", (state, messageHandler) -> {
			handler = messageHandler;
			System.out.println("bus: " + state);
		});

		// SEND finds SENDCommand only through this package. It is set before the console thread
		// starts.
		Command.setCmdPackage("com.tt.example");
		new Thread(new OpenConsoleThread(consolePort, new ConsoleCommandHandler())).start();
	}
}
