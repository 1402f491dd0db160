/*
 * Stand-in for com.dalnevan.util.UtilsException of the maker's utility library, which is not
 * available: a checked exception whose message comes from a MessageInfo.
 */
package com.dalnevan.util;

public class UtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final MessageInfo messageInfo;

	public UtilsException(final MessageInfo messageInfo, final Exception cause) {

		super(messageInfo.getMessage(), cause);
		this.messageInfo = messageInfo;
	}

	public MessageInfo getMessageInfo() {

		return this.messageInfo;
	}
}
