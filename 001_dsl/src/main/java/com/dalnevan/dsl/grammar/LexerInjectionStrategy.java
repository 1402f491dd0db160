package com.dalnevan.dsl.grammar;

/**
 * <p>
 * The Enum LexerInjectionStrategy.
 * </p>
 */
public enum LexerInjectionStrategy {

	/** The set. */
	set,
	
	/** The add. */
	add,
	
	/** The other. */
	other
}
