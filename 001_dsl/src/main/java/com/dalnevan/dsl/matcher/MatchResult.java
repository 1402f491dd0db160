package com.dalnevan.dsl.matcher;

/**
 * Result of matching a single character
 * 
 */
public enum MatchResult
{
    /**
     * Not matched yet
     */
    NOT_MATCHED, /**
     * Partially matched
     */
    PARTIAL_MATCHED, /**
     * Matched
     */
    MATCHED
}
