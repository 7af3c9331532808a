/*
 * Spring application event that reports a network connection state change along with the handler
 * involved.
 */
package com.tt.net.framework.event;

import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;

import org.springframework.context.ApplicationEvent;

/**
 * 用于监听网络状态
 */
public class NetConnectorEvent extends ApplicationEvent {

	public static enum State {
		ConnectFailed,

		Connected,

		Disconnected,

		Reconnected,

		ReconnectFailed
	}

	private State state;

	private AbstractTalritiaHandler handler;

	public NetConnectorEvent(State state, AbstractTalritiaHandler handler) {
		// The state, not the handler, is the event source, so getSource returns the same value as
		// getState; EventObject rejects a null state.
		super(state);
		this.state = state;
		this.handler = handler;
	}

	public State getState() {
		return state;
	}

	public AbstractTalritiaHandler getHandler() {
		return handler;
	}
}
