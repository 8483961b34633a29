package com.fendelix.downloadlib;

import java.io.IOException;

/**
 * Standard base64 coding, handed on to the JDK's java.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Returns prefix + base64 of the first len bytes + suffix.
	 */
	public static String encodeBytes(byte[] data, int len, String prefix, String suffix) {
		byte[] part = new byte[len];
		// len must lie within 0..data.length, or the copy throws.
		System.arraycopy(data, 0, part, 0, len);
		return prefix + encodeBytes(part) + suffix;
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			// The MIME decoder skips line breaks and any other characters outside the base64
			// alphabet.
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
