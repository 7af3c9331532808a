/*
 * Starts a console on a free port with the test command package and talks to it over a socket. A
 * known command answers with its output; an unknown word or an empty line gets the not-found
 * answer.
 */
package com.talritia.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConsoleTest {

	@Test
	void aTypedLineRunsItsCommandAndUnknownOnesAreNotFound() throws Exception {
		int port;
		// Binding port 0 picks a free port, which is closed again so the console can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Command.setCmdPackage("com.talritia.console.cmd");
		Thread console = new Thread(new OpenConsoleThread(port, new ConsoleCommandHandler()));
		// Daemon, because listen never returns.
		console.setDaemon(true);
		console.start();

		try (Socket socket = connect(port);
				PrintWriter out = new PrintWriter(
						new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			out.println("echo 你好 bus");
			assertEquals("你好 bus", in.readLine());
			out.println("nosuch 1");
			assertEquals("命令未找到", in.readLine());
			out.println("");
			assertEquals("命令未找到", in.readLine());
		}
	}

	private static Socket connect(int port) throws Exception {
		// Retries while the console thread is still binding: up to 52 attempts 100 ms apart, about
		// 5.1 s, before the last ConnectException is thrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
