/*
 * Defines the example's request and its reply as module messages, each carrying one text and
 * setting its message code in the constructor, so an empty instance made to decode into already
 * has it.
 */
package com.tt.example;

import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

/** The example's request (code 0x40.0x01); its reply is Greeting.Reply (0x40.0x02). */
public class Greeting extends TalritiaModuleMessage {
	private String text;

	public Greeting() {
		setMsgCode((byte) 0x40, (byte) 0x01);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public static class Reply extends TalritiaModuleMessage {
		private String text;

		public Reply() {
			setMsgCode((byte) 0x40, (byte) 0x02);
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
