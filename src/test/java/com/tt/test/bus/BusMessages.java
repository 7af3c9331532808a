package com.tt.test.bus;

import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

/** The messages the test modules send each other. */
public final class BusMessages {

	/** Answered with an EchoReply. */
	public static class EchoRequest extends TalritiaModuleMessage {
		private String text;

		/**
		 * Module messages here use main code 0x30 and client messages use 0x31. Each sub code must
		 * be unique within its main code.
		 */
		public EchoRequest() {
			setMsgCode((byte) 0x30, (byte) 1);
		}

		public EchoRequest(String text) {
			// this() sets the message code.
			this();
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public static class EchoReply extends TalritiaModuleMessage {
		private String text;

		public EchoReply() {
			setMsgCode((byte) 0x30, (byte) 2);
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/** One way: counted, never answered. */
	public static class Notice extends TalritiaModuleMessage {
		/**
		 * There are no fields. Only the arrival of a Notice is counted.
		 */
		public Notice() {
			setMsgCode((byte) 0x30, (byte) 3);
		}
	}

	/** Its handler throws: kind 1 a ProtocolException, kind 2 a NeedReloginException. */
	public static class FailRequest extends TalritiaModuleMessage {
		/**
		 * Any kind other than 2, not only 1, gives a ProtocolException.
		 */
		private int kind;

		public FailRequest() {
			setMsgCode((byte) 0x30, (byte) 4);
		}

		public int getKind() {
			return kind;
		}

		public void setKind(int kind) {
			this.kind = kind;
		}
	}

	/** A client message: run on the worker threads after the interceptor. */
	public static class ClientAsk extends TalritiaClientMessage {
		private String text;

		/**
		 * The text steers the interceptor: "veto" skips the handler, "refuse" throws, and anything
		 * else is answered.
		 */
		public ClientAsk() {
			setMsgCode((byte) 0x31, (byte) 1);
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public static class ClientAnswer extends TalritiaClientMessage {
		private String text;

		public ClientAnswer() {
			setMsgCode((byte) 0x31, (byte) 2);
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
