package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * Listener sur un matcher.<BR>
 * 
 */
public interface MatcherListener extends Serializable {
    /**
     * Signale le début d'un matching
     * 
     * @param matcher Matcher utilisé
     * @throws DslException en cas d'erreur
     */
    void beginMatch(final Matcher matcher) throws DslException;

    /**
     * Valide le matching et en donne le poids
     * 
     * @param matcher Matcher utilisé
     * @return Poids du matching
     * @throws DslException en cas d'erreur
     */
    Integer validateMatch(final Matcher matcher) throws DslException;

    /**
     * Signale la fin d'un matching
     * 
     * @param matcher Matcher utilisé
     * @throws DslException en cas d'erreur
     */
    void endMatch(final Matcher matcher) throws DslException;
}
