/*
 * Reads method arguments from an AMF3 stream, driven by a list of parameter types.
 */
package com.server.codec;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;

import java.io.IOException;

public class MsgDecoder {
	public static SerializationContext context = new SerializationContext();
	
	/**
	 * Fills slots 1 to n-1 in stream order and leaves slot 0 null; with zero or one type nothing
	 * is read. Doubles become longs by truncation, so 2.9 arrives as 2L.
	 */
	public static Object[] deSerialize(Class<?>[] paramTypes, Amf3Input amfInput) throws IOException, ClassNotFoundException {
		Object[] params = new Object[paramTypes.length];
		if (paramTypes.length > 1) {
			for (int i = 1; i < paramTypes.length; i++) {
				Object param = amfInput.readObject();
				if (param instanceof Double) {
					param = ((Double)param).longValue();
				}
				params[i] = param;
			}
		} else {
			return params;
		}
		return params;
	}

}
