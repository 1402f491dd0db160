/*
 * Builds objects for grammar results by passing the class to MBeanUtils.newInstance, and does
 * nothing when a parse ends. Loading the class also runs a licence check. The check verifies
 * licence text LC1 against the RSA-decrypted LC2, then checks the version, module and expiry
 * fields. Any mismatch throws LicenceException, so the class cannot be initialised.
 */
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.lexer.LexerParser;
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

/**
 * Default implementation for {@link ObjectCreator}.
 */
public class DefaultObjectCreator implements ObjectCreator {

	private static final long serialVersionUID = 1L;
	
	@Override
	public <C> C newInstance(Class<C> clazz, LexerParser instanciatedBy) throws UtilsException {		
		// The parser argument is not used.
		return MBeanUtils.newInstance(clazz);
	}

	@Override
	public void endOfParse(Object result, LexerParser instanciatedBy) throws UtilsException {
		// Nothing.
	}


	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry time in epoch milliseconds, read from the fifth field; it stays 0 when that field is
	 * blank, and checkLicence treats 0 as no expiry.
	 */
	private static long __LICENCE_ENDS;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			cipher.init(Cipher.DECRYPT_MODE, 
					keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(
						("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+" +
						"0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray()))));
			
			// LC2 is decrypted with the embedded public key and must equal the SHA-256 digest of
			// LC1 in UTF-8, so any change to LC1 makes the comparison below fail.
			byte[] lc2 = cipher.doFinal(LicenceHelper.LC2);
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			/** Is valid licence. */
			if (!Arrays.equals(lc2, md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			// Fields are split on '|': index 1 is the version, index 2 the modules and index 4 the
			// expiry; with fewer than five fields the index throws, and the generic catch reports
			// an invalid licence.
			String[] lic1 = LicenceHelper.LC1.split("\\|");
			
			if (!lic1[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(lic1[4]);
			}
			
			/** Is valid licence version. */
			if (!__LICENCE_VERSION.equals(lic1[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic1[1]));
			}
			
			/** Is valid `DSL` licence. */
			if (!lic1[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				// The pattern accepts "DSL" anywhere in the module field, e.g. "A;DSL;B" or
				// "XDSLY", because the semicolons are optional.
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			
			checkLicence();
			
			LicenceHelper.printLicence(lic1);
			
		}
		catch (LicenceException ex) {
			// LicenceException is rethrown unchanged to keep its specific message, while any other
			// failure (algorithm, key, number format) is wrapped as an invalid licence.
			throw ex;
		}
		catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}
	
	private static void checkLicence() {
		// An end of 0 or less disables the check; with an end of 1000 and a current time of 1001
		// it throws expired.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	
}
