/*
 * Matches only at the end of the input. The runtime matcher may skip spaces first, then reads one
 * character from the parser's source. It succeeds with weight 1 when the read returns a negative
 * value and fails with -1 otherwise. It injects nothing into the result bean and always offers a
 * single <EOF> auto-completion entry. The class has no configuration, so all instances hash and
 * compare alike, and a static licence check runs when the class loads.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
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
 * Check that there's no char left in the source<br>
 * Spaces are skipped first when {@link LexerMatcher#isSkipSpacesBeforeMatch()} is set
 *
 */
public class EofMatcher extends AbstractLeafLexerMatcher {

	private static final long serialVersionUID = -4645356692836262745L;

	@Override
	public Matcher getMatcher(LexerParser parser) {

		return new AbstractGenericMatcher(parser) {
		
			private static final long serialVersionUID = 1L;

			@Override
			protected int internalGenericMatch(MatchingPhase phase, boolean unread) throws IOException {
				
				// Space skipping follows the lexer matcher's flag. Without it, any trailing space
				// makes this matcher fail.
				if (getLexerMatcher().isSkipSpacesBeforeMatch()) {
					DslUtils.skipSpaces(parser.getSource(), false);
				}
				
				// A negative read means no character is left. When a character is present, this
				// read has consumed it.
				if (parser.getSource().read() < 0) {
					return 1;
				} 
					
				return -1;
			}

			@Override
			public void injectResult(Object bean) {
			}

			@Override
			protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) 
					throws DslException {
				
				ArrayList<ParsingContext.AutoCompleteResult> ret = new ArrayList<>();
				
				// The same single <EOF> entry is returned whatever the phase.
				ret.add(new ParsingContext.AutoCompleteResult(null, "", "<EOF>", 0));
				
				return ret;
			}

			@Override
			public boolean isAutoCompletePossible() throws DslException {
				// End of input can be proposed in any state, so this is fixed to true.
				return true;
			}
		
			@Override
			public LexerMatcher getLexerMatcher() {
				return EofMatcher.this;
			}
		};
	}

	@Override
	protected int internalLeafHashCode() {
		// With no fields, every EofMatcher has the same hash and equals every other.
		return 0;
	}

	@Override
	protected boolean internalLeafEquals(AbstractLeafLexerMatcher obj) {
		return true;
	}

	private static final String __MODULE_NAME = "DSL"; 
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * 0 until a non-blank expiry field is parsed; checkLicence ignores 0.
	 */
	private static long __LICENCE_ENDS = 0L;
	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			
			// Signature check: LC2 decrypted with the public key must equal the SHA-256 of LC1's
			// UTF-8 bytes.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			// Licence fields: [1] version, [2] modules, [4] expiry time in millis
			String[] licenceAttrs = LicenceHelper.LC1.split("\\|");

			if (!licenceAttrs[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licenceAttrs[4]);
			}
			
			if (!__LICENCE_VERSION.equals(licenceAttrs[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceAttrs[1]));
			}
			
			if (!licenceAttrs[2].matches(".*\\;?DSL\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			
			checkLicence();

			LicenceHelper.printLicence(licenceAttrs);

		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than LicenceException, such as a missing field index, become an
			// invalid-licence error.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
