/*
 * Listener told when a handler's connection flag turns on or off.
 */
package com.talritia.bus.core.net.handler;

@FunctionalInterface
public interface ITalritiaHandlerEvent {
	public static enum HandlerEvent {
		Connected, Disconnected
	}

    void onHandlerEvent(HandlerEvent event);
}
