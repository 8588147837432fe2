/*
 * Tests the codecs without a network. A frame from LgzxEncoder.genBuff is fed to a LgzxDecoder
 * inside Netty's DecoderEmbedder in two pieces. MsgEncoder's AMF3 output is then read back through
 * MsgDecoder's shared context.
 */
package com.server.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.hyy.lgzx.p8583.model.P8583Msg;

import flex.messaging.io.amf.Amf3Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

public class CodecTest {

	@Test
	public void frameSplitInTwoDecodesOnceWholeAndHeartbeatYieldsNoMessage() {
		P8583Msg msg = new P8583Msg();
		msg.setTradeCode("usr002");
		msg.setField(2, 42);
		msg.setField(3, "你好 world");
		ChannelBuffer frame = LgzxEncoder.genBuff(msg);
		DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(new LgzxDecoder());

		// readSlice moves the frame's reader index past these 10 bytes, and with only part of a
		// frame the decoder must emit nothing yet.
		decoder.offer(frame.readSlice(10));
		assertNull(decoder.poll());
		decoder.offer(frame);
		P8583Msg back = (P8583Msg) decoder.poll();
		assertEquals("usr002", back.getTradeCode());
		assertEquals("42", back.getFieldTrim(2));
		assertEquals("你好 world", back.getFieldTrim(3));
		// The response code was never set, yet it comes back as "00", so genBuff's frame carries
		// one.
		assertEquals("00", back.getRespCode());
		assertNull(decoder.poll());

		decoder.offer(ChannelBuffers.wrappedBuffer("0000".getBytes()));
		// "0000" is a header of length zero, a heartbeat, and it must produce no P8583Msg;
		// instanceof also accepts null or some other object.
		assertFalse(decoder.poll() instanceof P8583Msg);
	}

	@Test
	public void amf3SerializeAndDeserialize() throws Exception {
		byte[] text = MsgEncoder.serializeToByte("abc");
		ChannelBuffer framed = MsgEncoder.serialize("abc");
		assertEquals(text.length, framed.readInt());
		// serialize puts a 4-byte length in front of the AMF3 bytes, so after readInt the rest
		// equals the plain serialization.
		assertEquals(ChannelBuffers.wrappedBuffer(text), framed);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(text);
		bytes.write(MsgEncoder.serializeToByte(7.0));
		Amf3Input in = new Amf3Input(MsgDecoder.context);
		in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The stream holds only two values, yet three types are given, so the expected result
		// shows the Object slot filled with null without consuming one, and the double 7.0 turned
		// into the long 7.
		Object[] params = MsgDecoder.deSerialize(new Class<?>[] {Object.class, String.class, long.class}, in);
		assertArrayEquals(new Object[] {null, "abc", 7L}, params);
	}
}
