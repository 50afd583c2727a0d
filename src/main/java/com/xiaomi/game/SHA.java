package com.xiaomi.game;

import java.security.MessageDigest;

public final class SHA {
	// SHA-1 of the UTF-8 string, as two lowercase hex digits per byte
	public static String hash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
