/*
 * Base for matcher definitions that combine other matchers. It holds plain matcher definitions and
 * sub-lexers, and its nested AbstractCombineMatcher turns both into one list of runtime matchers
 * when it is created for a parser. Equality and hashing are fixed here over both lists and
 * extended through internalCombineEquals and internalCombineHashCode. The definition declares no
 * previous or following character pattern and skips neither spaces nor the match text, so those
 * concerns are left to the combined matchers. Loading the class first runs the same licence check
 * as the other classes here.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Abstract combined lexer matcher definition.
 */
public abstract class AbstractCombineLexerMatcher extends AbstractLexerMatcher {

/** * Serial version UID. * */
 private static final long serialVersionUID = -1250517096026524271L;
 
 private static long __LICENCE_ENDS = 0; private static final String __LICENCE_VERSION = "2";
 /**
  * The same licence verification as in ValueLexer: the RSA-decrypted LC2 must match the SHA-256
  * digest of LC1, and LC1's '|' fields must carry the expected version and module. Any failure
  * stops class initialisation.
  */
 private static final String __MODULE_NAME = "DSL"; static { try { Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); KeyFactory keyFactory = KeyFactory.getInstance("RSA"); String publicKEY = "MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE=="; PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKEY.toCharArray()))); cipher.init(Cipher.DECRYPT_MODE, key); byte[] xDecrypted = cipher.doFinal(LicenceHelper.LC2); MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); if (!Arrays.equals(xDecrypted, digest)) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); } String[] licenceInfos = LicenceHelper.LC1.split("\\|"); if (!licenceInfos[4].trim().isEmpty()) { __LICENCE_ENDS = Long.parseLong(licenceInfos[4]); } if (!__LICENCE_VERSION.equals(licenceInfos[1])) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfos[1])); } if (!licenceInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); } checkLicence(); LicenceHelper.printLicence(licenceInfos); } catch (LicenceException e) { throw e; } catch (Exception e) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e); } }

 /**
  * May stay null, in which case retrieveMatchers adds nothing for it.
  */
 private List<LexerMatcher> matchers;
 
 /**
  * May stay null; each entry contributes only its start matcher to the combined list.
  */
 private List<Lexer> subLexers;
 
 /**
  * Matcher combining the matchers and the start matchers of the sub-lexers.
  */
 public abstract static class AbstractCombineMatcher extends AbstractMatcher {
  
/** * Serial version UID. * */
  private static final long serialVersionUID = 1L;

  /** List of matchers to check. */
  protected final List<Matcher> computedMatchers = this.retrieveMatchers();
  
  /**
   * Instantiates a new abstract combine matcher.
   *
   * @param pParser Associated lexer parser
   *
   * @throws DslException If any exception occurs during loading
   */
  public AbstractCombineMatcher(final LexerParser pParser) throws DslException {
   super(pParser);
  }

  /**
   * Called from the field initialiser, which runs right after super(pParser) returns and before
   * subclass fields are set, so getLexerMatcher must not depend on subclass field state. The order
   * is fixed: first each LexerMatcher's runtime matcher for this parser, then one start matcher
   * per sub-lexer. With two matchers and one sub-lexer the list has three entries, and the
   * sub-lexer's is last.
   */
  private List<Matcher> retrieveMatchers() throws DslException {
   final List<Matcher> matchers = new ArrayList<Matcher>();
   if (this.getLexerMatcher().matchers != null) {
    for (final LexerMatcher matcher : this.getLexerMatcher().matchers) {
     matchers.add(matcher.getMatcher(this.parser));
    }
   }
   if (this.getLexerMatcher().subLexers != null) {
    for (final Lexer lexer : this.getLexerMatcher().subLexers) {
     // A new parser is created for each sub-lexer, with this matcher's parser as its parent, only
     // to obtain its start matcher.
     matchers.add(lexer.getParser(this.parser).resolveStart());
    }
   }
   return matchers;
  }

  @Override
  public abstract AbstractCombineLexerMatcher getLexerMatcher();
 }

 /**
  * Gets the list of associated matchers.
  *
  * @return the matchers
  */
 public List<LexerMatcher> getMatchers() {
  return this.matchers;
 }

 /**
  * Sets the list of associated matchers.
  *
  * @param pMatchers the matchers to set
  */
 public void setMatchers(final List<LexerMatcher> pMatchers) {
  this.matchers = pMatchers;
 }

 /**
  * Gets the list of associated lexers.
  *
  * @return the lexers
  */
 public List<Lexer> getSubLexers() {
  return this.subLexers;
 }

 /**
  * Sets the list of associated lexers.
  *
  * @param pSubLexers the lexers to set
  */
 public void setSubLexers(final List<Lexer> pSubLexers) {
  this.subLexers = pSubLexers;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 protected final int internalHashCode() {
  // The hash is the sum of both list hashes and the subclass part; the method is final, so
  // subclasses contribute only through internalCombineHashCode.
  return MBeanUtils.computeHashCode(this.matchers) + MBeanUtils.computeHashCode(this.subLexers) + this.internalCombineHashCode();
 }
 
 /**
  * Compute combined hash code.
  *
  * @return the combined hash code
  */
 protected abstract int internalCombineHashCode();

 /**
  * {@inheritDoc}
  */
 @Override
 protected final boolean internalEquals(final AbstractLexerMatcher pObj) {
  // The argument is cast to this base type, and the subclass comparison is consulted only after
  // both lists are equal.
  return MBeanUtils.eq(this.matchers, ((AbstractCombineLexerMatcher) pObj).matchers) && MBeanUtils.eq(this.subLexers, ((AbstractCombineLexerMatcher) pObj).subLexers)
   && this.internalCombineEquals((AbstractCombineLexerMatcher) pObj);
 }
 
 /**
  * Equals combined.
  *
  * @param pObj the object to compare
  * 
  * @return TRUE if equals
  */
 protected abstract boolean internalCombineEquals(final AbstractCombineLexerMatcher pObj);

 /**
  * {@inheritDoc}
  */
 @Override
 public Pattern getPreviousCharPattern() {
  // null declares no previous-character constraint for the combined matcher itself.
  return null;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public Pattern getFollowingCharPattern() {
  // null declares no following-character constraint either.
  return null;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public boolean isSkipMatchText() {
  return Boolean.FALSE;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public boolean isSkipSpacesBeforeMatch() {
  return Boolean.FALSE;
 }
 
 /**
  * An expiry of 0 means no limit; otherwise loading after that instant fails with an
  * expired-licence error.
  */
 private static void checkLicence() { if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); } }
}
