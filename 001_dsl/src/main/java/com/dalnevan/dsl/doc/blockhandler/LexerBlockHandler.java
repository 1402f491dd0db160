package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;

/**
 * Utility interface to analyze blocks for DSL documentation generation
 */
public interface LexerBlockHandler
{
	/**
	 * This builds a bean holding rendering data and the block; the result is then passed to
	 * updateScheme.
	 */
	public LexerBlockHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar, LexerBlock block, LexerParser lexerParser) throws DslException;

	/**
	 * Get the corresponding bean instance to this handler
	 * 
	 * @return Corresponding bean instance
	 */
	public LexerBlockHandlerBean getBeanInstance();

	/**
	 * Update Syntaxic scheme
	 * 
	 * @param bean LexerBlockHandlerBean instance (result of a handle call) initialized
	 * @param scheme Syntaxic scheme to update
	 * @throws DslException If any issue occurs
	 */
	public void updateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme) throws DslException;
}
