package com.dalnevan.dsl;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

/**
 * Parse failure carrying an optional source position; line and column are both null when the error
 * has no location.
 */
public class DslException extends UtilsException {

	private static final long serialVersionUID = 901650426383040142L;

	private final Integer line;

	private final Integer column;

	/**
	 * @param src
	 */
	public DslException(final UtilsException src) {

		this(src, null, null);
	}

	/**
	 * @param src
	 * @param line
	 * @param column
	 */
	public DslException(final UtilsException src, final Integer line, final Integer column) {

		// Reuses the wrapped exception's message and keeps it as the cause, so only the position
		// is added.
		this(src.getMessageInfo(), line, column, src);
	}

	/**
	 * @param messageCode
	 */
	public DslException(final MessageInfo messageCode) {

		this(messageCode, null, null);
	}

	/**
	 * @param messageCode
	 * @param cause
	 */
	public DslException(final MessageInfo messageCode, final Exception cause) {

		this(messageCode, null, null, cause);
	}

	/**
	 * @param messageCode
	 * @param line
	 * @param column
	 */
	public DslException(final MessageInfo messageCode, final Integer line, final Integer column) {

		this(messageCode, line, column, null);
	}

	/**
	 * @param messageCode
	 * @param line
	 * @param column
	 * @param cause
	 */
	public DslException(final MessageInfo messageCode, final Integer line, final Integer column, final Exception cause) {

		// The position is folded into the message before it reaches the superclass, so the text
		// and the getters always report the same values.
		super(messageCode.addLineAndColumnNumbers(line, column), cause);

		this.line = line;
		this.column = column;
	}

	/**
	 * @return the line
	 */
	public Integer getLine() {

		return this.line;
	}

	/**
	 * @return the column
	 */
	public Integer getColumn() {

		return this.column;
	}
}
