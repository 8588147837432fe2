/*
 * Stand-in for the P8583 message library's codec. A body is the 6-character trade code, a
 * 16-character hex bitmap of the fields present (bit 1 leftmost), then each present field in
 * ascending order as a 4-digit decimal byte length and its UTF-8 text. See README.
 */
package com.hyy.lgzx.p8583;

import com.hyy.lgzx.p8583.model.P8583Msg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class P8583Parse {

	/**
	 * Field 39, the response code, is written only when withRespCode is true.
	 */
	public static byte[] encoder(P8583Msg msg, boolean... withRespCode) {
		boolean respCode = withRespCode.length > 0 && withRespCode[0];
		long bitmap = 0;
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		for (int no = 1; no <= 64; no++) {
			String text = msg.getFieldTrim(no);
			if (text == null || (no == P8583Msg.RESP_CODE && !respCode)) {
				continue;
			}
			bitmap |= 1L << (64 - no);
			byte[] value = text.getBytes(StandardCharsets.UTF_8);
			byte[] len = String.format("%04d", value.length).getBytes(StandardCharsets.US_ASCII);
			fields.write(len, 0, len.length);
			fields.write(value, 0, value.length);
		}
		String head = msg.getTradeCode() + String.format("%016X", bitmap);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
		body.write(fields.toByteArray(), 0, fields.size());
		return body.toByteArray();
	}

	/**
	 * Reads the fields that the bitmap names; trailing bytes (such as a MAC) are ignored.
	 */
	public static P8583Msg decoder(byte[] body) {
		P8583Msg msg = new P8583Msg();
		msg.setTradeCode(new String(body, 0, 6, StandardCharsets.US_ASCII));
		long bitmap = Long.parseUnsignedLong(new String(body, 6, 16, StandardCharsets.US_ASCII), 16);
		int pos = 22;
		for (int no = 1; no <= 64; no++) {
			if ((bitmap & (1L << (64 - no))) != 0) {
				int len = Integer.parseInt(new String(body, pos, 4, StandardCharsets.US_ASCII));
				msg.setField(no, new String(body, pos + 4, len, StandardCharsets.UTF_8));
				pos += 4 + len;
			}
		}
		return msg;
	}
}
