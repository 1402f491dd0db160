/*
 * Lexes free text by reading characters one at a time until the lexer's end matcher matches, and
 * returns what was read as a String. Comment handling on the source can be switched off while the
 * text is read, and it is switched back on afterwards whether or not the read succeeds. An
 * optional escape character is removed from the first and last positions of the result. The class
 * also holds an auto-completion configuration and runs the shared licence check when loaded.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.ParserAutoCompleter;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class TextLexer extends AbstractLexer implements ParserAutoCompleter {

  private static final long               serialVersionUID = 1L;

  private AutoCompleteConfiguration       parserAutoCompleteConfiguration;

  private boolean                         keepStartMatchText;

  private boolean                         keepEndMatchText;

  /**
   * When true, the source's comment handler is deactivated while the text is read, so comment
   * markers become part of the text.
   */
  private boolean                         deactivateComments;

  /**
   * Allow to use a char to escape the begin and end of a text
   */
  private Character                       beginEndEscapeChar;

  private static final String __MODULE_NAME     = "DSL";

  private static final String __LICENCE_VERSION = "2";

  private static long         __LICENCE_ENDS    = 0;

  static {
    try {
      // Verify the licence signature with the embedded public key
      Cipher lAesCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      PublicKey lPublicKey = KeyFactory
          .getInstance("RSA")
          .generatePublic(
              new X509EncodedKeySpec(
                  Base64
                      .decode(
                          ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4"
                          + "ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())
                      ));
      lAesCipher.init(Cipher.DECRYPT_MODE, lPublicKey);

      // The same licence verification as in the other lexers: the decrypted LC2 must equal the
      // SHA-256 digest of LC1.
      if (!Arrays.equals(lAesCipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      String[] lLicence = LicenceHelper.LC1.split("\\|");
      if (!lLicence[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(lLicence[4]);
      }
      if (!__LICENCE_VERSION.equals(lLicence[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lLicence[1]));
      }
      if (!lLicence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(lLicence);
    } catch (LicenceException e) {
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  @Override
  public boolean isOrdered() {
    return false;
  }

  @Override
  public Class<?> resolveType(Grammar pGrammar) {
    // The result is always the collected text, whatever the grammar.
    return String.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LexerParser getParser(LexerParser pParent) {
    return new AbstractLexerParser(pParent) {

      private static final long serialVersionUID = 1L;


      // End matcher that stopped the read, kept after internalParse for resolveEnd; it stays null
      // until a parse has run.
      private Matcher           matcherEnd;


      @Override
      protected Object internalParse() throws DslException, IOException {
        // The end matcher comes from the lexer's own configuration and is resolved against this
        // parser.
        LexerMatcher lMatcherEnd = getLexer().resolveEnd(this);

        StringBuilder lResult = new StringBuilder();
        getSource().getCommentHandler().setDeactivated(deactivateComments);
        Matcher lMatcher = null;
        try {
          // The end matcher is fetched again after every character, so each test starts from the
          // current source position.
          lMatcher = lMatcherEnd.getMatcher(this);
          while (intentMatchEnd(lMatcher)) {
            int lIntRead = getSource().read();
            // If input ends before the end matches, auto-completions are offered first and then
            // parsing fails with the current line and column.
            if (lIntRead < 0) {
              handleAutoCompletes();
              throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_EOF), getSource().getLineNumber(), getSource().getColumnNumber());
            } else {
              lResult.append((char) lIntRead);
            }
            lMatcher = lMatcherEnd.getMatcher(this);
          }
        } finally {
          // This runs even when parsing fails: comments are switched back on, the handler is told
          // to reanalyze what follows, and the last matcher is stored.
          getSource().getCommentHandler().setDeactivated(false);
          getSource().getCommentHandler().setForceReanalyze(true);
          matcherEnd = lMatcher;
        }
        // Drops one escape character at the end, then one at the start. With '~', "~abc~" gives
        // "abc" and "abc~" gives "abc". "~" gives an empty string, because removing the end leaves
        // nothing to test at the start.
        if (beginEndEscapeChar != null) {
          if (lResult.length() > 0 && lResult.charAt(lResult.length() - 1) == beginEndEscapeChar) {
            lResult.setLength(lResult.length() - 1);
          }
          if (lResult.length() > 0 && lResult.charAt(0) == beginEndEscapeChar) {
            return lResult.substring(1);
          }
        }
        return lResult.toString();

      }

      private boolean intentMatchEnd(Matcher pMatcher) throws IOException, DslException {
        // A negative result from the end-phase match means the end was not found at this position,
        // so the loop keeps reading.
        if (pMatcher.match(MatchingPhase.END, false) < 0) {
          return true;
        }
        return false;
      }

      @Override
      public Matcher resolveEnd() throws DslException {
        if (matcherEnd == null) {
          // Calling this before internalParse has run is a usage error, not a parse error.
          throw new IllegalStateException("Parsing is not finished. End matcher has not been yet instanciated.");
        }
        return matcherEnd;
      }

      @Override
      public Lexer getLexer() {
        return TextLexer.this;
      }
    };
  }

  public Character getBeginEndEscapeChar() {
    return beginEndEscapeChar;
  }

  public void setBeginEndEscapeChar(Character pBeginEndEscapeChar) {
    beginEndEscapeChar = pBeginEndEscapeChar;
  }

  public boolean isKeepStartMatchText() {
    return keepStartMatchText;
  }

  public void setKeepStartMatchText(boolean pKeepStartMatchText) {
    keepStartMatchText = pKeepStartMatchText;
  }

  public boolean isKeepEndMatchText() {
    return keepEndMatchText;
  }

  public void setKeepEndMatchText(boolean pKeepEndMatchText) {
    keepEndMatchText = pKeepEndMatchText;
  }

  public boolean isDeactivateComments() {
    return deactivateComments;
  }

  public void setDeactivateComments(boolean pDeactivateComments) {
    deactivateComments = pDeactivateComments;
  }

  @Override
  public AutoCompleteConfiguration getParserAutoCompleteConfiguration() {
    return parserAutoCompleteConfiguration;
  }

  @Override
  public void setParserAutoCompleteConfiguration(AutoCompleteConfiguration pParserAutoCompleteConfiguration) {
    parserAutoCompleteConfiguration = pParserAutoCompleteConfiguration;
  }

  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
