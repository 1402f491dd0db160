/*
 * Declares a getter and setter pair through which an implementer exposes and replaces its matcher
 * AutoCompleteConfiguration.
 */
package com.dalnevan.dsl.autocomplete;

/**
 * Stores a Matcher AutoComplete configuration.
 *
 */
public interface MatcherAutoCompleter
{
   public AutoCompleteConfiguration getMatcherAutoCompleteConfiguration();

   public void setMatcherAutoCompleteConfiguration(AutoCompleteConfiguration configuration);

}
