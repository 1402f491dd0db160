/*
 * Stand-in for the char detector supertype of com.dalnevan.util.io of the maker's utility
 * library, which is not available (the project never names it): decides, character by
 * character, where AdvancedReader.readUntil and unreadUntil stop.
 */
package com.dalnevan.util.io;

public interface CharDetector {

	/** The character belongs to the text. */
	int APPEND = 0;

	/** The character is consumed but left out of the text. */
	int DROP = 1;

	/** The character ends the text: it is consumed and left out of the text. */
	int STOP = 2;

	/**
	 * Tells what to do with the next character, given in reading order. May keep state (an
	 * escape seen, for example), which {@link #reset()} clears.
	 */
	int accept(int c);

	/**
	 * Clears any state, called before each readUntil or unreadUntil.
	 */
	default void reset() {
	}
}
