/*
 * Stand-in for the P8583 message library's message: a trade code and numbered text fields
 * (1 to 64), field 39 being the response code as in ISO 8583. See README for the wire format.
 */
package com.hyy.lgzx.p8583.model;

import java.util.HashMap;

public class P8583Msg {
	public static final int RESP_CODE = 39;

	private String tradeCode;
	private final HashMap<Integer, String> fields = new HashMap<Integer, String>();

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public void setField(int no, Object value) {
		fields.put(no, String.valueOf(value));
	}

	public String getFieldTrim(int no) {
		String value = fields.get(no);
		return value == null ? null : value.trim();
	}

	public String getRespCode() {
		return getFieldTrim(RESP_CODE);
	}

	public void setRespCode(String respCode) {
		setField(RESP_CODE, respCode);
	}
}
