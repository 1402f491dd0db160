package com.dalnevan.dsl;

import com.dalnevan.util.MessageInfo;

/**
 * Raised when the input at the current position fits no candidate lexer, or fits an ambiguous set
 * of them.
 */
public class DslMatchException extends DslException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param messageCode
	 * @param line
	 * @param column
	 */
	public DslMatchException(final MessageInfo messageCode, final Integer line, final Integer column) {

		super(messageCode, line, column);
	}
	/**
	 * @param messageCode
	 * @param line
	 * @param column
	 * @param cause
	 */
	public DslMatchException(final MessageInfo messageCode, final Integer line, final Integer column, final Exception cause) {

		super(messageCode, line, column, cause);
	}
}
