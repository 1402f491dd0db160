/*
 * Documents a MultipleFixedLexerMatcher by adding each of its fixed match strings to the syntax
 * scheme, and groups them as parallel alternatives when there is more than one. Class loading also
 * runs the licence check.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.matcher.MultipleFixedLexerMatcher;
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
import java.util.Set;

import javax.crypto.Cipher;

/**
 * handler for {@link MultipleFixedLexerMatcher}
 */
public class MultipleFixedLexerMatcherHandler extends DefaultLexerMatcherHandler {

	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) {
		boolean multiple = false;
		Set<String> match;
		// With {"a","b"} the size is 2, so a parallel group is opened, both strings are added
		// inside it and the group is closed after the loop. A single string is added directly with
		// no group, and an empty set adds nothing.
		if ((match = ((MultipleFixedLexerMatcher) pBean.getMatcher()).getMatch()).size() > 1) {
			multiple = true;
			// Each opened group must be matched by the closeMode call below, and the multiple flag
			// ensures that it is.
			pScheme.openParallelMode(false, false);
		}
		// Elements follow the Set's iteration order, which depends on the Set implementation that
		// the matcher returns.
		for (String m : match) {
			pScheme.addElement(m, true);					
		}
		if (multiple) {
			pScheme.closeMode();
		}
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
		    // A blank or whitespace-only field 4 leaves the expiry at 0, which means the licence
		    // never expires.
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
