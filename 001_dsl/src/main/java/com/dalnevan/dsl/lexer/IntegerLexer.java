/*
 * Parses an optionally signed run of digits into a BigInteger. The constructor sets a regex start
 * matcher that keeps its text in the input. The parser reads the matched text, advances past it,
 * trims it and passes it to convertToNumber. Subclasses such as DecimalLexer override that method
 * to change the number type. A licence check runs in the static initializer.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This IntegerLexer only matches an integer letter as {@code -?[0-9][0-9]*}
 */
public class IntegerLexer extends AbstractLexer {

  private static final long	serialVersionUID	= 1L;

  public IntegerLexer() {
    RegexLexerMatcher start;
    (start = new RegexLexerMatcher("\\-?[0-9][0-9]*")).setSkipMatchText(false);
    setStart(start);
  }

  @Override
  public boolean isOrdered() {
    return false;
  }

  @Override
  public Class<?> resolveType(Grammar grammar) {
    return BigInteger.class;
  }

  @Override
  public LexerParser getParser(LexerParser parent) {
    return new AbstractLexerParser(parent) {

      private static final long	serialVersionUID	= 1L;

      @Override
      protected Object internalParse() throws DslException, IOException {
        // The text is taken before toEndOfMatch moves the source past it; reversing the two calls
        // would lose the match.
        String matched = resolveStart().getMatchedText();
        // Move to the end of matching 
        resolveStart().toEndOfMatch();
        // A null match returns null instead of a number.
        if (matched != null) {
          matched = matched.trim();
          try {
            // Example: "-007" gives BigInteger -7, because the BigInteger constructor handles the
            // sign and the leading zeros.
            return convertToNumber(matched);
          } catch (NumberFormatException e) {
            // Text that the converter rejects is reported as DSL_UNEXP_CHAR with the whole trimmed
            // text, and the NumberFormatException is kept as the cause.
            throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_CHAR, matched), getSource().getLineNumber(), getSource()
                .getColumnNumber(), e);
          }
        } else {
          return null;
        }
      }

      @Override
      public Lexer getLexer() {
        return IntegerLexer.this;
      }
    };
  }

  /**
   * Convert the matched text into a specific Number. Should be
   * overridden for different return type
   * 
   * @param value
   *          the matched text as a string
   * @return the final number
   * @throws NumberFormatException
   *           when the string cannot be converted into a valid number
   */
  protected Number convertToNumber(String value) throws NumberFormatException {
    // This hook is called once per parse with the trimmed match. It must throw
    // NumberFormatException on bad input so the parser can report it with a position.
    return new BigInteger(value);
  }

  private static final String	__MODULE_NAME			= "DSL";

  private static final String	__LICENCE_VERSION		= "2";

  private static long			__LICENCE_ENDS			= 0;
  static {
    try {
      Cipher cipher;
      (cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset
          .forName("UTF-8")))))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      final String tokens[] = LicenceHelper.LC1.split("\\|");
      if (!tokens[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(tokens[4]);
      if (!__LICENCE_VERSION.equals(tokens[1]))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tokens[1]));
      if (!tokens[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();
      LicenceHelper.printLicence(tokens);
    } catch (LicenceException e) {
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
