/*
 * Signs a string with HMAC-SHA1, taking both it and the key as UTF-8, and returns the 20-byte
 * digest as 40 lowercase hex digits; toHex turns byte -1 into "ff" and null into null.
 */
package com.xiaomi.game;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSHA1Encryption {
	public static String hmacSha1(String value, String key) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
		return toHex(rawHmac).toString();
	}

	static StringBuilder toHex(byte[] value) {
		if (null == value)
			return null;

		StringBuilder sb = new StringBuilder();

		for (byte b : value) {
			sb.append(String.format("%02x", b));
		}

		return sb;
	}

}
