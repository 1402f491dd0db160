/*
 * Wraps another lexer matcher and shifts the weight of its successful matches by a fixed amount.
 * getMatcher builds the wrapped matcher's runtime matcher and returns an anonymous wrapper around
 * it: that wrapper runs the inner matcher, then reports the adjusted weight. A failed, negative
 * weight passes through unchanged, and an adjusted weight is clamped at 0. The static block
 * repeats the signed licence check at class load.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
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
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Change a {@link LexerMatcher} weight 
 * NOTE: If 'weight < 0' then it is ignored
 */
public class ChangeWeightLexerMatcher extends AbstractLexerMatcherWrapper {

	private static final long serialVersionUID = -3294487834472615798L;

	/**
	 * Added to every non-negative weight; it may be negative to lower the weight.
	 */
	private int weightDiff; 

	public ChangeWeightLexerMatcher() {
	}
	
	public ChangeWeightLexerMatcher(LexerMatcher wrapped, int weightDiff) {
		super(wrapped);
		this.weightDiff = weightDiff;
	}

	@Override
	public Matcher getMatcher(LexerParser parser) throws DslException {

		// Built once per getMatcher call and captured by the wrapper below, which drives it.
		Matcher subMatcher = getWrapped().getMatcher(parser);

		return new AbstractMatcherWrapper(subMatcher) {

			private static final long serialVersionUID = 1L;

			@Override
			protected int wrappedMatch(MatchingPhase phase, boolean unread) throws IOException, DslException {
				subMatcher.match(phase, unread);
				// The returned value comes from getWeight rather than from the inner match result,
				// so the same adjustment applies to both.
				return getWeight();
			}
			
			@Override
			public Integer getWeight() {
				int weight;
				
				weight = getWrapped().getWeight(); 
				// Example: weight 3 with weightDiff -5 gives -2, which is clamped to 0 so the
				// match still counts. A weight of -1 stays -1 whatever weightDiff is.
				if (weight >= 0) {
					weight += weightDiff;
					if (weight < 0) {
						weight = 0;
					}
				}
				
				return weight;
			}

			@Override
			public LexerMatcher getLexerMatcher() {
				return ChangeWeightLexerMatcher.this;
			}
		};

	}
	
	public int getWeightDiff() {
		return weightDiff;
	}

	public void setWeightDiff(int weightDiff) {
		this.weightDiff = weightDiff;
	}

	/**
	 * These accessors expose the wrapped lexer matcher under the property name matcher.
	 */
	public LexerMatcher getMatcher() {
		return super.getWrapped();
	}

	public void setMatcher(LexerMatcher matcher) {
		super.setWrapped(matcher);
	}

	@Override
	protected int internalHashCode() {
		// Contributes only weightDiff, matching what internalEquals compares.
		return weightDiff;
	}

	@Override
	protected boolean internalEquals(AbstractLexerMatcherWrapper obj) {
		// The cast requires obj to be a ChangeWeightLexerMatcher.
		if (weightDiff == ((ChangeWeightLexerMatcher) obj).weightDiff) {
			return true;
		}
		
		return false;
	}
	
	private static final String __MODULE_NAME = "DSL"; 
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * Stays 0 unless the licence text carries an expiry, and 0 disables the expiry test.
	 */
	private static long __LICENCE_ENDS = 0L;
	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			
			// The licence is rejected unless the RSA-decrypted LC2 equals the SHA-256 digest of
			// LC1.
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
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence() {
		// The check passes at exactly the end time and fails once the clock is past it.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
