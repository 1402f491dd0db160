/*
 * Base for lexer matchers that holds the settings they share: the exclusion breaker flag,
 * priority, auto-complete configuration, listener and documentation. Equality and hashing are
 * final and combine the breaker flag and priority with subclass hooks, so subclasses add only
 * their own state through internalEquals and internalHashCode. The auto-complete configuration,
 * listener and documentation take no part in equality. Loading the class checks the licence and
 * stops class initialisation if it fails.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.doc.DslDoc;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class AbstractLexerMatcher implements LexerMatcher {
	private static final long serialVersionUID = 6452220935184492697L;

	/** Breaker. */
	private boolean exclusionHierarchyBreaker;
	
	/** Priority.*/
	private Priority priority=Priority.normal;
	
	/** Auto complete config. */
	private AutoCompleteConfiguration matcherAutoCompleteConfiguration;
	
	/** Listener class. */
	private Class<? extends MatcherListener> listenerClass;

	/** Listener. */
	private MatcherListener listener;
	
	/** Doc. */
	private DslDoc dslDoc;

	/**
	 * @return the breaker.
	 */
	public boolean isExclusionHierarchyBreaker() {
		return exclusionHierarchyBreaker;
	}

	/**
	 * @param exclusionHierarchyBreaker the breaker to set.
	 */
	public void setExclusionHierarchyBreaker(boolean exclusionHierarchyBreaker) {
		this.exclusionHierarchyBreaker = exclusionHierarchyBreaker;
	}

	/**
	 * @return the priority.
	 */
	public Priority getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set.
	 */
	public void setPriority(Priority priority) {
		// Null falls back to normal instead of being stored.
		this.priority = priority==null?Priority.normal:priority;
	}		

	/**
	 * @return the matcherAutoCompleteConfiguration
	 * @see com.dalnevan.dsl.matcher.LexerMatcher#getMatcherAutoCompleteConfiguration()
	 */
	public AutoCompleteConfiguration getMatcherAutoCompleteConfiguration() {
		return matcherAutoCompleteConfiguration;
	}

	/**
	 * @param autoCompleteConfiguration the matcherAutoCompleteConfiguration to set
	 * @see com.dalnevan.dsl.matcher.LexerMatcher#setMatcherAutoCompleteConfiguration(com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration)
	 */
	public void setMatcherAutoCompleteConfiguration(
			AutoCompleteConfiguration autoCompleteConfiguration) {
		this.matcherAutoCompleteConfiguration = autoCompleteConfiguration;
	}

	/**
	 * @return the listenerClass
	 */
	public Class<? extends MatcherListener> getListenerClass() {
		return listenerClass;
	}

	/**
	 * @param listenerClass the listenerClass to set
	 * @throws UtilsException 
	 */
	public void setListenerClass(Class<? extends MatcherListener> listenerClass) throws UtilsException {
		// The listener is created here, once, from the class; if creation throws UtilsException,
		// neither the listener nor the class field changes.
		if (listenerClass==null) listener=null;
		else 
			listener=MBeanUtils.newInstance(listenerClass);
		this.listenerClass = listenerClass;
	}

	/**
	 * @return the listener
	 */
	public MatcherListener getListener() {
		// Null until a listener class has been set.
		return listener;
	}

	
	/**
	 * @return the doc
	 */
	public DslDoc getDslDoc() {
		return dslDoc;
	}

	/**
	 * @param dslDoc the doc to set
	 */
	public void setDslDoc(DslDoc dslDoc) {
		this.dslDoc = dslDoc;
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// The breaker flag adds 7 or 1; e.g. breaker set, priority hash 10 and subclass hash 5
		// give 22.
		return (exclusionHierarchyBreaker?7:1) + priority.hashCode()+internalHashCode();
	}

	/**
	 * Subclass regarding hashcode.
	 * @return
	 */
	protected abstract int internalHashCode();	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// Matchers are equal only when they have the very same runtime class, so an instance of a
		// subclass never equals an instance of its parent.
		if (obj==null) return false;
		if (this==obj) return true;
		// internalEquals is reached only after the class check, so implementations can cast other
		// to their own type.
		if (obj.getClass().equals(this.getClass()) && MBeanUtils.eq(((AbstractLexerMatcher)obj).priority, this.priority) && 
				((AbstractLexerMatcher)obj).exclusionHierarchyBreaker==this.exclusionHierarchyBreaker && 
				internalEquals((AbstractLexerMatcher)obj)) return true;
		else return false;
	}

	/**
	 * Subclass regarding equality testing.
	 * @param other
	 * @return
	 */
	protected abstract boolean internalEquals(AbstractLexerMatcher other);
	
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
			// The decrypted LC2 must match the SHA-256 digest of LC1's UTF-8 bytes.
			if (!Arrays.equals(c.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			else if (!(licences=LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) 
				__LICENCE_ENDS=Long.parseLong(licences[4]);
			// The licence must carry version 2 and name this module in its module field.
			if (!__LICENCE_VERSION.equals(licences[1])) 
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,licences[1]));			
			else if (!licences[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			checkLicence();
			LicenceHelper.printLicence(licences);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);
		}
	}

	/**
	 * Licence check.
	 */
	private static void checkLicence() {
		// Zero means no expiry.
		if (__LICENCE_ENDS>0l && System.currentTimeMillis()>__LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); 
	}
}
