/*
 * Stand-in for com.dalnevan.util.MessageInfo of the maker's utility library, which is not
 * available: a message code with its arguments and, optionally, the line and column it refers to.
 */
package com.dalnevan.util;

import java.io.Serializable;
import java.text.MessageFormat;

public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MessageCode messageCode;

	private final Object[] args;

	private final Integer line;

	private final Integer column;

	public MessageInfo(final MessageCode messageCode, final Object... args) {

		this(messageCode, args, null, null);
	}

	private MessageInfo(final MessageCode messageCode, final Object[] args, final Integer line, final Integer column) {

		this.messageCode = messageCode;
		this.args = args;
		this.line = line;
		this.column = column;
	}

	public MessageCode getMessageCode() {

		return this.messageCode;
	}

	/**
	 * @return a copy of this message that also reports the given position; null values are left out
	 */
	public MessageInfo addLineAndColumnNumbers(final Integer line, final Integer column) {

		return new MessageInfo(this.messageCode, this.args, line, column);
	}

	/**
	 * @return the code's text with the arguments put in, followed by the position when one is known
	 */
	public String getMessage() {

		final StringBuilder sb = new StringBuilder(MessageFormat.format(this.messageCode.getText(), this.args));
		if (this.line != null) {
			sb.append(" (line ").append(this.line);
			if (this.column != null) {
				sb.append(", column ").append(this.column);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	@Override
	public String toString() {

		return this.messageCode.getCode() + ": " + getMessage();
	}
}
