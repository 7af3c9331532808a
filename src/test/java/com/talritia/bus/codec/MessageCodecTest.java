/*
 * Round-trips messages through encode and decode, and feeds byte streams to the three MINA
 * decoders. Module and client messages must keep every body and header field, and a relay message
 * must pass its bytes on unchanged. A frame whose length field disagrees with its bytes must be
 * refused. A protobuf body must survive, and must turn to null on a CRC mismatch. An oversized
 * frame must be skipped without being held in memory.
 */
package com.talritia.bus.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.StringValue;
import com.talritia.bus.core.net.codec.TalritiaCSBMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageDecoder;
import com.talritia.bus.core.net.context.DefaultTalritiaContext;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.protocol.message.SSBTalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaBuffer;
import com.talritia.bus.net.protocol.message.TalritiaProtoBufMessage;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleResponse;
import com.talritia.bus.net.protocol.test.TestMessage;
import com.talritia.bus.net.protocol.test.TestService;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.jupiter.api.Test;

class MessageCodecTest {

	/**
	 * A protobuf-bodied message with a StringValue body under code 9.1; both constructors set the
	 * code, so the empty one can be decoded into.
	 */
	public static class TextProtoMessage extends TalritiaProtoBufMessage<StringValue> {
		public TextProtoMessage() {
			setMsgCode((byte) 9, (byte) 1);
		}

		public TextProtoMessage(StringValue value) {
			super(value);
			setMsgCode((byte) 9, (byte) 1);
		}
	}

	@Test
	void moduleMessageKeepsBodyAndHeader() {
		LoginModuleResponse sent = new LoginModuleResponse();
		sent.setCode(3);
		sent.setMsg("已被占用");
		sent.setModuleId((short) 6);
		sent.setInstanceId((short) 2);
		sent.setSrcId(0x0601);
		sent.setDstId(0x0702);
		sent.setSerial(0x06010005);

		LoginModuleResponse got = new LoginModuleResponse();
		// Decodes into a fresh instance, so every asserted value must come from the bytes; the
		// Chinese text checks that multi-byte UTF-8 survives.
		got.decode(sent.encode());

		assertEquals(sent.getMsgCode(), got.getMsgCode());
		assertEquals(3, got.getCode());
		assertEquals("已被占用", got.getMsg());
		assertEquals(6, got.getModuleId());
		assertEquals(2, got.getInstanceId());
		assertEquals(0x0601, got.getSrcId());
		assertEquals(0x0702, got.getDstId());
		assertEquals(0x06010005, got.getSerial());
		// A module message encodes with type flag 0; the client test below expects 1.
		assertEquals(0, got.getTypeFlag());
	}

