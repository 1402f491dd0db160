package com.dalnevan.dsl.matcher;

/**
 * Résultat du test d'un pattern de caractère
 *
 */
public enum CharPatternMatchResult {
    /** Tout est OK */
    OK,
    /** Erreur */
    KO,
    /** Aucun test fait */
    NONE;
}
