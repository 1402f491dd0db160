/*
 * Forwards every LexerMatcher query to one wrapped matcher, so a subclass changes only the
 * behaviour it overrides. Setters for auto-complete configuration and documentation write through
 * to the wrapped instance rather than keeping a copy. Equality and hashing combine the wrapped
 * matcher with subclass hooks. Loading the class runs the licence check.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.doc.DslDoc;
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
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public abstract class AbstractLexerMatcherWrapper implements LexerMatcher {
	private static final long serialVersionUID = 729709890075454891L;

	/**
	 * Null when built with the no-argument constructor; every delegating method then throws
	 * NullPointerException until setWrapped is called.
	 */
	private LexerMatcher wrapped;
	
	/**
	 * Constructor.
	 */
	public AbstractLexerMatcherWrapper() {
		this(null);
	}
	
	/**
	 * Constructor.
	 */
	public AbstractLexerMatcherWrapper(LexerMatcher wrapped) {
		this.wrapped=wrapped;
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.dsl.matcher.LexerMatcher#getMatcher(com.dalnevan.dsl.lexer.LexerParser)
	 */
	public Matcher getMatcher(LexerParser parser) throws DslException {
		// The matcher comes entirely from the wrapped instance.
		return wrapped.getMatcher(parser);
	}

	/**
	 * @see com.dalnevan.dsl.matcher.LexerMatcher#getListener()
	 */
	public MatcherListener getListener() {
		return wrapped.getListener();
	}

	public Pattern getPreviousCharPattern() {
		return wrapped.getPreviousCharPattern();
	}

	public Pattern getFollowingCharPattern() {
		return wrapped.getFollowingCharPattern();
	}

	public Priority getPriority() {
		return wrapped.getPriority();
	}

	public boolean isSkipMatchText() {
		return wrapped.isSkipMatchText();
	}

	public boolean isSkipSpacesBeforeMatch() {
		return wrapped.isSkipSpacesBeforeMatch();
	}

	public boolean isExclusionHierarchyBreaker() {
		return wrapped.isExclusionHierarchyBreaker();
	}

	public AutoCompleteConfiguration getMatcherAutoCompleteConfiguration() {
		return wrapped.getMatcherAutoCompleteConfiguration();
	}

	/**
	 * @param autoCompleteConfiguration
	 */
	public void setMatcherAutoCompleteConfiguration(
			AutoCompleteConfiguration autoCompleteConfiguration) {
		// Changes the wrapped matcher itself, so anyone else holding it sees the new
		// configuration.
		wrapped.setMatcherAutoCompleteConfiguration(autoCompleteConfiguration);
	}

	public DslDoc getDslDoc() {
		return wrapped.getDslDoc();
	}

	/**
	 * @param doc
	 */
	public void setDslDoc(DslDoc doc) {
		wrapped.setDslDoc(doc);
	}	

	/**
	 * @return the wrapped
	 */
	public LexerMatcher getWrapped() {
		return wrapped;
	}

	/**
	 * @param wrapped the wrapped to set
	 */
	public void setWrapped(LexerMatcher wrapped) {
		// hashCode and equals depend on this field, so replacing it while the wrapper sits in a
		// hash-based collection breaks lookups.
		this.wrapped = wrapped;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The result depends on the wrapped matcher's hash plus the subclass part.
		return MBeanUtils.computeHashCode(wrapped)+internalHashCode();
	}

	protected abstract int internalHashCode();

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (this==obj) return true;
		// Requires the same runtime class, equal wrapped matchers and equal subclass state, in
		// that order.
		if (obj.getClass().equals(getClass()) &&  MBeanUtils.eq(((AbstractLexerMatcherWrapper)obj).wrapped, wrapped) && internalEquals((AbstractLexerMatcherWrapper)obj)) return true;
		else return false;
	}
	
	/**
	 * @param other
	 * @return
	 */
	protected abstract boolean internalEquals(AbstractLexerMatcherWrapper other);
	
	/** Module name*/
	private static final String __MODULE_NAME="DSL";

	/** Licence version.*/
	private static final String __LICENCE_VERSION="2";
	
	/** Licence ends.*/
	private static long __LICENCE_ENDS=0l;

	static {
		Cipher c; String[] licences;

		try {
			c=Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE,KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); 
			// Decrypts LC2 with the embedded public key and requires it to equal the SHA-256
			// digest of LC1.
			if (!Arrays.equals(c.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			else if (!(licences=LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) 
				__LICENCE_ENDS=Long.parseLong(licences[4]);
			// Field 1 must be the version and field 2 must mention the module.
			if (!__LICENCE_VERSION.equals(licences[1])) 
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,licences[1]));			
			else if (!licences[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			// Runs only after a non-blank field 4 has set the expiry.
			checkLicence();
			LicenceHelper.printLicence(licences);
		} catch (LicenceException e) {
			// Any other exception, including a missing field, is reported as an invalid licence.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);
		}
	}
	
	/**
	 * Licence check.
	 */
	private static void checkLicence() {
		// Throws only when an expiry is set and already passed.
		if (__LICENCE_ENDS>0l && System.currentTimeMillis()>__LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); 
	}	
}
