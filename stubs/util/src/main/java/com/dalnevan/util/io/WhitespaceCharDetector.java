/*
 * Stand-in for com.dalnevan.util.io.WhitespaceCharDetector of the maker's utility library,
 * which is not available: a stateless detector that stops on any whitespace character
 * (Character.isWhitespace).
 */
package com.dalnevan.util.io;

public final class WhitespaceCharDetector implements CharDetector {

	/** The shared instance; it has no state. */
	public static final WhitespaceCharDetector WHITE_SPACE_DETECTOR = new WhitespaceCharDetector();

	private WhitespaceCharDetector() {
	}

	@Override
	public int accept(final int c) {

		return Character.isWhitespace(c) ? STOP : APPEND;
	}
}
