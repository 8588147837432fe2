/*
 * Splits the inbound byte stream into frames of a 4-byte length header plus a body, and turns each
 * body into a P8583Msg. Before the header is read as a length, it is checked for two special
 * cases. A policy-file request is answered and the channel closed. A "0000" heartbeat is passed on
 * as an empty string. For a logged-in user, bodies whose trade code MsgChecker selects carry an
 * 8-byte trailing MAC that must validate. Any bad length or MAC clears the buffer and closes the
 * channel.
 */
package com.server.codec;

import com.hyy.lgzx.p8583.P8583Parse;
import com.hyy.lgzx.p8583.model.P8583Msg;
import com.hyy.lgzx.p8583.utils.MiscUtils;
import com.server.util.HeartChecker;
import com.server.util.MiscTool;
import com.server.util.MsgChecker;
import com.server.util.ServerLogger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.springframework.stereotype.Component;

@Component
public class LgzxDecoder extends FrameDecoder {
	/**
	 * Largest body length accepted, exclusive; LgzxEncoder only warns when it sends more than
	 * this.
	 */
	public static final int MAX_SIZE = 40000;

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		if (buffer.readableBytes() < 4) {
			return null;
		}
		byte[] lenBytes = new byte[4];
		// The mark lets an incomplete frame rewind to its header and retry once more bytes arrive.
		buffer.markReaderIndex();
		buffer.readBytes(lenBytes);
		String header = new String(lenBytes);
		if (header.indexOf("<pol") != -1) {
			ServerLogger.info("server rec policy file request");
			channel.write("<cross-domain-policy><site-control permitted-cross-domain-policies=\"all\"/><allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>\0");
			buffer.clear();
			channel.close();
			return "";
		}
		if (header.equals("0000")) {
			HeartChecker.checkHeart(channel.getUserId());
			return "";
		}
		int len = 0;
		try {
			len = MiscUtils.bytes2Int(lenBytes);
		} catch (Exception ex) {
			ServerLogger.err(ex, "decode err!");
			buffer.clear();
			channel.close();
			return null;
		} finally {
			// If bytes2Int throws, len is still 0 here, so this also logs error size 0 while the
			// catch's return is pending.
			if (len < 3 || len >= MAX_SIZE) {
				ServerLogger.err(null, "error size:"
						+ len + " len byte:" + MiscUtils.bytes2String(lenBytes) + " userId:" + channel.getUserId() + channel.getRemoteAddress());
			}
		}
		// A body must hold at least the 3-byte trade code read below; a header length of 2 or of
		// 40000 closes the connection.
		if (len < 3 || len >= MAX_SIZE) {
			buffer.clear();
			channel.close();
			return null;
		}
		// E.g. the header says 120 but only 50 bytes follow: rewind to the mark so the header is
		// reread together with the full body on a later call.
		if (buffer.readableBytes() < len) {
			buffer.resetReaderIndex();
			return null;
		}
		byte[] bodyBytes = new byte[len];
		buffer.readBytes(bodyBytes);
		byte[] code = new byte[3];
		System.arraycopy(bodyBytes, 0, code, 0, 3);
		String tradeCode = new String(code);
		int userId = channel.getUserId();
		// The MAC covers every body byte except the last 8, which are the MAC itself; a body
		// shorter than 8 cannot hold one and is rejected.
		if (MsgChecker.CHECK && userId > 0 && MsgChecker.needCheck(tradeCode)) {
			if (bodyBytes.length < 8) {
				buffer.clear();
				channel.close();
				return null;
			}
			byte[] tempBodyBytes = new byte[bodyBytes.length - 8];
			System.arraycopy(bodyBytes, 0, tempBodyBytes, 0, tempBodyBytes.length);
			byte[] mac = new byte[8];
			System.arraycopy(bodyBytes, bodyBytes.length - 8, mac, 0, mac.length);
			byte[] key = MsgChecker.getPrivateKeys(userId);
			if (!MsgChecker.validate(tempBodyBytes, key, mac)) {
				ServerLogger.warn("check msg err.....!", userId, channel.getRemoteAddress(), tradeCode, MiscTool.bytes2Hex(tempBodyBytes) + " mac:" + MiscTool.bytes2Hex(mac));
				buffer.clear();
				channel.close();
				return null;
			}
		}
		// The whole body, MAC included, is parsed.
		P8583Msg p8583Msg = P8583Parse.decoder(bodyBytes);
		System.out.println(p8583Msg.getFieldTrim(14));
		return p8583Msg;
	}

}
