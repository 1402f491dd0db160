/*
 * Contract a documentation backend implements to turn grammar lexers, blocks and matchers into
 * rendering data and to wrap such data as Renderable objects.
 */
package com.dalnevan.dsl.doc;

import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;

public interface RenderingDataBuilder {

  Object buildRenderingData(Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean includeChilds);

  Object buildRenderingData(Grammar grammar, LexerBlock block, LexerParser lexerParser);

  Object buildRenderingData(Grammar grammar, LexerMatcher matcher, LexerParser lexerParser, LexerMatcherHandler.Mode mode);

  Renderable buildRenderable(Grammar grammar, Object renderingData);

}
