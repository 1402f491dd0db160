/*
 * Documents a FixedLexerMatcher by adding its single fixed match text as one element of the syntax
 * scheme, and inherits the rest of its handling from DefaultLexerMatcherHandler. Loading the class
 * also runs a licence check. The check verifies a signed licence string and throws
 * LicenceException, which stops class initialisation, when the licence is invalid, is for another
 * version, lacks the DSL module or has expired.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.matcher.FixedLexerMatcher;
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
 * handler for {@link FixedLexerMatcher}
 */
public class FixedLexerMatcherHandler extends DefaultLexerMatcherHandler {

	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) {
		// The cast assumes the bean's matcher is a FixedLexerMatcher; any other matcher type gives
		// a ClassCastException.
		pScheme.addElement(((FixedLexerMatcher) pBean.getMatcher()).getMatch(), true);
	}
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry instant in epoch milliseconds, read from the licence; 0 means no expiry, and
	 * checkLicence then never throws.
	 */
	private static long __LICENCE_ENDS = 0;

	static {
		try { 
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
		    		new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		    // The licence is accepted only when LC2, decrypted with the embedded RSA public key,
		    // equals the SHA-256 digest of LC1's UTF-8 bytes.
		    if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
		    		MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
		    String[] licenceinfo = LicenceHelper.LC1.split("\\|");
		    if (!licenceinfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceinfo[4]);
		    if (!__LICENCE_VERSION.equals(licenceinfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceinfo[1]));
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
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}

}
