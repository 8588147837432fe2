/*
 * Compresses a whole byte array into one zlib stream in memory.
 */
package com.server.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class CompressUtil {
	/**
	 * zlib压缩，Flash的ByteArray.uncompress可解
	 */
	public static byte[] compressBytes(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		// Each deflate call returns at most 1024 bytes, so the loop runs until finished() reports
		// that all output has been taken.
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}
}
