package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.Documented;
import com.dalnevan.dsl.autocomplete.MatcherAutoCompleter;
import com.dalnevan.dsl.lexer.LexerParser;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * This class is an intermediate representation of a string to be match by a
 * lexical type. All element matchers must extend this class
 * 
 * 
 */
public interface LexerMatcher extends Documented, MatcherAutoCompleter, Serializable
{
    /**
     * Priority on which is processed the exclusion handling
     */
    enum Priority
    {
        /**
         * Lowest priority
         */
        verylow,
        /**
         * Low priority
         */
        low,
        /**
         * Normal priority
         */
        normal,
        /**
         * High priority
         */
        hight,
        /**
         * Very high priority
         */
        veryhight;
        
        /**
         * @param otherPriority
         *            priority to compare with
         * @return true if this priority is higher than the other
         */
        public final boolean hasPriorityOn(Priority otherPriority)
        {
            // Compares by declaration order, so the order of the constants is the order of
            // priority: verylow is lowest and veryhight is highest. Equal priorities return false,
            // so neither has priority over the other.
            return (ordinal() > otherPriority.ordinal());
        }
    }

    /**
     * @param parser
     *            parser
     * @return a new instance of {@link Matcher} to be used by the given parser
     * @throws DslException
     */
    public Matcher getMatcher(LexerParser parser) throws DslException;

    /**
     * @return should match this matcher be post processed to remove text and
     *         clear matched text of associated matchers
     */
    public boolean isSkipMatchText();

    /**
     * @return the matcher can have MORE or LESS result than the excluded
     *         matcher
     */
    public boolean isExclusionHierarchyBreaker();

    /**
     * @return pattern for the next character (lookup)
     */
    public Pattern getFollowingCharPattern();

    /**
     * @return priority on which must be handled exclusion
     */
    public Priority getPriority();

    public MatcherListener getListener();

    public Pattern getPreviousCharPattern();

    public boolean isSkipSpacesBeforeMatch();
}
