package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * Callbacks around the parsing of a LexerParser. The names give the order begin, before, after,
 * end. Implementations must be Serializable.
 */
public interface LexerParserListener extends Serializable {

  /**
   * Begin parsing of a LexerParser
   */
  public void beginParse(LexerParser pLexerParser) throws DslException;

  /**
   * Executed before inner parsing of a LexerParser
   */
  public void beforeParse(LexerParser pLexerParser) throws DslException;

  /**
   * Executed after inner parsing of a LexerParser
   */
  public void afterParse(LexerParser pLexerParser) throws DslException;

  /**
   * End parsing of a LexerParser
   */
  public void endParse(LexerParser pLexerParser) throws DslException;

}
