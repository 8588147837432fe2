/*
 * Stand-in for the P8583 message library's helpers: the frame's 4-character ASCII hex length
 * header (see README) and a readable rendering of bytes for the log.
 */
package com.hyy.lgzx.p8583.utils;

import java.nio.charset.StandardCharsets;

public class MiscUtils {

	public static byte[] int2Header(int length) {
		return String.format("%04X", length).getBytes(StandardCharsets.US_ASCII);
	}

	public static int bytes2Int(byte[] header) {
		String text = new String(header, StandardCharsets.US_ASCII);
		if (!text.matches("[0-9A-Fa-f]{4}")) {
			throw new IllegalArgumentException("not a length header: " + bytes2String(header));
		}
		return Integer.parseInt(text, 16);
	}

	/**
	 * Printable ASCII as it is, any other byte as [hex].
	 */
	public static String bytes2String(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b >= 0x20 && b < 0x7f) {
				sb.append((char) b);
			} else {
				sb.append(String.format("[%02X]", b & 0xff));
			}
		}
		return sb.toString();
	}
}
