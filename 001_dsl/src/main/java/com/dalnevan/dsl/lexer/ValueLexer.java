/*
 * Lexer for a single value: its parser lets the block's resolver choose and consume one
 * sub-parser, runs it, requires this lexer's end, then feeds the produced object back into its own
 * start matcher and, when there is one, its end matcher. The block must be set through setBlock
 * before validate, resolveType or getParser are used, since each reads it; validate and
 * resolveType report a missing block as a DslException. Loading the class first runs the same
 * licence check as the other classes here.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.grammar.Grammar;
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

/**
 * Represents a value in the grammar.
 */
public class ValueLexer extends AbstractLexer {
 
/** * Serial version UID. * */
 private static final long serialVersionUID = -3499725629506905334L;
 
 private static long __LICENCE_ENDS = 0; private static final String __LICENCE_VERSION = "2";
 /**
  * Class initialisation decrypts LicenceHelper.LC2 with the embedded RSA public key and requires
  * the result to equal the SHA-256 digest of LC1's UTF-8 bytes. LC1 is then split on '|': field 4,
  * when not blank, becomes the expiry in epoch milliseconds; field 1 must equal the version
  * constant; field 2 must contain the module name. Any other exception is wrapped as an invalid
  * licence, so the class fails to initialise on a bad licence.
  */
 private static final String __MODULE_NAME = "DSL"; static { try { Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); KeyFactory keyFactory = KeyFactory.getInstance("RSA"); String publicKEY = "MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE=="; PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKEY.toCharArray()))); cipher.init(Cipher.DECRYPT_MODE, key); byte[] xDecrypted = cipher.doFinal(LicenceHelper.LC2); MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); if (!Arrays.equals(xDecrypted, digest)) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); } String[] licenceInfos = LicenceHelper.LC1.split("\\|"); if (!licenceInfos[4].trim().isEmpty()) { __LICENCE_ENDS = Long.parseLong(licenceInfos[4]); } if (!__LICENCE_VERSION.equals(licenceInfos[1])) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfos[1])); } if (!licenceInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); } checkLicence(); LicenceHelper.printLicence(licenceInfos); } catch (LicenceException e) { throw e; } catch (Exception e) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e); } }
 
 /**
  * Typed as InjectableLexerBlock because resolveType asks it for resolveLexerType.
  */
 private InjectableLexerBlock block;

 /**
  * {@inheritDoc}
  */
 @Override
 public boolean isOrdered() {
  return Boolean.FALSE;
 }
 
 /**
  * @return the block
  */
 public InjectableLexerBlock getBlock() {
  return this.block;
 }

 /**
  * @param pBlock the block to set
  */
 public void setBlock(final LexerBlock pBlock) {
  // The cast rejects a block that is not an InjectableLexerBlock right here with
  // ClassCastException, rather than later at parse time.
  this.block = (InjectableLexerBlock) pBlock;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public Class<?> resolveType(final Grammar pGrammar) throws DslException {
  if (this.block == null) {
   throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, this.getId()));
  }
  // The value's type is whatever the block resolves against the grammar, unlike ValuesLexer, which
  // always reports List.
  return this.block.resolveLexerType(pGrammar);
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public void validate(final Grammar pGrammar) throws DslException {
  if (this.block == null) {
   throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, this.getId()));
  }
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public LexerParser getParser(final LexerParser pParser) throws DslException {
  return new AbstractLexerParser(pParser) {
   /** * Serial version UID. **/
   private static final long serialVersionUID = 1L;

   // Created once, when the anonymous parser is built, so the block must already be set when
   // getParser is called.
   private final LexerBlockResolver resolver = ValueLexer.this.block.getResolver(pParser.getGrammar());

   @Override
   protected Object internalParse() throws DslException, IOException {
    // Exactly one sub-parser is taken, and it is parsed before its result is read.
    final LexerParser nextParser = this.resolver.identifyAndConsume(this, false);
    nextParser.parse();
    final Object result = nextParser.getResult();
    // The end is matched after the sub-parse, so trailing input belongs to this value; only then
    // is the same result object injected into the start and end matchers.
    DslUtils.matchEnd(this);
    this.resolveStart().injectResult(result);
    // Lexers without an end matcher skip the second injection.
    if (this.resolveEnd() != null) {
     this.resolveEnd().injectResult(result);
    }
    return result;
   }

   @Override
   public Lexer getLexer() {
    return ValueLexer.this;
   }

   @Override
   public boolean isExcludedFromHierarchy(final Matcher pMatcher) throws DslException {
    // A matcher is hidden from this parser's hierarchy when either the inherited rules or the
    // block's resolver exclude it.
    return super.isExcludedFromHierarchy(pMatcher) || this.resolver.isExcluded(pMatcher);
   }
  };
 }
 
 /**
  * An expiry of 0 means no limit; otherwise loading after that instant fails with an
  * expired-licence error.
  */
 private static void checkLicence() { if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); } }
}
