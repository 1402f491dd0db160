/*
 * Reuses IntegerLexer's parser for decimal numbers. The constructor swaps the start matcher for a
 * pattern that needs digits on both sides of the point, and only convertToNumber and resolveType
 * change, so the result is a BigDecimal. Loading this class first initializes IntegerLexer, so its
 * licence check runs before this class's own.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This DecimalLexer only matches a decimal letter as {@code -?[0-9][0-9]*\.
 * [0-9][0-9]*}
 */
public class DecimalLexer extends IntegerLexer {

  private static final long	serialVersionUID	= -7322265418183720339L;


  public DecimalLexer() {
    RegexLexerMatcher start;
    (start = new RegexLexerMatcher("\\-?[0-9][0-9]*\\.[0-9][0-9]*")).setSkipMatchText(false);
    setStart(start);
  }


  @Override
  public Class<?> resolveType(Grammar grammar) {
    return BigDecimal.class;
  }

  @Override
  protected Number convertToNumber(String value) throws NumberFormatException {
    // The BigDecimal string constructor keeps the scale as written, so "-12.50" gives -12.50 with
    // scale 2, not -12.5.
    return new BigDecimal(value);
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
