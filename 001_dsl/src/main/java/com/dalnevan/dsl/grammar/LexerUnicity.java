package com.dalnevan.dsl.grammar;

/**
 * <p>
 * Describes different behaviors after parsing a lexer.
 * </p>
 */
public enum LexerUnicity {

	/** The unique. */
	unique,
	
	/** The multiple. */
	multiple
}
