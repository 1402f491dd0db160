/*
 * Parses one quoted character such as 'a' or '\n'. The constructor installs a start matcher on the
 * opening quote that leaves the quote in the input. internalParse then skips spaces, reads and
 * verifies that quote itself, and collects text up to the closing quote, treating backslash as the
 * escape character. It unescapes the text the way Java does and rejects a result longer than one
 * character. The same licence check as in the other lexers runs when the class loads.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.FixedLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.io.FixedCharsDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Lexer for a one char or escape char surrounded by simple quote
 */
public class CharacterLexer extends AbstractLexer {

  private static final long	serialVersionUID	= -5231122428782666421L;

  public CharacterLexer() {
    FixedLexerMatcher start;
    (start = new FixedLexerMatcher("'")).setSkipMatchText(false);
    setStart(start);
  }

  @Override
  public boolean isOrdered() {
    return false;
  }

  @Override
  public Class<?> resolveType(Grammar grammar) {
    return Character.class;
  }

  @Override
  public LexerParser getParser(LexerParser parent) {
    return new AbstractLexerParser(parent) {

      private static final long	serialVersionUID	= 1L;

      @Override
      protected Object internalParse() throws DslException, IOException {
        DslUtils.skipSpaces(getSource(), false);
        int c;
        // A negative read means the input ended, which is reported as DSL_IO at the current
        // position.
        if ((c = getSource().read()) < 0) {
          throw new DslException(new MessageInfo(DslMessages.DSL_IO), getSource().getLineNumber(), getSource().getColumnNumber());
        }
        // Anything other than a quote at this point raises DSL_UNEXP_EXP, naming the character
        // found and the quote expected.
        if (((char) c) != '\'') {
          throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_EXP, (char) c, "'"), getSource().getLineNumber(), getSource()
              .getColumnNumber());
        }
        StringBuilder sb = new StringBuilder();
        // Reads into sb up to the next quote that is not escaped by a backslash. A false result
        // means no closing quote was found and is reported as DSL_EXP_CHAR, naming the quote.
        if (!getSource().readUntil(sb, new FixedCharsDetector(Character.valueOf('\\'), false, new char[] { (char) c }))) {
          throw new DslException(new MessageInfo(DslMessages.DSL_EXP_CHAR, Character.valueOf((char) c)), getSource().getLineNumber(),
              getSource().getColumnNumber());
        }
        String value = StringUtils.unescapeJava(sb.toString());
        // Example: the body \t unescapes to one tab and passes, while the body ab has length 2 and
        // the error names 'b'. An empty body has length 0 and also passes, giving null.
        if (value.length() > 1) {
          throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_CHAR, Character.valueOf(value.charAt(1))), getSource()
              .getLineNumber(), getSource().getColumnNumber());
        }
        return value.isEmpty() ? null : Character.valueOf(value.charAt(0));
      }

      @Override
      public Lexer getLexer() {
        return CharacterLexer.this;
      }
    };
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
