/*
 * Static string helpers. SHA1 runs the text's UTF-8 bytes through a MessageDigest and writes each
 * byte of the digest as two hex digits. The three Join overloads append array elements with the
 * separator placed only between them. No state is kept.
 */
package com.selrolor.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: hashing and joining.
 */
public class StringTools {

	/** The SHA-1 hash of the text's UTF-8 bytes as 40 lowercase hex digits */
	public static String SHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff widens the signed byte to 0..255, and %02x pads to two digits,
				// so a byte of 0x0a gives 0a and each of the 20 digest bytes gives exactly two
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, so callers of SHA1 need no try
			// block.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The elements' strings with the separator between them, e.g. ({1, 2, 3}, ",") gives "1,2,3" */
	public static String Join(Object[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// The separator goes before every element except the first, so an empty array gives an
			// empty string and a single element comes back alone.
			if (i > 0) sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String Join(long[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String Join(double[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
