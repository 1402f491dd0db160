/*
 * Stand-in for com.dalnevan.util.XMLUtilsException of the maker's utility library, which is not
 * available: a UtilsException raised while reading XML, with the line of the faulty node when known.
 */
package com.dalnevan.util;

public class XMLUtilsException extends UtilsException {

	private static final long serialVersionUID = 1L;

	public XMLUtilsException(final MessageInfo messageInfo) {

		this(messageInfo, (Integer) null, (Exception) null);
	}

	public XMLUtilsException(final MessageInfo messageInfo, final Exception cause) {

		this(messageInfo, (Integer) null, cause);
	}

	public XMLUtilsException(final MessageInfo messageInfo, final Integer line) {

		this(messageInfo, line, (Exception) null);
	}

	public XMLUtilsException(final MessageInfo messageInfo, final Integer line, final Exception cause) {

		super(messageInfo.addLineAndColumnNumbers(line, null), cause);
	}

	/**
	 * Re-wraps the source's message with the line of the node being read.
	 */
	public XMLUtilsException(final UtilsException src, final Integer line) {

		this(src.getMessageInfo(), line, src);
	}
}
