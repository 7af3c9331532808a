package com.talritia.bus.core.net.exception;

/**
 * Signals a failure in a login module. AbstractTalritiaBean only logs it and sends no reply.
 */
@SuppressWarnings("serial")
public class LoginModuleException extends Exception {

	public LoginModuleException() {
	}

	/**
	 * @param message
	 */
	public LoginModuleException(final String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public LoginModuleException(final Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public LoginModuleException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public LoginModuleException(final String message, final Throwable cause,
			final boolean enableSuppression, final boolean writableStackTrace) {
		// The suppression and stack-trace flags are accepted but not passed to super, so the
		// defaults always apply.
		super(message, cause);
	}

}
