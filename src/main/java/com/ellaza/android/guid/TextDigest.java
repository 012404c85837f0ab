/*
 * Encodes the text as UTF-8 before hashing, so the result does not depend on the platform charset,
 * and the output is always 32 lowercase hex characters. A missing MD5 provider becomes an
 * unchecked IllegalStateException.
 */
package com.ellaza.android.guid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex MD5 digest of a text, lower case.
 */
public final class TextDigest {

	public static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
