package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Per-parse state for a block: finds its lexers, matches and consumes input, tracks how many times
 * it has been consumed, and injects results into a target object.
 */
public interface LexerBlockResolver extends Serializable {
	/**
	 * 
	 * @param grammar grammaire
	 * @return liste lexers
	 * @throws DslException si err
	 */
	List<Lexer> resolveLexers(Grammar grammar) throws DslException;

	/**
	 * 
	 * @param parentParser parent
	 * @return LexerParser
	 * @throws IOException IOException
	 * @throws DslException DslException
	 */
	LexerParser identify(LexerParser parentParser) throws IOException,
			DslException;

	/**
	 * Identify with safe mode
	 * @param parentParser parent
	 * @param safeMode safe mode
	 * @return LexerParser
	 * @throws IOException IOException
	 * @throws DslException DslException
	 */
	LexerParser identify(LexerParser parentParser, boolean safeMode)
			throws IOException, DslException;

	/**
	 * 
	 * @param parser parser
	 * @throws DslException DslException
	 */
	void consume(LexerParser parser) throws DslException;

	/**
	 * 
	 * @param parentParser parent parser
	 * @return parser
	 * @throws IOException IOException
	 * @throws DslException DslException si err
	 */
	LexerParser identifyAndConsume(LexerParser parentParser)
			throws IOException, DslException;

	/**
	 * 
	 * @param parentParser parent
	 * @param safeMode safe mode
	 * @return parser
	 * @throws IOException IOException
	 * @throws DslException DslException
	 */
	LexerParser identifyAndConsume(LexerParser parentParser, boolean safeMode)
			throws IOException, DslException;

	/**
	 * 
	 * @return boolean
	 */
	boolean isHasBeenConsumed();

	/**
	 * 
	 * @return boolean
	 */
	boolean isMinConsommationReached();

	/**
	 * 
	 * @return boolean
	 */
	boolean isMaxConsommationReached();

	/**
	 * 
	 * @param object object cible
	 * @param parser parser
	 * @throws UtilsException UtilsException
	 */
	void inject(Object object, LexerParser parser) throws UtilsException;

	/**
	 * 
	 * @param matcher matcher
	 * @return boolean
	 * @throws DslException DslException
	 */
	boolean isExcluded(Matcher matcher) throws DslException;

	/**
	 * 
	 * @return LexerBlock
	 */
	LexerBlock getBlock();
}
