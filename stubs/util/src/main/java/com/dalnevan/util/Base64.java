/*
 * Stand-in for com.dalnevan.util.Base64 of the maker's utility library, which is not available:
 * standard Base64 decoding, handed on to java.util.Base64.
 */
package com.dalnevan.util;

public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(final char[] data) {

		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
