/*
 * A single static helper that turns a string into a fixed-length hex fingerprint; it keeps no
 * state.
 */
package com.tordenix.screen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * MD5 of the UTF-8 bytes as 32 upper-case hex digits.
	 */
	public static String hash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02X keeps leading zeros, so byte 0x0A gives "0A"; a negative byte prints as its
				// unsigned value, so 16 bytes always give 32 characters.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
