/*
 * Stand-in for com.dalnevan.util.Messages of the maker's utility library, which is not available:
 * the library's own message codes, bound to com/dalnevan/util/Messages.properties.
 */
package com.dalnevan.util;

public final class Messages {

	public static final MessageCode MRE_LICENCE_INVALID = new MessageCode.MessageCodeFromField();

	public static final MessageCode MRE_LICENCE_VERSION = new MessageCode.MessageCodeFromField();

	public static final MessageCode MRE_LICENCE_MODULE = new MessageCode.MessageCodeFromField();

	public static final MessageCode MRE_LICENCE_EXPIRED = new MessageCode.MessageCodeFromField();

	public static final MessageCode XML_READING_FAILED = new MessageCode.MessageCodeFromField();

	static {
		try {
			MessageCode.initMessages(Messages.class, "com/dalnevan/util/Messages", "util");
		} catch (final UtilsException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Messages() {
	}
}
