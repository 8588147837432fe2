/*
 * Returns the MD5 digest of a byte array, or of a string's bytes in the platform default charset,
 * using a new MessageDigest on each call.
 */
package com.server.util;

import java.security.MessageDigest;

public class MD5 {
	public static byte[] md5Encode(byte[] srcByte) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(srcByte);
		return md.digest();
	}
	
	public static byte[] md5Encode(String srcStr) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(srcStr.getBytes());
		return md.digest();
	}
}
