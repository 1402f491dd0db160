package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Instances of this class are used by instances of {@link LexerMatcher} to
 * perform the match
 * 
 * 
 */
public interface Matcher extends Serializable
{
    /**
     * Try to match next read character at current cursor Move the cursor at the
     * end of the (not) matched text Methods {@link Matcher#isMatched()} gives
     * the result
     * 
     * @param phase
     *            matching phase
     * @param unread
     *            if true, the cursor goes back to the start of the match afterwards
     * @return matcher weight (higher is better)
     * @throws IOException
     * @throws DslException
     */
    public int match(MatchingPhase phase, boolean unread) throws IOException, DslException;

    /**
     * Get autocomplete options
     * 
     * @param phase
     *            matching phase
     * @return list of autocomplete options if any
     * @throws DslException
     */
    public List<ParsingContext.AutoCompleteResult> getAutoCompleteOptions(MatchingPhase phase) throws IOException, DslException;

    /**
     * @return true if there are autocomplete options
     * @throws DslException
     */
    public boolean isAutoCompletePossible() throws DslException;

    public Pattern getPreviousCharPattern();

    public CharPatternMatchResult getPreviousCharPatternMatchResult();

    public CharPatternMatchResult getFollowingCharPatternMatchResult();

    public int getEffectiveStartMark();

    /**
     * Gives last matching status
     * 
     * @return the last matching status
     */
    public Boolean isMatched();

    /**
     * @return matched weight (always positive)
     */
    public Integer getWeight();

    /**
     * @return the cursor position before matching
     */
    public int getStartMark();

    /**
     * @return the cursor position after matching
     */
    public int getEndMark();

    /**
     * Go to cursor position before matching
     */
    public void toStartOfMatch();

    /**
     * Go to cursor position after matching
     */
    public void toEndOfMatch();

    /**
     * @return the matched text
     * @throws IOException
     */
    public String getMatchedText() throws IOException;

    /**
     * Go to cursor position of parsing start
     */
    public void toBeginParse();

    /**
     * Inject matched value to the corresponding object
     * 
     * @param target
     *            target object
     * @throws DslException
     */
    public void injectResult(Object target) throws DslException;

    /**
     * @return the lexer matcher associated
     */
    public LexerMatcher getLexerMatcher();

    /**
     * @return the lexer parser associated
     */
    public LexerParser getLexerParser();

    /**
     * @return the parsing context
     */
    public ParsingContext getParsingContext();

    /**
     * @return the grammar
     */
    public Grammar getGrammar();

    /**
     * @return the lexer source
     */
    public AdvancedReader getSource();

    /**
     * Test exclusion between matchers
     * 
     * @param matcher
     *            matcher to check
     * @return true if current matcher has to be excluded from parsing rules
     * @throws DslException
     */
    public boolean isExcludedFromHierarchy(Matcher matcher) throws DslException;

    /**
     * @param matcher matcher to test
     * @return true if this matcher is equivalent to the given one (never include)
     */
    public boolean equivalent(Matcher matcher);

    /**
     * @return pattern for the next character (lookup)
     */
    public Pattern getFollowingCharPattern();

    /**
     * @return should match this matcher be post processed to remove character  and
     *         clear matched text of associated matchers
     */
    public boolean isSkipMatchText();

    /**
     * @return the matcher can have MORE or LESS result than the excluded
     *         matcher
     */
    public boolean isExclusionHierarchyBreaker();
}
