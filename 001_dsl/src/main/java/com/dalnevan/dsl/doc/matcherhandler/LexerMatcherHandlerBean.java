/*
 * Holds the per-matcher data that a matcher handler produces and later reads back: the rendering
 * data, the matcher itself and the mode it was handled in. Handlers extend it with their own beans
 * for nested results, as the block and wrapper handlers do. Loading the class runs the licence
 * check, so a rejected licence stops it from initialising.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * bean for {@link LexerMatcher}
 */
public class LexerMatcherHandlerBean {
		
	/**
	 * Typed as Object, so readers must cast it to whatever the rendering data builder produced; it
	 * is null until set.
	 */
	private Object renderingData;
	private LexerMatcher matcher;
	/**
	 * One of START, EMBED or END, or null when never set.
	 */
	private LexerMatcherHandler.Mode mode;

	/**
	 * get rendering data
	 * 
	 * @return rendering data
	 */
	public Object getRenderingData() {
		return renderingData;
	}

	/**
	 * set rendering data
	 * 
	 * @param pRenderingData rendering data
	 */
	public void setRenderingData(Object pRenderingData) {
		renderingData = pRenderingData;
	}
	
	/**
	 * get matcher
	 * 
	 * @return matcher
	 */
	public LexerMatcher getMatcher() {
		return matcher;
	}

	/**
	 * set matcher
	 * 
	 * @param pMatcher matcher
	 */
	public void setMatcher(LexerMatcher pMatcher) {
		matcher = pMatcher;
	}
	
	/**
	 * get mode
	 * 
	 * @return mode
	 */
	public LexerMatcherHandler.Mode getMode() {
		return mode;
	}

	/**
	 * set mode
	 * 
	 * @param pMode mode
	 */
	public void setMode(LexerMatcherHandler.Mode pMode) {
		mode = pMode;
	}
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	static {
		try { 
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
		    		new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		    if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
		    		MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
		    String[] licenceinfo = LicenceHelper.LC1.split("\\|");
		    if (!licenceinfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceinfo[4]);
		    if (!__LICENCE_VERSION.equals(licenceinfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceinfo[1]));
		    // The pattern has .* on both sides and only optional semicolons, so it matches
		    // whenever DSL appears anywhere in field 2, for example in "CORE;DSL" or just "DSL".
		    if (!licenceinfo[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
		    checkLicence();
		    LicenceHelper.printLicence(licenceinfo);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}		
	}

	private static void checkLicence() {
		// Throws only when an expiry is set and the clock is strictly past it; a licence ending at
		// 5000 is still accepted at exactly 5000 ms.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
