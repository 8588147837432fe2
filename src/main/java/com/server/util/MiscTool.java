/*
 * Turns bytes into lowercase hex, two digits each: {0x0A, (byte) 0xFF} gives "0aff".
 */
package com.server.util;

public class MiscTool {
	public static String bytes2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
