package com.talritia.bus.core.net.exception;

/**
 * Thrown when a message code or message class has no registered message type; the decoders catch
 * it to skip or relay the package.
 */
@SuppressWarnings("serial")
public class UnknownMessageException extends Exception {

	/**
	 * @param message
	 */
	public UnknownMessageException(final String message) {
		// This is a checked exception, so every lookup caller must catch or declare it.
		super(message);
	}

}
