package com.talritia.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a TCP port as a line console: each line a connected user types is handed to the
 * ConsoleCommandHandler, whose answer goes back on the same connection, in UTF-8.
 */
public class Console {
	private static final Logger log = LoggerFactory.getLogger(Console.class);

	/**
	 * Blocks while the port is served; each connection is read on a thread of its own.
	 */
	public void listen(int port, ConsoleCommandHandler handler) {
		// If accept fails, the server socket closes and listen returns. Connections already
		// accepted keep their own threads.
		try (ServerSocket server = new ServerSocket(port)) {
			log.info("console listening on port {}", port);
			while (true) {
				Socket socket = server.accept();
				// Each connection gets its own thread, so an idle user never blocks accept or
				// another user.
				new Thread(() -> serve(socket, handler), "Console-" + socket.getPort()).start();
			}
		} catch (IOException e) {
			log.error("console on port " + port + " stopped", e);
		}
	}

	private void serve(Socket socket, ConsoleCommandHandler handler) {
		try (Socket s = socket;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter writer = new PrintWriter(
						new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line;
			// readLine gives null when the peer closes. That ends the loop, and the
			// try-with-resources closes the socket.
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed, so a blank line reaches the handler as an empty string.
				handler.handleCommand(line.trim(), writer);
			}
		} catch (IOException e) {
			log.debug("console connection closed", e);
		}
	}
}
