package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;

/**
 * matcher handler
 */
public interface LexerMatcherHandler {
	/**
	 * handler mode
	 */
	public static enum Mode {
		/**
		 * initial mode
		 */
		START, 
		/**
		 * embed mode
		 */
		EMBED, 
		/**
		 * end mode
		 */
		END
	}
	
	/**
	 * handle matcher
	 * 
	 * @param pRenderingDataBuilder rendering data builder
	 * @param pGrammar handler grammar
	 * @param pMatcher matcher 
	 * @param pLexerParser lexer parser
	 * @param pMode mode
	 * @return bean containing matcher rendering data
	 * @throws DslException exception
	 */
	LexerMatcherHandlerBean handle(RenderingDataBuilder pRenderingDataBuilder, Grammar pGrammar, LexerMatcher pMatcher, LexerParser pLexerParser, Mode pMode) throws DslException;
	
	 /**
	 * create handler bean
	 * 
	 * @return {@link LexerMatcherHandlerBean}
	 */
	LexerMatcherHandlerBean getBeanInstance();
	
	/**
	 * update scheme
	 * 
	 * @param pBean bean containing matcher rendering data
	 * @param pScheme {@link SyntaxicScheme}
	 * @throws DslException exception
	 */
	void updateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) throws DslException;
}
