/*
 * Declares a getter and setter pair for one parser AutoCompleteConfiguration.
 */
package com.dalnevan.dsl.autocomplete;

public interface ParserAutoCompleter
{
   public AutoCompleteConfiguration getParserAutoCompleteConfiguration();

   public void setParserAutoCompleteConfiguration(AutoCompleteConfiguration configuration);

}
