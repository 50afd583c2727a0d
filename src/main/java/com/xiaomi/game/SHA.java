/*
 * Digests a string for callers that need a hex hash; any failure is printed and yields an empty
 * string.
 */
package com.xiaomi.game;

import java.security.MessageDigest;

public final class SHA {
	// SHA-1 of the UTF-8 string, in HmacSHA1Encryption's lowercase hex
	public static String hash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
			return HmacSHA1Encryption.toHex(digest).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
