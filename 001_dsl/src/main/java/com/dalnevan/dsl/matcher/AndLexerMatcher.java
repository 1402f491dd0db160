/*
 * Combines child matchers so that all of them must match: the runtime AndMatcher runs the children
 * built by the combine base class in order and returns the sum of their weights, or -1 as soon as
 * one child fails. Each successful child is pushed onto the parsing context's completed matches
 * while the later children run. The finally block pops them all again before returning. Children
 * that do not skip their match text are rewound to their start after matching, so the next child
 * sees the same input. The matched children are kept for result injection, rewinding and
 * auto-completion, and a static block checks a signed licence when the class loads.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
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
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * AND combination of several {@link LexerMatcher} 
 */
public class AndLexerMatcher extends AbstractCombineLexerMatcher {

	private static final long serialVersionUID = -1250517096026524271L;

	@Override
	public Matcher getMatcher(LexerParser parser) throws DslException {
		// Each call returns a fresh AndMatcher bound to the given parser, so matched state lives
		// in that runtime matcher and not on this grammar object.
		return new AndMatcher(parser);
	}

	public class AndMatcher extends AbstractCombineMatcher {

		private static final long serialVersionUID = 1L;

		/**
		 * Children that returned a non-negative weight in the last attempt, in match order. It is
		 * null until the first success, and every reader treats null as nothing matched.
		 */
		private List<Matcher> matchedMatchers = null;

		public AndMatcher(LexerParser parser) throws DslException {
			super(parser);
		}

		@Override
		protected int internalMatch(MatchingPhase phase, boolean unread) throws IOException, DslException {

			int weight, sumWeight;

			// With no children there is nothing to satisfy, so the combination fails rather than
			// matching empty text.
			if (computedMatchers.isEmpty()) {
				return -1;
			}

			try {

				sumWeight = 0;
				// Children of an earlier attempt are dropped, so the finally block pops only this
				// attempt's matches.
				matchedMatchers = null;

				for (Matcher matcher : computedMatchers) {
					// Each child is matched with unread set to false, whatever unread value this
					// call received.
					weight = matcher.match(phase, false);
					if (!matcher.isSkipMatchText()) {
						// Rewinding to the start of the child's match lets the next child try the
						// same text, which is what makes this an AND over one position.
						matcher.toStartOfMatch();
					}
					if (weight < 0) {
						// The first negative weight fails the whole combination; the finally block
						// still pops the children pushed so far.
						return -1;
					} else {
						if (matchedMatchers == null) {
							matchedMatchers = new ArrayList<>();
						}
						matchedMatchers.add(matcher);
						getParsingContext().pushCompletedMatch(matcher);
						// Weights add up: for example, children weighing 2 and 3 give 5.
						sumWeight += weight;
					}
				}
			} finally {
				if (matchedMatchers != null) {
					// Pops once for every entry matchedMatchers holds, balancing the
					// pushCompletedMatch calls above.
					for (int i = 0; i < matchedMatchers.size(); i++) {
						getParsingContext().popLastCompletedMatch();
					}
				}
			}

			return sumWeight;
		}

		@Override
		public void injectResult(Object bean) throws DslException {
			// Injects each matched child's result into the bean in match order. A null list
			// injects nothing.
			for (int i = 0; matchedMatchers != null && i < matchedMatchers.size(); i++) {
				matchedMatchers.get(i).injectResult(bean);
			}
		}

		@Override
		public void toBeginParse() {
			// isMatched returns a Boolean that may be null, so the null check must come before
			// unboxing.
			if (isMatched() != null && isMatched()) {
				// Walks the matched children from last to first, resetting each one. It stops
				// right after the first child that skips its match text, so earlier children are
				// left as they are.
				for (int i = matchedMatchers.size() - 1; i >= 0; i--) {
					matchedMatchers.get(i).toBeginParse();
					if (matchedMatchers.get(i).isSkipMatchText()) {
						break;
					}
				}
			}
		}

