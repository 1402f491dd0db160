/*
 * Stand-in for com.dalnevan.util.LicenceHelper of the maker's utility library, which is not
 * available. It holds no licence: LC1 is empty and LC2 has no bytes, so every licence check of the
 * project refuses with a LicenceException (MRE_LICENCE_INVALID).
 */
package com.dalnevan.util;

import java.util.logging.Logger;

public final class LicenceHelper {

	/**
	 * The licence text: fields separated by '|'. None here.
	 */
	public static final String LC1 = "";

	/**
	 * The RSA signature of LC1. None here.
	 */
	public static final byte[] LC2 = new byte[0];

	private LicenceHelper() {
	}

	/**
	 * Logs the fields of an accepted licence.
	 */
	public static void printLicence(final String[] fields) {

		Logger.getLogger(LicenceHelper.class.getName()).info("Licence: " + String.join(" | ", fields));
	}
}
