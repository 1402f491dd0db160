/*
 * Wraps another Matcher and forwards every Matcher call to it, except match. match pushes the
 * wrapper onto the wrapped matcher's parsing context around wrappedMatch, so that while the inner
 * matcher works the context's matcher stack has the wrapper beneath the inner matcher's own entry.
 * Subclasses override wrappedMatch to add behaviour around or in place of the inner match.
 * Equality, equivalence and hashing follow the wrapped matcher, and the same licence check runs
 * when the class loads.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.grammar.ParsingContext.AutoCompleteResult;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public abstract class AbstractMatcherWrapper implements Matcher {
	private static final long serialVersionUID = 3585433793173184456L;

	private final Matcher wrapped;
	
	/** 
	 * Creates a wrapper without a wrapped {@link Matcher}
	 */
	public AbstractMatcherWrapper() {
		// Leaves wrapped null; match and the forwarding methods dereference wrapped directly, so
		// they need a wrapped matcher before use.
		this(null);
	}
	
	/** 
	 * @param wrapped the wrapped {@link Matcher}
	 */
	public AbstractMatcherWrapper(Matcher wrapped) {
		this.wrapped = wrapped;
	}
	
	@Override
	public final int match(MatchingPhase phase, boolean unread) throws IOException, DslException {
		// The pop sits in finally so the context's matcher stack stays balanced even when the
		// inner match throws.
		try {
			wrapped.getParsingContext().pushMatcher(this);
			return wrappedMatch(phase, unread);
		} finally {
			wrapped.getParsingContext().popMatcher();
		}
	}
	
	/**
	 * Default behaviour simply matches the wrapped matcher; overriding this keeps the context push
	 * and pop in match.
	 */
	protected int wrappedMatch(MatchingPhase phase, boolean unread) throws IOException, DslException {
		return wrapped.match(phase, unread);
	}
	
	public List<AutoCompleteResult> getAutoCompleteOptions(MatchingPhase phase) throws IOException, DslException {
		return wrapped.getAutoCompleteOptions(phase);
	}
	
	public boolean isAutoCompletePossible() throws DslException {
		return wrapped.isAutoCompletePossible();
	}
	
	public void toStartOfMatch() {
		wrapped.toStartOfMatch();
	}

	public void toEndOfMatch() {
		wrapped.toEndOfMatch();
	}
	
	public String getMatchedText() throws IOException {
		return wrapped.getMatchedText();
	}
	
	public void toBeginParse() {
		wrapped.toBeginParse();
	}
	
	public Integer getWeight() {
		return wrapped.getWeight();
	}
	
	public Boolean isMatched() {
		return wrapped.isMatched();
	}
	
	public CharPatternMatchResult getPreviousCharPatternMatchResult() {
		return wrapped.getPreviousCharPatternMatchResult();
	}

	public CharPatternMatchResult getFollowingCharPatternMatchResult() {
		return wrapped.getFollowingCharPatternMatchResult();
	}

	public void injectResult(Object obj) throws DslException {
		wrapped.injectResult(obj);
	}

	public LexerMatcher getLexerMatcher() {
		return wrapped.getLexerMatcher();
	}

	public LexerParser getLexerParser() {
		return wrapped.getLexerParser();
	}

	public ParsingContext getParsingContext() {
		return wrapped.getParsingContext();
	}

	public Grammar getGrammar() {
		return wrapped.getGrammar();
	}

	public AdvancedReader getSource() {
		return wrapped.getSource();
	}

	public int getEffectiveStartMark() {
		return wrapped.getEffectiveStartMark();
	}
	
	public int getStartMark() {
		return wrapped.getStartMark();
	}
	
	public int getEndMark() {
		return wrapped.getEndMark();
	}
	
	public boolean isExcludedFromHierarchy(Matcher child) throws DslException {
		return wrapped.isExcludedFromHierarchy(child);
	}

	public Pattern getPreviousCharPattern() {
		return wrapped.getPreviousCharPattern();
	}

	public Pattern getFollowingCharPattern() {
		return wrapped.getFollowingCharPattern();
	}

	public boolean isSkipMatchText() {
		return wrapped.isSkipMatchText();
	}

	public boolean isExclusionHierarchyBreaker() {
		return wrapped.isExclusionHierarchyBreaker();
	}

	public String toString() {
		return new StringBuilder("Matcher Wrapper for [")
				.append(wrapped).append(']').toString();
	}

	public Matcher getWrapped() {
		return wrapped;
	}

	@Override
	public int hashCode() {
		// Uses the wrapped matcher's hash, consistent with equals, which compares class and
		// wrapped matcher.
		return wrapped.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj.getClass().equals(this.getClass())
				&& MBeanUtils.eq(wrapped, ((AbstractMatcherWrapper) obj).wrapped)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equivalent(Matcher obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj.getClass().equals(this.getClass())
				&& wrapped.equivalent(((AbstractMatcherWrapper) obj).wrapped)) {
			return true;
		} else {
			return false;
		}
	}

	// check the licence
	private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
	/**
	 * Zero means no expiry; otherwise it holds the expiry read from field 4 of LC1.
	 */
	private static long __LICENCE_ENDS;
	static {
	  __LICENCE_ENDS = 0L;

    try {
  	  Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
  	  cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
  			  new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
  	  // LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of LC1's
  	  // UTF-8 bytes.
  	  if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), 
  			  MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
  		  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  	  }
  	  // LC1 fields split on '|': 1 is the version, 2 the module list, and 4 an optional expiry.
  	  String[] split = LicenceHelper.LC1.split("\\|");

  	  if (!split[4].trim().isEmpty()) {
  		  __LICENCE_ENDS = Long.parseLong(split[4]);
  	  }

  	  if (!__LICENCE_VERSION.equals(split[1])) {
  	    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
  	  } else if (!split[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
  		  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
  	  }
  	  checkLicence();
  	  LicenceHelper.printLicence(split);
    } catch (LicenceException le) {
  	  throw le;
    } catch (Exception e) {
  	  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
	}

	/**
	 * Check the parsed licence is valid for the current time
	 */
	private static void checkLicence() {
		// Throws only when an expiry is set and the current time is past it.
		if ((__LICENCE_ENDS > 0 && (System.currentTimeMillis() > __LICENCE_ENDS))) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
