/*
 * Turns a string into a lowercase hex MD5 digest, two digits per digest byte.
 */
package com.fendelix.wapedia.android.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MiscUtils {

	/**
	 * Lowercase hex MD5 of the string's UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "%02x" pads each byte to two digits and prints it as unsigned, so the byte -1
				// becomes "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
