/*
 * Matches a fixed string one character at a time, ignoring case unless caseSensitive is set. The
 * runtime FixedMatcher keeps a position in the text and answers each character with NOT_MATCHED,
 * PARTIAL_MATCHED or MATCHED for the generic text matcher base to act on. Auto-completion proposes
 * the text plus a trailing space, together with the current position. The text is normalised
 * through DslUtils.skipUnusefulSpaces, text and case sensitivity define equality and hashing, and
 * a static licence check runs when the class loads.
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
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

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
 * Match a fixed char sequence, case-sensitive or not
 */
public class FixedLexerMatcher extends AbstractLeafLexerMatcher {

	private static final long serialVersionUID = 6452220935184492697L;
	
	private String  match;
	/**
	 * Matching ignores case unless this is set.
	 */
	private boolean caseSensitive = false;
	
	public FixedLexerMatcher() {
	}

	public FixedLexerMatcher(String match) {
		setMatch(match);
	}
	
	public String getMatch() {
		return match;
	}

	public void setMatch(String match) {
		// The text is stored normalised, so getMatch may return something different from the
		// string that was set; the constructor goes through here too.
		this.match = DslUtils.skipUnusefulSpaces(match);
	}

	@Override
	public Matcher getMatcher(LexerParser parser) {
		return new FixedMatcher(parser);
	}

	@Override
	protected int internalLeafHashCode() {
		// The sum of both field hashes, so instances with the same text and flag, which
		// internalLeafEquals treats as equal, hash alike.
		return MBeanUtils.computeHashCode(match) + MBeanUtils.computeHashCode(caseSensitive); 
	}

	@Override
	protected boolean internalLeafEquals(AbstractLeafLexerMatcher obj) {
		if (MBeanUtils.eq(match, ((FixedLexerMatcher) obj).match) 
			&& MBeanUtils.eq(caseSensitive, ((FixedLexerMatcher) obj).caseSensitive)) {
			return true;
		}
		
		return false;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * @param chr1 character to compare
	 * @param chr2 character to compare
	 * @param caseSensitive if 'true' perform case-sensitive comparison
	 * @return 'true' if characters are equal
	 */
	protected static boolean isCharEqual(char chr1, char chr2, boolean caseSensitive) {
		if (caseSensitive) {
			return (chr1 == chr2);
		} else {
			// chr1 must equal either the lower-case or the upper-case form of chr2; for example,
			// 'A' against 'a' matches through toUpperCase. Only chr2 is converted.
			return (chr1 == Character.toLowerCase(chr2) || chr1 == Character.toUpperCase(chr2));
		}
	}
	
	protected class FixedMatcher extends AbstractGenericTextMatcher {

		private static final long	serialVersionUID = 1L;
		/**
		 * Index of the next expected character in match. It advances only when characters are
		 * equal and is not reset within this class.
		 */
		int position = 0;

		protected FixedMatcher(LexerParser parser) {
			super(parser);
		}

		@Override
		protected MatchResult internalMatch(char ch) {
			
			// Once past the end, any further character fails, so a match never grows beyond the
			// text. An empty text fails on its first character.
			if (position >= match.length()) {
				return MatchResult.NOT_MATCHED;
			} 
			
			// The input character is compared as chr1 against the expected character as chr2.
			if (!isCharEqual(ch, match.charAt(position), caseSensitive)) {
				return MatchResult.NOT_MATCHED;
			} 
		
			position ++;
			
			// Example with match "if": 'i' moves position to 1, which is below 2, so
			// PARTIAL_MATCHED; 'f' moves it to 2, so MATCHED; a third character then hits the end
			// check above.
			if (position < match.length()) {
				return MatchResult.PARTIAL_MATCHED;
			} else {
				return MatchResult.MATCHED;
			}
		}

		@Override
		protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) 
				throws DslException {
			
			List<ParsingContext.AutoCompleteResult> list = new ArrayList<>();
			
			if (isAutoCompletePossible()) {
				// Proposes the whole text followed by a space and passes the current position
				// along with it.
				list.add(new ParsingContext.AutoCompleteResult(match + ' ', position));
			}
			
			return list;
		}
		
		@Override
		public LexerMatcher getLexerMatcher() {
			return FixedLexerMatcher.this;
		}
	}

	private static final String __MODULE_NAME = "DSL"; 
	private static final String __LICENCE_VERSION = "2";
	
	/**
	 * Remains 0 when the licence's expiry field is blank, which means no end date.
	 */
	private static long __LICENCE_ENDS = 0L;
	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
			
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			
			// The RSA-decrypted LC2 must equal the SHA-256 digest of LC1, or class loading fails.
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
			
			// Any module list containing DSL passes, because the separators around it are
			// optional.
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
		// Expired only when an end time is set and the current time is later than it.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
