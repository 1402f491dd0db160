package com.dalnevan.dsl.autocomplete;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;

import java.util.List;

/**
 * A auto-complete generator: allows to dynamically generates and filters auto-complete options.
 *
 */
public interface AutoCompleteGenerator
{
   /**
    * Gets the auto-completes from the given lexer parser.
    *
    * @param _lexer_parser
    *           the lexer parser holding the tokenized content of the dsl editor
    * @return the list of the auto-complete options for this dsl editor content, or <code>null</code> for no content
    * @throws DslException
    */

   public List<AutoComplete> getAutoCompletes(final LexerParser _lexer_parser) throws DslException;

   /**
    * Gets the auto-completes. See {@link #getAutoCompletes(LexerParser)} for more information.
    *
    * @param _matcher
    *           the matcher which must provide its auto completes for the its configuration
    * @return the list of the auto-complete options for this dsl editor content, or <code>null</code> for no content
    * @throws DslException
    */
   public List<AutoComplete> getAutoCompletes(final Matcher _matcher) throws DslException;

   /**
    * Group given to the generator by AutoCompleteConfiguration before its properties are applied.
    */
   public String getGroup();

   /**
    * Called on every instance that getAutoCompleteGeneratorInstance creates, before its properties
    * are applied.
    */
   public void setGroup(final String _group);
}