	@Test
	void clientMessageKeepsEveryFieldType() {
		TestMessage sent = new TestMessage();
		sent.setSrcId(0x0B01);
		sent.setDstId(0x0C01);
		sent.setSerial(77);
		sent.setTalritiaId(1234567890123L);
		sent.setSessionId(-7);

		// The fields are cleared first because TestMessage starts with its own values, which the
		// sent copy keeps; without this, matching values would pass even if decoding skipped them.
		TestMessage got = new TestMessage();
		got.setVar1(0);
		got.setVar2((short) 0);
		got.setVar3(null);
		got.setVar4(null);
		got.setVar5(null);
		got.decode(sent.encode());

		assertEquals((short) 0x0B16, got.getMsgCode());
		assertEquals(123123130, got.getVar1());
		assertEquals((short) 231, got.getVar2());
		assertEquals("测试字符串123abc", got.getVar3());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 }, got.getVar4());
		assertArrayEquals(new String[] { "字符1", "string2", "333", "444", "字符5" }, got.getVar5());
		assertEquals(0x0B01, got.getSrcId());
		assertEquals(0x0C01, got.getDstId());
		assertEquals(77, got.getSerial());
		assertEquals(1234567890123L, got.getTalritiaId());
		assertEquals(-7, got.getSessionId());
		assertEquals(1, got.getTypeFlag());

		// the string count is one unsigned byte: 200 strings fit
		String[] many = new String[200];
		// 200 is above 127, so a count read back as a signed byte would turn negative; the 16-byte
		// start also forces putStrings to grow the buffer.
		Arrays.fill(many, "字");
		TalritiaBuffer buffer = TalritiaBuffer.allocate(16).putStrings(many).flip();
		assertArrayEquals(many, buffer.getStrings());
	}

	@Test
	void ssbMessageRelaysTheBytesUnchanged() {
		TestMessage sent = new TestMessage();
		sent.setSrcId(0x0B01);
		sent.setDstId(0x0C01);
		sent.setSerial(5);
		sent.setTalritiaId(42);
		byte[] bytes = sent.encode();

		SSBTalritiaMessage relay = new SSBTalritiaMessage();
		// With body decoding off, the relay reads only the header, yet encode must still reproduce
		// every original byte.
		relay.setDecodeBody(false);
		relay.decode(bytes);

		assertEquals(sent.getMsgCode(), relay.getMsgCode());
		assertEquals(0x0C01, relay.getDstId());
		assertArrayEquals(bytes, relay.encode());
	}

	@Test
	void framesWhoseLengthsDoNotFitAreRefused() {
		byte[] bytes = new TestMessage().encode();
		// Three bytes short of the length the header declares.
		byte[] cut = Arrays.copyOf(bytes, bytes.length - 3);
		assertThrows(IllegalArgumentException.class, () -> new TestMessage().decode(cut));

		byte[] shortTotal = bytes.clone();
		shortTotal[5] = 3; // total length 3, below the 7-byte message head
		// The total length is the big-endian int at offsets 2 to 5, after the 2-byte code; zeroing
		// offsets 2 to 4 leaves it at exactly 3.
		shortTotal[2] = shortTotal[3] = shortTotal[4] = 0;
		assertThrows(IllegalArgumentException.class, () -> new TestMessage().decode(shortTotal));
	}

	@Test
	void protoBufBodyRoundTripsAndABadCrcDecodesToNull() {
		TextProtoMessage sent = new TextProtoMessage(StringValue.of("你好 bus"));
		sent.setSerial(0x00120034);
		byte[] bytes = sent.encode();

		TextProtoMessage got = new TextProtoMessage();
		got.decode(bytes);
		assertNotNull(got.getProtoBufMsg());
		assertEquals("你好 bus", got.getProtoBufMsg().getValue());

		byte[] flipped = bytes.clone();
		flipped[bytes.length - 6] ^= 0x01; // last body byte before the 4-byte CRC
		TextProtoMessage bad = new TextProtoMessage();
		bad.decode(flipped);
		// A CRC mismatch is not thrown: decode completes and leaves the protobuf body null.
		assertNull(bad.getProtoBufMsg());
	}

	@Test
	void anOversizedFrameIsDroppedAsItArrivesAndTheNextFrameStillDecodes() throws Exception {
		// The session handler gets a context whose factory knows TestMessage's code 0x0B16, the
		// same code the oversized head claims.
		DefaultTalritiaServiceFactory factory = new DefaultTalritiaServiceFactory();
		factory.registerTalritiaService(new TestService());
		DefaultTalritiaHandler handler = new DefaultTalritiaHandler();
		handler.init(new DefaultTalritiaContext(new InetSocketAddress("127.0.0.1", 1), factory));
		// 3000 KiB is 3,072,000 bytes. The head is the first 65,536 of them. The rest holds the
		// remaining 3,006,464 zero bytes followed by one whole TestMessage, so the two reads
		// together are the oversized frame and then a normal one.
		int oversized = 3000 * 1024;
		byte[] head = ByteBuffer.allocate(64 * 1024).putShort((short) 0x0B16).putInt(oversized).array();
		byte[] next = new TestMessage().encode();
		byte[] rest = ByteBuffer.allocate(oversized - head.length + next.length).position(oversized - head.length)
				.put(next).array();

		for (CumulativeProtocolDecoder decoder : new CumulativeProtocolDecoder[] { new TalritiaMessageDecoder(),
				new TalritiaSSBMessageDecoder(), new TalritiaCSBMessageDecoder() }) {
			decoder.setTransportMetadataFragmentation(false); // keep what is left between reads, as over TCP
			ProtocolCodecSession session = new ProtocolCodecSession();
			session.setHandler(handler);
			decoder.decode(session, IoBuffer.wrap(head), session.getDecoderOutput());
			// No IoBuffer may stay in the session after the first read, so the decoder must be
			// discarding the frame's bytes rather than accumulating them.
			assertTrue(session.getAttributeKeys().stream().noneMatch(k -> session.getAttribute(k) instanceof IoBuffer),
					decoder + " buffered the oversized frame");
			decoder.decode(session, IoBuffer.wrap(rest), session.getDecoderOutput());
			// Exactly one output: the skipped frame yields nothing, and the trailing TestMessage
			// decodes whole.
			assertEquals(1, session.getDecoderOutputQueue().size(), decoder.toString());
			assertTrue(session.getDecoderOutputQueue().poll() instanceof TestMessage, decoder.toString());
		}
	}
}
