/*
 * Provides a logging call whose empty v method discards every message.
 */
package com.fendelix.wapedia.android.tools;

public class WLog {
	final static boolean enabled = false;
	public static void v(String tag, String msg) {
	}
}
