/*
 * Lexes one word from a fixed set and turns it into a typed result, usually an enum constant. The
 * accepted words come from an explicit set, or else from an enum class's constants, using either
 * their names or each constant's value for a configured property. resolveStart builds a
 * case-sensitive matcher for that set once and caches it. The parser trims the matched text, maps
 * it back to a constant through the same property when one is set, and converts it to the class
 * from resolveType.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.MultipleFixedLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.property.PropertySource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

public class EnumLexer extends AbstractLexer {

  private static final long    serialVersionUID = 4248433978730195802L;

  /**
   * Result type; when null, fromEnum is returned instead. When there is neither a value list nor
   * fromEnum, it must be an enum class.
   */
  private Class<?>             type;
  private Class<? extends Enum<?>> fromEnum;
  /**
   * Property evaluated on each enum constant to get its text form; when set, parsing maps the read
   * text back to the constant whose property value matches it.
   */
  private String               enumProperty;
  /**
   * Explicit list of accepted words; the set itself is kept, and when it is non-empty it takes
   * priority over fromEnum and type.
   */
  private Set<String>          possibleValues;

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
    if (type == null) {
      return fromEnum;
    }
    return type;
  }

  @Override
  public void validate(Grammar pGrammar) throws DslException {
    // Rejects two cases: no source of values at all (no fromEnum, no non-empty list, and type not
    // an enum), or an explicit list combined with fromEnum or enumProperty. For example,
    // possibleValues {A, B} together with an enumProperty fails, while possibleValues {A, B} with
    // type String passes.
    if ((fromEnum == null && (possibleValues == null || possibleValues.isEmpty())
        && (type == null || !Enum.class.isAssignableFrom(type)))
        || ((fromEnum != null || enumProperty != null) && possibleValues != null && !possibleValues.isEmpty())) {
      throw new DslException(new MessageInfo(DslMessages.DSL_VAL_ENUM_LIST_OR_CLASS), null, null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LexerMatcher resolveStart(LexerParser pParser) throws DslException {
    // The matcher is built on the first call and then reused, so later changes to possibleValues,
    // fromEnum or enumProperty do not reach it.
    if (super.getStart() == null) {
      Set<String> lPoss = computePossibleValues();
      MultipleFixedLexerMatcher lMl = new MultipleFixedLexerMatcher(lPoss);
      // The text is looked up and converted exactly, so it must match in the same case.
      lMl.setCaseSensitive(true);
      // Sets the pattern \W, the regex class of non-word characters, as the matcher's
      // following-char rule.
      lMl.setFollowingChar("\\W");
      super.setStart(lMl);
    }
    return super.getStart();
  }

  @Override
  public LexerParser getParser(LexerParser pParent) throws DslException {
    return new AbstractLexerParser(pParent) {

      private static final long serialVersionUID = 1L;


      @Override
      protected Object internalParse() throws DslException, IOException {
        try {
          // The matched text is trimmed before the lookup, so surrounding whitespace in the match
          // does not prevent a constant from being found.
          String lRead = resolveStart().getMatchedText().trim();
          Object lUntyped = lRead;
          // Without enumProperty the raw text is passed straight to conversion.
          if (enumProperty != null) {
            if (fromEnum != null) {
              lUntyped = computeResultFromEnumClass(fromEnum, lRead);
            } else {
              lUntyped = computeResultFromEnumClass((Class<Enum<?>>) type, lRead);
            }
          }
          // Converts the found constant, or the text when no constant matched, to the class from
          // resolveType.
          return ConvertUtils.getDefaultInstance().convert(resolveType(getGrammar()), lUntyped);
        } catch (UtilsException e) {
          throw new DslException(e);
        }
      }

      // Searches the constants in order and returns the first one whose property value, cast to
      // String, equals the read text. It returns the text itself when nothing matches or the class
      // is not an enum. For example, if constant HIGH's property yields "h", reading "h" returns
      // HIGH.
      private Object computeResultFromEnumClass(Class<? extends Enum<?>> pEnumClass, String pRead) throws UtilsException {
        Enum<?>[] lEnums = pEnumClass.getEnumConstants();
        if (lEnums == null) {
          return pRead;
        }
        IProperty lProperty = PropertyCompiler.getInstance().compile(enumProperty);
        PropertySource lEnumSource = new PropertySource(pEnumClass);

        for (Enum<?> e : lEnums) {
          lEnumSource.setCurSource(e);
          String lPropertyInString = (String) ConvertUtils.getDefaultInstance().cast(String.class, lProperty.get(lEnumSource));
          if (MBeanUtils.eq(pRead, lPropertyInString)) {
            return e;
          }
        }
        return pRead;
      }

      @Override
      public Lexer getLexer() {
        return EnumLexer.this;
      }
    };
  }

  private Set<String> computePossibleValues() throws DslException {
    try {
      // An empty set counts as none, as in validate.
      if (possibleValues != null && !possibleValues.isEmpty()) {
        return possibleValues;
      }
      if (fromEnum != null) {
        return computeFromEnumClass(fromEnum);
      }
      // Reached only with no (or empty) possibleValues and no fromEnum. The cast assumes type is an enum
      // class, which validate requires in this case.
      return computeFromEnumClass((Class<Enum<?>>) type);
    } catch (UtilsException e) {
      throw new DslException(e);
    }
  }

  /**
   * Builds the accepted words from an enum class, using constant names when enumProperty is empty
   * and otherwise each constant's property value as a String. Constants that share a value
   * collapse into a single entry of the set.
   */
  private Set<String> computeFromEnumClass(Class<? extends Enum<?>> pEnumClass) throws UtilsException {
    Enum<?>[] lEnums = pEnumClass.getEnumConstants();
    // getEnumConstants gives null for a class that is not an enum, which leaves no accepted words.
    if (lEnums == null) {
      return Collections.emptySet();
    }
    Set<String> lResult = new HashSet<String>(lEnums.length);
    IProperty lProperty = null;
    PropertySource lEnumSource = null;
    if (!StringUtils.isEmpty(enumProperty)) {
      lProperty = PropertyCompiler.getInstance().compile(enumProperty);
      lEnumSource = new PropertySource(pEnumClass);
    }

    for (Enum<?> e : lEnums) {
      if (lProperty == null) {
        lResult.add(e.name());
      } else {
        lEnumSource.setCurSource(e);
        String lPropertyInString = (String) ConvertUtils.getDefaultInstance().cast(String.class, lProperty.get(lEnumSource));
        lResult.add(lPropertyInString);
      }
    }
    return lResult;
  }

  public Class<?> getType() {
    return type;
  }

  public void setType(Class<?> pType) {
    type = pType;
  }

  public Class<? extends Enum<?>> getFromEnum() {
    return fromEnum;
  }

  public void setFromEnum(Class<? extends Enum<?>> pFromEnum) {
    fromEnum = pFromEnum;
  }

  public String getEnumProperty() {
    return enumProperty;
  }

  public void setEnumProperty(String pEnumProperty) {
    enumProperty = pEnumProperty;
  }

  public Set<String> getPossibleValues() {
    return possibleValues;
  }

  public void setPossibleValues(Set<String> pPossibleValues) {
    possibleValues = pPossibleValues;
  }

  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
