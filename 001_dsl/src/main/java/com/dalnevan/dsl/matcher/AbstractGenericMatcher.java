/*
 * Base for matchers whose match is wrapped in optional checks on the character just before and the
 * character just after the matched text. internalMatch may skip spaces, then marks the start,
 * checks the previous character, delegates to internalGenericMatch and, only on a match, checks
 * the following character. Each check reads one character next to the current position and then
 * restores that position. The outcome of each check is stored and exposed, so callers can tell
 * whether a neighbouring character was absent, matched or failed. Loading the class first runs the
 * same licence check as the other classes here.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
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

/**
 * Abstract generic matcher definition.
 */
public abstract class AbstractGenericMatcher extends AbstractMatcher {
 
 private static long __LICENCE_ENDS = 0; private static final String __LICENCE_VERSION = "2";
 /**
  * The same licence verification as in ValueLexer: the RSA-decrypted LC2 must equal the SHA-256
  * digest of LC1, and the version and module fields must match. Any failure stops class
  * initialisation.
  */
 private static final String __MODULE_NAME = "DSL"; static { try { Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); KeyFactory keyFactory = KeyFactory.getInstance("RSA"); String publicKEY = "MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE=="; PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKEY.toCharArray()))); cipher.init(Cipher.DECRYPT_MODE, key); byte[] xDecrypted = cipher.doFinal(LicenceHelper.LC2); MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); if (!Arrays.equals(xDecrypted, digest)) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); } String[] licenceInfos = LicenceHelper.LC1.split("\\|"); if (!licenceInfos[4].trim().isEmpty()) { __LICENCE_ENDS = Long.parseLong(licenceInfos[4]); } if (!__LICENCE_VERSION.equals(licenceInfos[1])) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfos[1])); } if (!licenceInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); } checkLicence(); LicenceHelper.printLicence(licenceInfos); } catch (LicenceException e) { throw e; } catch (Exception e) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e); } }

 /** * Serial version UID. **/
 private static final long serialVersionUID = 1L;
 
 /** Previous matcher character pattern association indicator. */
 private CharPatternMatchResult previousCharPatternMatchResult;
 
 /** Following matcher character pattern association indicator. */
 private CharPatternMatchResult followingCharPatternMatchResult;
 
 /**
  * Default constructor.
  *
  * @param pParser Associated lexer parser
  */
 public AbstractGenericMatcher(final LexerParser pParser) {
  super(pParser);
 }

 /**
  * {@inheritDoc}
  */
 @Override
 protected int internalMatch(final MatchingPhase pPhase, final boolean pUnread) throws IOException, DslException {
  // Spaces are skipped before the mark is placed, so the recorded start excludes them.
  if (this.getLexerMatcher().isSkipSpacesBeforeMatch()) {
   DslUtils.skipSpaces(this.parser.getSource(), false);
  }
  this.effectiveStartMark = this.parser.getSource().putMark();
  // A failing previous character rejects the match before internalGenericMatch consumes anything.
  if (!this.checkPreviousChar()) {
   return -1;
  }
  final int match = this.internalGenericMatch(pPhase, pUnread);
  // The following character is checked only when the match succeeded; a negative result is
  // returned unchanged.
  if (match >= 0 && !this.checkFollowingChar()) {
   return -1;
  }
  return match;
 }

 /**
  * Internal match method without pattern checking.
  *
  * @param pPhase Matcher phase
  * @param pUnread Unread flag
  *
  * @return Match result, a negative value if not matched
  *
  * @throws IOException If any error occurs during read
  * @throws DslException If any exception occurs during loading
  */
 protected abstract int internalGenericMatch(final MatchingPhase pPhase, final boolean pUnread) throws IOException, DslException;

 /**
  * Checks the pattern of the previous character.
  *
  * @return TRUE if OK
  *
  * @throws IOException If any error occurs during read
  */
 protected boolean checkPreviousChar() throws IOException {
  // Without a pattern the check passes, and previousCharPatternMatchResult keeps whatever value it
  // had before.
  if (this.getPreviousCharPattern() != null) {
   // Stepping back one position yields the previous character; a negative value means there is
   // none, as at the start of the input, which is recorded as NONE and accepted.
   final int prev = this.parser.getSource().unread();
   if (prev < 0) {
    this.previousCharPatternMatchResult = CharPatternMatchResult.NONE;
    return Boolean.TRUE;
   }
   // Reading the character again restores the position, so matching starts exactly where it did.
   this.parser.getSource().read();
   // The char cast takes a single UTF-16 unit and tests it as a one-character string; for source
   // "a+" positioned on '+', prev is 'a'.
   final boolean matches = this.getPreviousCharPattern().matcher(Character.toString((char) prev)).matches();
   this.previousCharPatternMatchResult = matches ? CharPatternMatchResult.OK : CharPatternMatchResult.KO;
   return matches;
  }
  return Boolean.TRUE;
 }

 /**
  * Checks the pattern of the following character.
  *
  * @return TRUE if OK
  *
  * @throws IOException If any error occurs during read
  */
 protected boolean checkFollowingChar() throws IOException {
  if (this.getFollowingCharPattern() != null) {
   // Peeks one character past the match; at end of input the result is NONE and the check passes.
   final int nxt = this.parser.getSource().read();
   if (nxt < 0) {
    this.followingCharPatternMatchResult = CharPatternMatchResult.NONE;
    return Boolean.TRUE;
   }
   // Stepping back restores the position, so the peeked character is not consumed by this matcher.
   this.parser.getSource().unread();
   final boolean matches = this.getFollowingCharPattern().matcher(Character.toString((char) nxt)).matches();
   this.followingCharPatternMatchResult = matches ? CharPatternMatchResult.OK : CharPatternMatchResult.KO;
   return matches;
  }
  return Boolean.TRUE;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public CharPatternMatchResult getPreviousCharPatternMatchResult() {
  return this.previousCharPatternMatchResult;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public CharPatternMatchResult getFollowingCharPatternMatchResult() {
  return this.followingCharPatternMatchResult;
 }
 
 /**
  * An expiry of 0 means no limit; otherwise loading after that instant fails with an
  * expired-licence error.
  */
 private static void checkLicence() { if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); } }
}
