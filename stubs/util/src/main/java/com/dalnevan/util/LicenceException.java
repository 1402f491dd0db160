/*
 * Stand-in for com.dalnevan.util.LicenceException of the maker's utility library, which is not
 * available: the unchecked exception every licence check throws.
 */
package com.dalnevan.util;

public class LicenceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final MessageInfo messageInfo;

	public LicenceException(final MessageInfo messageInfo) {

		this(messageInfo, null);
	}

	public LicenceException(final MessageInfo messageInfo, final Exception cause) {

		super(messageInfo.getMessage(), cause);
		this.messageInfo = messageInfo;
	}

	public MessageInfo getMessageInfo() {

		return this.messageInfo;
	}
}
