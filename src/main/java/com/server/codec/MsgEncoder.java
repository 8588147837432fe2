/*
 * Serializes objects to AMF3 through one shared SerializationContext with legacyCollection set.
 * The result is either a Netty buffer with a 4-byte length prefix or bare bytes.
 */
package com.server.codec;

import com.server.util.CompressUtil;
import com.server.util.ServerLogger;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Output;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class MsgEncoder {
	/**
	 * False as declared, so serialize sends AMF bytes uncompressed unless this is changed.
	 */
	private static boolean compress = false;
	private static SerializationContext context = new SerializationContext();
	static {
		context.legacyCollection = true;
	}

	public static ChannelBuffer serialize(Object obj) throws IOException {
		Amf3Output amfOut = new Amf3Output(context);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream dataOutStream = new DataOutputStream(outStream);

		amfOut.setOutputStream(dataOutStream);
		amfOut.writeObject(obj);
		// Flushed before toByteArray so that every byte written by amfOut is in the array.
		dataOutStream.flush();

		byte[] data = outStream.toByteArray();
		if (compress) {
			// Only payloads over 1024 bytes are compressed, and the length prefix then counts the
			// compressed bytes.
			if (data.length > 1024) {
				data = CompressUtil.compressBytes(data);
			}
		}
		ChannelBuffer buffer = ChannelBuffers.buffer(data.length + 4);
		// The buffer is sized exactly for the prefix plus the data; writeInt puts the length
		// big-endian, e.g. 300 bytes gives 00 00 01 2C.
		buffer.writeInt(data.length);
		buffer.writeBytes(data);
		return buffer;
	}
	
	public static byte[] serializeToByte(Object obj) {
		try {
			Amf3Output amfOut = new Amf3Output(context);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream dataOutStream = new DataOutputStream(outStream);
			amfOut.setOutputStream(dataOutStream);
			amfOut.writeObject(obj);
			dataOutStream.flush();
			return outStream.toByteArray();
		} catch (Exception e) {
			ServerLogger.err(e, "serialize err");
			// Failure yields an empty array instead of an exception, so callers just see zero
			// bytes.
			return new byte[0];
		}
	}
}