		@Override
		protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) 
				throws IOException, DslException {

			// Complete with the first child not already matched
			for (Matcher matcher : computedMatchers) {
				if (matchedMatchers == null || !matchedMatchers.contains(matcher)) {
					return matcher.getAutoCompleteOptions(phase);
				}
			}

			// Every child has already matched, so there is nothing left to propose.
			return new ArrayList<>();
		}

		@Override
		public boolean isAutoCompletePossible() throws DslException {
			
			// Auto complete depends on the first child not already matched
			for (Matcher matcher : computedMatchers) {
				if (matchedMatchers == null || !matchedMatchers.contains(matcher)) {
					return matcher.isAutoCompletePossible();
				}
			}
			// False also covers the case where every child has already matched.
			return false;
		}

		@Override
		public AndLexerMatcher getLexerMatcher() {
			return AndLexerMatcher.this;
		}

		/**
		 * @return the child matchers matched so far, or null if none
		 */
		public List<Matcher> getMatchedMatchers() {
			return matchedMatchers;
		}

		@Override
		public boolean isSkipMatchText() {
			// True only when this combination matched and at least one matched child skips its
			// match text.
			if (isMatched() != null && isMatched()) {
				for (int i = matchedMatchers.size() - 1; i >= 0; i--) {
					if (matchedMatchers.get(i).isSkipMatchText()) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		@Override
		public Pattern getPreviousCharPattern() {
			// The character before the combination is checked by the first child and the one after
			// it by the last child. This and the three methods below assume at least one child; on
			// an empty list, get throws IndexOutOfBoundsException.
			return computedMatchers.get(0).getPreviousCharPattern();
		}
		
		@Override
		public Pattern getFollowingCharPattern() {
			return computedMatchers.get(computedMatchers.size() - 1).getFollowingCharPattern();
		}

		@Override
		public CharPatternMatchResult getPreviousCharPatternMatchResult() {
			return computedMatchers.get(0).getPreviousCharPatternMatchResult();
		}
		
		@Override
		public CharPatternMatchResult getFollowingCharPatternMatchResult() {
			return computedMatchers.get(computedMatchers.size() - 1).getFollowingCharPatternMatchResult();
		}

	}

	@Override
	protected int internalCombineHashCode() {
		// AND combinations add no fields of their own, so they add nothing to the hash and never
		// make two instances unequal.
		return 0;
	}

	@Override
	protected boolean internalCombineEquals(AbstractCombineLexerMatcher obj) {
		return true;
	}

	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";

	/**
	 * Expiry time in milliseconds; it stays 0 when the licence has no end date, and checkLicence
	 * skips the check at 0.
	 */
	private static long __LICENCE_ENDS = 0L;
	static {
		try {
			// Runs once when the class loads. A LicenceException escaping here fails class
			// initialisation, so no matcher of this class can be used.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(
					Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));

			cipher.init(Cipher.DECRYPT_MODE, publicKey);

			// Decrypts the signature bytes LC2 with the embedded RSA public key and compares the
			// result with the SHA-256 digest of the UTF-8 licence text LC1. Any difference rejects
			// the licence.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// Licence fields: [1] version, [2] modules, [4] expiry time in millis
			String[] licenceAttrs = LicenceHelper.LC1.split("\\|");

			// A blank expiry field leaves __LICENCE_ENDS at 0, meaning no end date.
			if (!licenceAttrs[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licenceAttrs[4]);
			}

			if (!__LICENCE_VERSION.equals(licenceAttrs[1])) {
				throw new LicenceException(
						new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceAttrs[1]));
			}

			// Because both separators are optional, this accepts any module list that contains DSL
			// anywhere in it.
			if (!licenceAttrs[2].matches(".*\\;?DSL\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			checkLicence();

			LicenceHelper.printLicence(licenceAttrs);

		} catch (LicenceException e) {
			// A LicenceException is rethrown as it is. Any other failure, such as too few fields
			// or a number that will not parse, is wrapped as an invalid licence.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private static void checkLicence() {
		// The licence counts as expired only when an end time is set and the clock is strictly
		// past it.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
