/*
 * Writes outbound messages. Strings go out as raw bytes with no header, and P8583Msg objects are
 * framed as a length header plus the encoded body. Anything else passes through unchanged for
 * later handlers.
 */
package com.server.codec;

import com.hyy.lgzx.p8583.P8583Parse;
import com.hyy.lgzx.p8583.model.P8583Msg;
import com.hyy.lgzx.p8583.utils.MiscUtils;
import com.server.util.ServerLogger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.springframework.stereotype.Component;

@Component
public class LgzxEncoder extends OneToOneEncoder {

	@Override
	protected Object encode(final ChannelHandlerContext ctx, Channel channel, final Object msg) throws Exception {
		if (msg instanceof String) {
			ChannelBuffer channelBuffer = ChannelBuffers.dynamicBuffer();
			String data = (String) msg;
			// Uses the platform default charset; this is the path the decoder's policy-file reply
			// takes to the wire.
			channelBuffer.writeBytes(data.getBytes());
			return channelBuffer;
		} else if (!(msg instanceof P8583Msg)) {
			return msg;
		}
		return genBuff((P8583Msg) msg);
	}
	
	/**
	 * When no response code is set, sets "00" on the message object itself, then encodes it and
	 * prefixes the int2Header length of the body.
	 */
	public static ChannelBuffer genBuff(P8583Msg p8583Msg) {
		String resCode = p8583Msg.getRespCode();
		if (resCode == null || resCode.isEmpty()) {
			p8583Msg.setRespCode("00");
		}
		byte[] bodyBytes = P8583Parse.encoder(p8583Msg, new boolean[]{true});
		byte[] lenBytes = MiscUtils.int2Header(bodyBytes.length);
		// An oversized body is only logged; the frame is still built and returned.
		if (bodyBytes.length > LgzxDecoder.MAX_SIZE) {
			ServerLogger.warn("send too much data:" + p8583Msg.getTradeCode() + " size:" + bodyBytes.length);
		}
		ChannelBuffer buf = ChannelBuffers.dynamicBuffer();
		buf.writeBytes(lenBytes);
		buf.writeBytes(bodyBytes);
		return buf;
	}
}
