package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerUnicity;

import java.io.Serializable;

/**
 * A unit of grammar that can produce a resolver to parse its own part of the input.
 */
public interface LexerBlock extends Serializable {
    /**
     * Is mandatory ?
     * @return boolean
     */
    boolean isMandatory();

    /**
     * Unicity
     * @return unicity strategie
     */
    LexerUnicity getUnicity();

    /**
     * Get resolver
     * @param grammar grammaire
     * @return LexerBlockResolver
     * @throws DslException if pb
     */
    LexerBlockResolver getResolver(Grammar grammar)
            throws DslException;
}
