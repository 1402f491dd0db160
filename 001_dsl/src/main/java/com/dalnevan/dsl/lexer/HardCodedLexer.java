/*
 * Produces a fixed configured value without reading any input text. The constructor installs a
 * NoopLexerMatcher as start. validate demands a non-null value, and so does resolveType unless a
 * type is set. The parser only checks that the block ends and then returns the value, converted to
 * type when one is set. The usual licence check runs when the class loads.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.NoopLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This HardCodedLexer is just a mock lexer which will return always the same value. A validation occurs:
 * the value must not be null. If a type is specified, the value is converted into it.
 * If no type is specified, the type of the value is returned.
 */
public class HardCodedLexer extends AbstractLexer {

  private static final long serialVersionUID = 1202945673879272958L;

  /**
   * This is an optional target type; when it is null, the value is returned as it is and its
   * runtime class is the reported type.
   */
  private Class<?>          type;

  private Object            value;

  public HardCodedLexer() {
    super();
    setStart(new NoopLexerMatcher(1));
  }

  @Override
  public boolean isOrdered() {
    return false;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public Class<?> resolveType(Grammar grammar) throws DslException {
    // An explicit type wins even while value is still null. Only without a type does a null value
    // raise DSL_VAL_NULL_BLOCK with the lexer id.
    if (type != null) {
      return type;
    }
    if (value == null) {
      throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, getId()));
    }
    return value.getClass();
  }

  @Override
  public void validate(Grammar grammar) throws DslException {
    // This catches a missing value even when a type is set, which resolveType alone would let
    // through.
    if (value == null) {
      throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, getId()));
    }
  }

  @Override
  public LexerParser getParser(LexerParser parent) {
    return new AbstractLexerParser(parent) {
      private static final long serialVersionUID = 1L;

      @Override
      protected Object internalParse() throws DslException, IOException {
        // As no action done, check the end of the block
        DslUtils.matchEnd(this);
        // Without a type, the same value object is returned on every parse, so all results share
        // it.
        if (type == null) {
          return value;
        } else {
          try {
            // Conversion is redone on each parse through ConvertUtils' default instance. A failed
            // conversion arrives as a UtilsException and is rethrown wrapped in a DslException.
            return ConvertUtils.getDefaultInstance().cast(type, value);
          } catch (UtilsException e) {
            throw new DslException(e);
          }
        }
      }

      @Override
      public Lexer getLexer() {
        return HardCodedLexer.this;
      }
    };
  }

  /**
   * Get the type specified for this hard coded lexer
   * 
   * @return the type specified and null if not specified
   */
  public Class<?> getType() {
    return type;
  }

  /**
   * Set the type for this lexer. If not specified, the type of the {@linkplain #getValue() value}
   * is returned
   * 
   * @param type
   *          the type to set. May be null
   */
  public void setType(Class<?> type) {
    this.type = type;
  }

  private static final String __MODULE_NAME      = "DSL";

  private static final String __LICENCE_VERSION  = "2";

  private static long         __LICENCE_ENDS     = 0;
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
