package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;

/**
 * Lexer handler.
 */
public interface LexerHandler {

	/**
	 * Handler.
	 * 
	 * @param renderingDataBuilder   the rendering data builder
	 * @param grammar                the grammar
	 * @param lexer                  the lexer to handle
	 * @param lexerParser            the lexer parser in use
	 * @param anonymous              <code>true</code> if lexer is anonymous
	 * @return the lexer handler bean
	 * @throws DslException          on handling error for desired document
	 */
    LexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, 
			Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean anonymous) throws DslException;

    /**
     * Instantiates the bean associated to this lexer handler.
     * 
     * @return the bean instance
     */
    LexerHandlerBean getBeanInstance();
    
	/**
	 * Updates the lexer document according to the 
	 * states of the lexer handler.
	 * 
	 * @param lexerHandlerBean       the lexer handler bean
	 * @param scheme                 the document to update
	 * @throws DslException          on scheme updating error
	 */
    void updateScheme(LexerHandlerBean lexerHandlerBean, SyntaxicScheme scheme) throws DslException;

}
