package com.valvirio.motmglobal;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {
	// HMAC-SHA256 of data as lowercase hex, as the server's hash_hmac('sha256', data, key) gives it.
	public static String CalcHMAC(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			// %02x on a byte prints exactly two digits, so the byte -1 becomes "ff", not
			// "ffffffff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
