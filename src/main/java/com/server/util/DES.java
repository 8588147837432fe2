/*
 * Static DES helpers over the JCA: one makes a random key, the other encrypts bytes under a raw
 * key.
 */
package com.server.util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
	/**
	 * 新的随机DES密钥
	 */
	public static byte[] createDesKey() throws Exception {
		return KeyGenerator.getInstance("DES").generateKey().getEncoded();
	}

	/**
	 * 用key加密data
	 */
	public static byte[] desEncode(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		// DESKeySpec reads the first 8 bytes of key and throws InvalidKeyException when there are
		// fewer.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
		return cipher.doFinal(data);
	}
}
