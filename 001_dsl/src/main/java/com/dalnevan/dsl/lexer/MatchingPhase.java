package com.dalnevan.dsl.lexer;

/**
 * Enumeration that describes the parsing phase of a matcher, which describes
 * the order in object pattern.
 */
public enum MatchingPhase {
    /**
     * Indicates a start matching phase which means the matcher is at the
     * beginning of object pattern.
     */
    START,

    /**
     * Indicates a end of object pattern phase.
     */
    END;
}
