package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.io.Serializable;

/**
 * A lexer parser is only for parsing, its objects is not reentrant like lexer class and contains stuff
 * related to a parsing context.
 */
public interface LexerParser extends Serializable {
    /**
     * Indicates the matcher that starts the parsing phase pattern.
     * 
     * @return a matcher or null.
     * @throws DslException
     * 
     */
    Matcher resolveStart() throws DslException;

    /**
     * Indicates the matcher that ends the parsing phase pattern.
     * 
     * @return a matcher or null.
     * @throws DslException
     * 
     */
    Matcher resolveEnd() throws DslException;

    /**
     * Parses the source with this lexer parser. The parsed object is then available through {@link #getResult()}.
     * 
     * @throws DslException
     * @throws IOException
     */
    void parse() throws DslException, IOException;

    /**
     * Returns the object parsed or null if no result is available.
     * 
     * @return The given result.
     */
    Object getResult();

    /**
     * Injects the result into the parent result and supports injection strategies.
     * 
     * @param block
     *        The block holding the injection proxy and injection strategies.
     * @param parentResult
     *        The object to inject the result into.
     * @throws UtilsException
     */
    void injectResult(InjectableLexerBlock block, Object parentResult) throws UtilsException;

    /**
     * Rewinds the parsing marker to the start.
     */
    void toStart();

    /**
     * Rewinds the parsing marker to the start of the parse.
     */
    void toStartOfParse();

    /**
     * Forwards the parsing marker to the end of the parse.
     */
    void toEndOfParse();

    /**
     * Forwards the parsing marker to the end.
     */
    void toEnd();

    /**
     * The start parsing mark.
     * 
     * @return the start parsing mark.
     */
    int getParseStartMark();

    /**
     * Indicates the real effective start mark, which may differ from {@link #getParseStartMark()}.
     * 
     * @return the effective start parsing mark.
     */
    int getEffectiveParseStartMark();

    /**
     * The end parsing mark.
     * 
     * @return the end parsing mark (offset).
     */
    int getParseEndMark();

    /**
     * Return the {@link Lexer} that was used by this parser.
     * 
     * @return the current lexer.
     */
    Lexer getLexer();

    /**
     * Return the parent lexer parser in the hierarchy stack.
     * 
     * @return the parent parser or null.
     */
    LexerParser getParent();

    /**
     * Indicates if the parser parses the root object.
     * 
     * @return true if root else false.
     */
    boolean isRoot();

    /**
     * Indicates the grammar used by this parser.
     * 
     * @return the parsing grammar.
     */
    Grammar getGrammar();

    /**
     * The source to parse.
     * 
     * @return the source reader.
     */
    AdvancedReader getSource();

    /**
     * The parsing context.
     * 
     * @return the parsing context.
     */
    ParsingContext getParsingContext();

    /**
     * Indicates if a matcher must be excluded from hierarchy search.
     * 
     * @param matcher
     *        The current matcher to use for match evaluation.
     * @return true if lexer associated to the current matcher must be excluded, false otherwise.
     * @throws DslException
     */
    boolean isExcludedFromHierarchy(Matcher matcher) throws DslException;
}
