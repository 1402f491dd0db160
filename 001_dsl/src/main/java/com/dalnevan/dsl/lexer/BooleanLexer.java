/*
 * Maps words from two configured sets onto Boolean.TRUE or Boolean.FALSE. The setters split a
 * ';'-separated list into trueValues and falseValues. validate requires both sets to be non-empty
 * and free of space characters. resolveStart builds one matcher over the union of both sets on
 * first use, and the parser looks the trimmed matched text up in trueValues first, then in
 * falseValues. Matching is exact and case sensitive, and a static initializer checks the module
 * licence when the class loads.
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
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * This BooleanLexer serves as matcher for a list of values representing a
 * boolean (i.e. yes, no). The returned type is always a Boolean. The values are
 * case sensitive.<br>
 */
public class BooleanLexer extends AbstractLexer {

  private static final long		serialVersionUID	= 4248433978730195802L;

  private final HashSet<String>	trueValues			= new HashSet<>();

  private final HashSet<String>	falseValues			= new HashSet<>();

  @Override
  public boolean isOrdered() {
    return false;
  }

  @Override
  public Class<?> resolveType(Grammar grammar) {
    return Boolean.class;
  }

  @Override
  public LexerMatcher resolveStart(LexerParser lexerParser) throws DslException {
    // The matcher is built only while no start is set, so both sets must be filled before the
    // first call; later setter calls leave the cached matcher unchanged.
    if (super.getStart() == null) {
      HashSet<String> all = new HashSet<>(trueValues);
      all.addAll(falseValues);
      MultipleFixedLexerMatcher start = new MultipleFixedLexerMatcher(all);
      // The values are case sensitive, like the set lookup in the parser.
      start.setCaseSensitive(true);
      // Passes the regular expression \W, a single non-word character, as what must follow a
      // match, so a value such as yes at the front of yesterday is not taken as a whole word.
      start.setFollowingChar("\\W");
      super.setStart(start);
    }
    return super.getStart();
  }

  /**
   * Set the list of values accepted as true. At least one value must be set to
   * accept as true
   * 
   * @param trueValues
   *          the list of string values representing true. May be null or empty
   *          for no accepted true
   */
  public void setTrueValues(String trueValues) {
    // Each call replaces the whole set rather than adding to it.
    this.trueValues.clear();
    if (trueValues != null && !StringUtils.isEmpty(trueValues)) {
      // Example: "yes;oui;1" becomes {yes, oui, 1} and duplicates collapse; String.split keeps
      // inner empty pieces, so "yes;;no" also adds an empty string.
      this.trueValues.addAll(Arrays.asList(trueValues.split(";")));
    }
  }

  /**
   * Set the list of values accepted as false. At least one value must be set to
   * accept as false
   * 
   * @param falseValues
   *          the list of string values representing false. May be null or empty
   *          for no accepted false
   */
  public void setFalseValues(String falseValues) {
    this.falseValues.clear();
    if (falseValues != null && !StringUtils.isEmpty(falseValues)) {
      this.falseValues.addAll(Arrays.asList(falseValues.split(";")));
    }
  }

  /**
   * Get the string representation for values associated to true.
   * 
   * @return the string list of values separated by ;
   */
  public String getTrueValues() {
    // Joins with ';' and no prefix or suffix; the order follows HashSet iteration, not the order
    // given to the setter.
    return StringUtils.concat(trueValues, "", ";", "");
  }

  /**
   * Get the string representation for values associated to false.
   * 
   * @return the string list of values separated by ;
   */
  public String getFalseValues() {
    return StringUtils.concat(falseValues, "", ";", "");
  }

  @Override
  public void validate(Grammar grammar) throws DslException {
    if (trueValues.isEmpty() || falseValues.isEmpty()) {
      // Raised without line or column, since validation runs on the grammar before any source is
      // read.
      throw new DslException(new MessageInfo(DslMessages.DSL_VAL_BOOLEAN_VALUES), null, null);
    }
    // Check that no value contains a space
    checkValues(trueValues);
    checkValues(falseValues);
  }

  private void checkValues(Set<String> values) throws DslException {
    for (String value : values) {
      for (int i = 0; i < value.length(); i++) {
        // Character.isSpaceChar matches Unicode space separators, so "oui oui" is rejected while
        // "oui_oui" passes; the first offending value found is reported.
        if (Character.isSpaceChar(value.charAt(i))) {
          throw new DslException(new MessageInfo(DslMessages.DSL_VAL_BOOLEAN_VALUES_SPACE, value));
        }
      }
    }
  }

  @Override
  public LexerParser getParser(LexerParser parent) {
    return new AbstractLexerParser(parent) {
      private static final long	serialVersionUID	= 1L;

      @Override
      protected Object internalParse() throws DslException, IOException {
        // Trimmed so blanks around the matched text cannot defeat the exact set lookup.
        String value = resolveStart().getMatchedText().trim();
        // trueValues is checked first, so a word listed in both sets parses as TRUE.
        if (trueValues.contains(value)) {
          return Boolean.TRUE;
        } else if (falseValues.contains(value)) {
          return Boolean.FALSE;
        } else {
          // Text that the matcher accepted but that is in neither set raises DSL_EXP, listing all
          // accepted words joined by ';', at the current line and column.
          HashSet<String> all = new HashSet<>(trueValues);
          all.addAll(falseValues);
          throw new DslException(new MessageInfo(DslMessages.DSL_EXP, StringUtils.concat(all, "", ";", "")), getSource()
              .getLineNumber(), getSource().getColumnNumber());
        }

      }

      @Override
      public Lexer getLexer() {
        return BooleanLexer.this;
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
      // LC1 is a '|'-separated record: index 1 must equal the licence version, index 2 must
      // contain the module name, and a non-blank index 4 is an end time in epoch milliseconds.
      // Fewer than five fields, or a non-numeric end time, reach the generic catch and become
      // MRE_LICENCE_INVALID.
      final String tokens[] = LicenceHelper.LC1.split("\\|");
      if (!tokens[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(tokens[4]);
      if (!__LICENCE_VERSION.equals(tokens[1]))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tokens[1]));
      if (!tokens[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      checkLicence();
      LicenceHelper.printLicence(tokens);
    } catch (LicenceException e) {
      // Thrown from a static initializer, this exception is unchecked and leaves the class
      // uninitialized.
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    // An end time of 0 means no expiry. This method is called only from the static block, so
    // expiry is checked once per class load.
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
