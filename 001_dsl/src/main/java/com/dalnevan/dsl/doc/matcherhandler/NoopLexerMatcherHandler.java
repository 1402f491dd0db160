/*
 * Writes a single empty element into the syntax scheme whatever matcher the bean holds, and leaves
 * all other handling to DefaultLexerMatcherHandler. The class also verifies the licence when it
 * loads and fails to initialise if the licence is rejected.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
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
 * handler adding an empty element to the scheme
 */
public class NoopLexerMatcherHandler extends DefaultLexerMatcherHandler {

	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) {
		// The bean is ignored, so every matcher mapped to this handler contributes exactly one
		// empty element.
		pScheme.addEmptyElement();
	}
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	static {
		try { 
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
		    		new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		    // LC2 must decrypt, under the embedded public key, to exactly the SHA-256 hash of LC1,
		    // so any change to LC1's text makes the comparison fail.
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
			// Any other failure, such as a missing algorithm, a bad key or a short field list, is
			// wrapped as an invalid-licence error with the cause kept.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}		
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
