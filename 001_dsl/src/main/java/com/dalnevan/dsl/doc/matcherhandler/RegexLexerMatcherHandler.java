/*
 * Documents a regex-based lexer matcher by writing its regular expression as one element of the
 * syntax scheme; the rest of the handling comes from the parent class. A licence check runs when
 * the class loads.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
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
 * Adds the regular expression of a {@link RegexLexerMatcher} to a syntaxic scheme.
 */
public class RegexLexerMatcherHandler extends DefaultLexerMatcherHandler {
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;
	
	static {
		// Verifies the signed licence, then checks its version, module and expiry date.
		__LICENCE_ENDS = 0L;
		// Any failure here other than a LicenceException, such as a missing algorithm, a bad key
		// or a malformed field, is reported as an invalid licence.
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			String[] licenceParts = LicenceHelper.LC1.split("\\|");
			if (!licenceParts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licenceParts[4]);
			}
			// The version field must equal "2" exactly, with no trimming, so " 2" is rejected.
			if (!__LICENCE_VERSION.equals(licenceParts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceParts[1]));
			}
			if (!licenceParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licenceParts);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean bean, SyntaxicScheme scheme) {
		// The bean's matcher must be a RegexLexerMatcher, or the cast throws; its regex string is
		// passed unchanged as a single element.
		scheme.addElement(((RegexLexerMatcher) bean.getMatcher()).getRegex(), true);
	}

	private static void checkLicence() {
		// The end value is in epoch milliseconds; zero skips the test, and only a current time
		// strictly past it throws.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
