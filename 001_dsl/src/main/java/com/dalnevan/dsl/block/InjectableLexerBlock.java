package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerInjectionStrategy;
import com.dalnevan.util.property.IProperty;

/**
 * A block whose parsed result can be injected into a named property of a target object.
 */
public interface InjectableLexerBlock extends LexerBlock {

    /**
     * Preporty name
     * @return name
     */
    String getName();

    /**
     * Preporty definition
     * @return preoperty
     */
    IProperty getProperty();

    /**
     * Injection strategy
     * @return strategie
     */
    LexerInjectionStrategy getInjectionStrategy();

    /**
     * Is injectable ?
     * @return boolean
     */
    boolean isInjectable();

    /**
     * Resolve the type on the lexer
     * @param grammar grammare
     * @return type
     * @throws DslException if pb
     */
    Class<?> resolveLexerType(Grammar grammar)
            throws DslException;
}
