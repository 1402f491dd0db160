/*
 * Defines a reusable lexer definition that the grammar validates and then asks for a LexerParser
 * whenever text must be parsed. Configuration stays in the Lexer, while anything tied to a single
 * parse belongs to the LexerParser returned by getParser. getParser receives the parent parser, so
 * results chain into a parser hierarchy, and the start and end matchers are resolved against that
 * same parent. The grammar uses the root and ordering flags to decide where the lexer may sit and
 * whether its children's order matters.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.MatcherAutoCompleter;
import com.dalnevan.dsl.doc.Documented;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.LexerMatcher;

import java.io.Serializable;

/**
 * A lexer is a reentrant object responsible for providing a {@link LexerParser}.
 */
public interface Lexer extends MatcherAutoCompleter, Documented, Serializable {
    /**
     * The lexer identifier.
     * 
     * @return the identifier.
     */
    String getId();

    /**
     * Sets the unique identifier of the lexer
     * 
     * @param id
     */
    void setId(String id);

    /**
     * Indicates if this lexer can be the root lexer.
     * 
     * @return true if the lexer can be the root, false otherwise.
     */
    boolean isRoot();

    /**
     * Indicates if this lexer can only be the root lexer.
     * 
     * @return true if the lexer can only be the root, false otherwise.
     */
    boolean isRootOnly();

    /**
     * Indicates if the grammar must use the parsing order of the children attached to this lexer.
     * 
     * @return true if the children order is used, false otherwise.
     */
    boolean isOrdered();

    /**
     * Indicates the matcher that starts the parsing phase pattern.
     * 
     * @return a matcher or null.
     * @throws DslException
     * 
     */
    LexerMatcher resolveStart(LexerParser parent) throws DslException;

    /**
     * Indicates the matcher that ends the parsing phase pattern.
     * 
     * @return a matcher or null.
     * @throws DslException
     * 
     */
    LexerMatcher resolveEnd(LexerParser parent) throws DslException;

    /**
     * Indicates the object type that this parser resolves.
     * 
     * @param grammar
     *        The grammar attached to this parser node.
     * @return the resolved type by this parser.
     * @throws DslException
     */
    Class<?> resolveType(Grammar grammar) throws DslException;

    /**
     * Validates the lexer and its children.
     * 
     * @param grammar
     *        The grammar to apply to the parser.
     * @throws DslException
     */
    void validate(Grammar grammar) throws DslException;

    /**
     * Creates a parser for this lexer.
     * 
     * @param parent
     *        The parent lexer parser.
     * @return a lexer parser to parse the templated object.
     * @throws DslException
     */
    LexerParser getParser(LexerParser parent) throws DslException;

    /**
     * Indicates the parsing listener to apply.
     * 
     * @return null or a listener.
     */
    LexerParserListener getListener();

    /**
     * Redeclared from a super-interface with the same signature, so the matcher auto-complete
     * configuration stays part of every lexer's own contract.
     */
    @Override
    AutoCompleteConfiguration getMatcherAutoCompleteConfiguration();
}
