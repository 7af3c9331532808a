package com.tt.test.bus;

import com.talritia.bus.IConnectCallback;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.stub.BusStandIn;
import com.tt.net.framework.NetConnector;
import com.tt.net.framework.NetFrameworkService;
import com.tt.net.framework.event.NetConnectorEvent.State;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** One in-process bus stand-in, and modules A (0x0A01) and B (0x0B01) logged in to it by scan. */
public final class TestBus {
	public static final String SCAN = "com.tt.test.bus";
	/**
	 * Global ids of the modules logged in by start: module 10 instance 1 gives 0x0A01, module 11
	 * instance 1 gives 0x0B01.
	 */
	public static final int A = 0x0A01, B = 0x0B01;

	/**
	 * Stays 0 until start has run; start uses that to run its setup only once.
	 */
	public static int port;
	public static AbstractTalritiaHandler a, b;

	/** The states a connect callback got, with the handler it was handed. */
	public static class Events implements IConnectCallback {
		public final BlockingQueue<State> states = new LinkedBlockingQueue<>();
		/**
		 * Volatile because the callback writes it on a network thread while a test thread reads
		 * it.
		 */
		public volatile AbstractTalritiaHandler handler;

		@Override
		public void on(State type, AbstractTalritiaHandler messageHandler) {
			handler = messageHandler;
			// The handler is stored before the state is queued, so a thread that takes the state
			// from the queue also sees the handler.
			states.add(type);
		}

		public State next() throws InterruptedException {
			// Returns null if no state arrives within 20 s, which callers treat as a failed
			// connect.
			return states.poll(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Synchronized so that concurrent first callers cannot start two buses or log the modules in
	 * twice.
	 */
	public static synchronized void start(NetFrameworkService net) throws Exception {
		if (port != 0)
			return;
		port = freePort();
		BusStandIn.start(port);
		a = loggedIn(net, (short) 10, (short) 1);
		b = loggedIn(net, (short) 11, (short) 1);
	}

	private static AbstractTalritiaHandler loggedIn(NetFrameworkService net, short module, short instance)
			throws Exception {
		Events events = new Events();
		NetConnector connector = net.connect("127.0.0.1", port, module, instance, SCAN, "normal", events);
		// The first event must be Connected, and the module must then log in within await's ten
		// seconds, or start fails.
		if (events.next() != State.Connected || !await(connector::isModuleLogin))
			throw new IllegalStateException("module " + module + " did not log in");
		return events.handler;
	}

	/** A free port. */
	public static int freePort() throws Exception {
		// Starts at a random port from 20000 to 29999 and moves upward until a ServerSocket can
		// bind. The socket is closed again when the port number is returned.
		for (int port = 20000 + (int) (Math.random() * 10000);; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (java.io.IOException taken) {
			}
		}
	}

	/**
	 * Checks every 50 ms, up to 200 times (about ten seconds), then evaluates the condition once
	 * more, so the result reflects the last check.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}
}
