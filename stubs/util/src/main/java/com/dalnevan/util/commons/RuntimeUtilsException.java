/*
 * Stand-in for com.dalnevan.util.commons.RuntimeUtilsException of the maker's utility library,
 * which is not available: carries a UtilsException where no checked exception may be thrown.
 */
package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;

public class RuntimeUtilsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuntimeUtilsException(final UtilsException cause) {

		super(cause.getMessage(), cause);
	}
}
