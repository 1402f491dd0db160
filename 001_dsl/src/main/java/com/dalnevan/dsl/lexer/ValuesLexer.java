/*
 * Lexer for a list of values: its parser repeatedly asks the block's resolver for the next
 * sub-parser, parses it and appends its result, stops when the resolver returns null, and then
 * requires this lexer's end. Its type is always List whatever the block holds. validate only
 * checks that a block is set, and getParser also needs the block, because the resolver is created
 * from it. Loading the class first runs the same licence check as the other classes here.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Represents a list of values in the grammar.
 */
public class ValuesLexer extends AbstractLexer {
 
/** * Serial version UID. * */
 private static final long serialVersionUID = -176221574130570657L;
 
 private static long __LICENCE_ENDS = 0; private static final String __LICENCE_VERSION = "2";
 /**
  * The same licence verification as in ValueLexer: the RSA-decrypted LC2 must equal the SHA-256
  * digest of LC1. After that, LC1's '|' fields give the expiry, the version and the module list,
  * and any failure stops class initialisation.
  */
 private static final String __MODULE_NAME = "DSL"; static { try { Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); KeyFactory keyFactory = KeyFactory.getInstance("RSA"); String publicKEY = "MFwwDQKXTdGClpeMPMXKCIANNoUaSQMPWLYBrjjXujTbh7nbgKQa6V2CyCwXrrxLRF+3PZ2fy31eqgVXNN3r9wX7Kqq0SNxzhC7bbzeSbafb0yYZ/LeNrTRUWpOHIE=="; PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKEY.toCharArray()))); cipher.init(Cipher.DECRYPT_MODE, key); byte[] xDecrypted = cipher.doFinal(LicenceHelper.LC2); MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] digest = md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); if (!Arrays.equals(xDecrypted, digest)) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID)); } String[] licenceInfos = LicenceHelper.LC1.split("\\|"); if (!licenceInfos[4].trim().isEmpty()) { __LICENCE_ENDS = Long.parseLong(licenceInfos[4]); } if (!__LICENCE_VERSION.equals(licenceInfos[1])) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfos[1])); } if (!licenceInfos[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); } checkLicence(); LicenceHelper.printLicence(licenceInfos); } catch (LicenceException e) { throw e; } catch (Exception e) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e); } }
 private LexerBlock block;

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
 public LexerBlock getBlock() {
  return this.block;
 }

 /**
  * @param pBlock the block to set
  */
 public void setBlock(final LexerBlock pBlock) {
  this.block = pBlock;
 }

 /**
  * {@inheritDoc}
  */
 @Override
 public Class<?> resolveType(final Grammar pGrammar) {
  // Reported as List even when no block is set, because the element types are never inspected.
  return List.class;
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

   // Created once per parser instance from the block, so setBlock must come before getParser.
   private final LexerBlockResolver resolver = ValuesLexer.this.block.getResolver(pParser.getGrammar());

   @Override
   protected Object internalParse() throws DslException, IOException {
    // A fresh list on every parse; if the first resolver call finds nothing, the result is an
    // empty list, not null.
    final List<Object> result = new ArrayList<>();
    LexerParser nextParser = this.resolver.identifyAndConsume(this);
    // A null from identifyAndConsume ends the loop; for input holding three recognisable items
    // there are three parse-and-add rounds, and the fourth call returns null.
    while (nextParser != null) {
     nextParser.parse();
     result.add(nextParser.getResult());
     nextParser = this.resolver.identifyAndConsume(this);
    }
    // The end is matched only after the loop, so items keep being consumed until the resolver
    // stops recognising input.
    DslUtils.matchEnd(this);
    return result;
   }

   @Override
   public Lexer getLexer() {
    return ValuesLexer.this;
   }

   @Override
   public boolean isExcludedFromHierarchy(final Matcher pMatcher) throws DslException {
    // Exclusion is the union of the inherited rule and the resolver's own exclusions.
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
