/*
 * Stand-in for com.dalnevan.util.io.FixedCharsDetector of the maker's utility library, which
 * is not available: stops on any of a fixed set of characters, unless the character follows
 * an unescaped escape character.
 */
package com.dalnevan.util.io;

public class FixedCharsDetector implements CharDetector {

	private final char[] terminals;

	private final Character escape;

	private final boolean dropEscapes;

	/** True when the previous character was an escape that was not itself escaped. */
	private boolean escaped;

	/**
	 * Stops on any of the terminals; no escape.
	 */
	public FixedCharsDetector(final char[] terminals) {

		this(null, false, terminals);
	}

	/**
	 * Stops on any of the terminals, except right after the escape character: with escape '\',
	 * \" does not stop on '"' while \\" does. With dropEscapes false the escape characters stay
	 * in the text (\" is kept as two characters); with true they are left out (\" gives ").
	 *
	 * @param escape The escape character, or null for none.
	 */
	public FixedCharsDetector(final Character escape, final boolean dropEscapes, final char[] terminals) {

		this.escape = escape;
		this.dropEscapes = dropEscapes;
		this.terminals = terminals == null ? new char[0] : terminals.clone();
	}

	@Override
	public int accept(final int c) {

		if (this.escaped) {
			this.escaped = false;
			return APPEND;
		}
		if (this.escape != null && c == this.escape.charValue()) {
			this.escaped = true;
			return this.dropEscapes ? DROP : APPEND;
		}
		for (final char t : this.terminals) {
			if (c == t) {
				return STOP;
			}
		}
		return APPEND;
	}

	@Override
	public void reset() {

		this.escaped = false;
	}
}
