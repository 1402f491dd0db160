/*
 * Runs the shared matching lifecycle for matchers that read text through a LexerParser's source.
 * match records a source mark, runs the subclass's internalMatch with this matcher pushed on the
 * parsing context, lets the lexer matcher's listener confirm or replace the weight, and rewinds
 * the source when the match failed or unread was asked. In autocomplete mode at end of input, it
 * gathers completion results from the subclass's secondary options and from the lexer and matcher
 * configurations. The stored start and end marks drive matched-text extraction, repositioning and
 * equality. A static initializer verifies licence data when the class loads.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.autocomplete.AutoComplete;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.AutoCompleteUtils;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.grammar.ParsingContext.AutoCompleteResult;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public abstract class AbstractMatcher implements Matcher {
	private static final long serialVersionUID = 3585433793173184456L;

	/**
	 * Null until match has run; then it holds the weight from internalMatch or from the listener's
	 * validateMatch, and a negative value means no match.
	 */
	private Integer weight;
	/**
	 * Null until the first call to match; match only does its work while this is null, so later
	 * calls return the cached weight without reading the source again.
	 */
	private Boolean matched;
	
	/**
	 * Source mark taken when matching begins, -1 until then; the repositioning methods act only on
	 * marks greater than zero.
	 */
	private int startMark = -1;
	/**
	 * Subclasses may set this; getEffectiveStartMark falls back to startMark while it is still -1.
	 */
	protected int effectiveStartMark = -1;
	/**
	 * Set only when a match succeeds, so it stays -1 after a failed match.
	 */
	private int endMark = -1;
	
	/**
	 * The {@link LexerParser} for which this matcher is analyzing text
	 */
	protected final LexerParser parser;

	public AbstractMatcher(LexerParser parser) {
		this.parser = parser;
	}
	
	@Override
	public final int match(MatchingPhase phase, boolean unread) throws IOException, DslException {
		// Runs once per instance; push and pop sit in try/finally so the parsing context's matcher
		// stack stays balanced even when internalMatch throws.
		if (matched == null) {
			startMark = parser.getSource().putMark();
			if (getLexerMatcher().getListener() != null) {
				getLexerMatcher().getListener().beginMatch(this);
			}
			try {
				parser.getParsingContext().pushMatcher(this);
				weight = internalMatch(phase, unread);
			} finally {
				parser.getParsingContext().popMatcher();
			}
			// and give the listener a chance
			if (getLexerMatcher().getListener() != null) {
				// The listener has the final say: for example, if internalMatch returns 3 and
				// validateMatch returns -1, matched becomes false and the source is rewound to
				// startMark.
				weight = getLexerMatcher().getListener().validateMatch(this);
			}
			matched = (weight >= 0);
			if (matched) {
				endMark = parser.getSource().putMark();
			}
			// Options are collected only when the input is exhausted and either the match failed
			// or no following character was checked (result NONE or null); a successful match
			// whose following char was found OK or KO adds nothing.
			if (getParsingContext().isAutoComplete() && parser.getSource().isAtEnd()
					&& (!matched || getFollowingCharPatternMatchResult() == CharPatternMatchResult.NONE 
						|| getFollowingCharPatternMatchResult() == null)) {
				getParsingContext().getAutoCompleteResults().addAll(getAutoCompleteOptions(phase));
			}
			// return to the start of the match
			if (!matched || unread) {
				toStartOfMatch();
			}
			// tell the listener, we've finished
			if (getLexerMatcher().getListener() != null) {
				getLexerMatcher().getListener().endMatch(this);
			}
		}
		return getWeight();
	}

	public List<AutoCompleteResult> getAutoCompleteOptions(MatchingPhase phase) throws DslException, IOException {
		List<com.dalnevan.dsl.grammar.ParsingContext.AutoCompleteResult> ret;
		// Returns an empty list when autocomplete is impossible or the previous char check gave
		// KO. Automatic options are dropped when the matcher configuration disables them, or in
		// the START phase when the lexer configuration does; configured completions are still
		// added afterwards.
		if (isAutoCompletePossible() && checkPrevCharOK()) {
			AutoCompleteConfiguration lexerAutoCompleteConfiguration = 
					getLexerParser().getLexer().getMatcherAutoCompleteConfiguration();
			AutoCompleteConfiguration matcherAutoCompleteConfiguration = 
					getLexerMatcher().getMatcherAutoCompleteConfiguration();
			if ((phase == MatchingPhase.START 
						&& lexerAutoCompleteConfiguration != null 
						&& lexerAutoCompleteConfiguration.isDisableAutomaticOptions())
					|| (matcherAutoCompleteConfiguration != null 
						&& matcherAutoCompleteConfiguration.isDisableAutomaticOptions())) {
				ret = new ArrayList<AutoCompleteResult>();
			} else {
				ret = handleSecondaryOptions(phase, lexerAutoCompleteConfiguration, matcherAutoCompleteConfiguration, getAutoCompleteSecondaryOptions(phase));
			}
			if (phase == MatchingPhase.START) {
				// Lexer-level completions are added only in the START phase, positioned at the
				// start mark of the matcher returned by resolveStart; matcher-level ones follow,
				// positioned at this matcher's start mark.
				handleAutoCompleteConfiguration(ret, lexerAutoCompleteConfiguration, getLexerParser().resolveStart());
			}
			handleAutoCompleteConfiguration(ret, matcherAutoCompleteConfiguration, this);
		} else {
			ret = new ArrayList<com.dalnevan.dsl.grammar.ParsingContext.AutoCompleteResult>();
		}
		return ret;
	}

	/**
	 * @return true if auto complete should be done in the case of the particular previous char status 
	 */
	private boolean checkPrevCharOK() {
		boolean ret;
		// Only KO rejects autocomplete; OK, NONE and any other value, including null, accept it.
		if (getPreviousCharPatternMatchResult() == CharPatternMatchResult.OK 
				|| getPreviousCharPatternMatchResult() == CharPatternMatchResult.NONE) {
			ret = true;
		} else if (getPreviousCharPatternMatchResult() == CharPatternMatchResult.KO) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Filter for previous char matches and apply the group, automatic options and label overrides
	 */
	protected List<AutoCompleteResult> handleSecondaryOptions(
			MatchingPhase phase, 
			AutoCompleteConfiguration lexerAutoCompleteConfiguration,
			AutoCompleteConfiguration matcherAutoCompleteConfiguration,
			List<AutoCompleteResult> ret) {
		// filter for previous char matches
		filterFromLastMatchFollowingChar(ret, getStartMark());
		// The group is assigned only in the START phase; a non-empty matcher group wins over the
		// lexer group, and it is only written into results whose group is still empty.
		String g = null;
		if (phase == MatchingPhase.START) {
			// choose the group
			if (matcherAutoCompleteConfiguration != null && !StringUtils.isEmpty(matcherAutoCompleteConfiguration.getGroup())) {
				g = matcherAutoCompleteConfiguration.getGroup();
			} else if (lexerAutoCompleteConfiguration != null && !StringUtils.isEmpty(lexerAutoCompleteConfiguration.getGroup())) {
				g = lexerAutoCompleteConfiguration.getGroup();
			}
			if (g != null) {
				for (AutoCompleteResult r : ret) {
					if (StringUtils.isEmpty(r.getGroup())) {
						r.setGroup(g);
					}
				}
			}
		}
		// The override template has "{0}" replaced by each result's current text and is parsed
		// through AutoComplete for content and selection range; for example "({0})" with text "x"
		// yields content derived from "(x)". The overridden flag keeps a result from being wrapped
		// twice.
		String oao = null;
		// choose the override automatic options
		if (matcherAutoCompleteConfiguration != null && !StringUtils.isEmpty(matcherAutoCompleteConfiguration.getOverrideAutomaticOptions())) {
			oao = matcherAutoCompleteConfiguration.getOverrideAutomaticOptions();
		} else if (lexerAutoCompleteConfiguration != null && !StringUtils.isEmpty(lexerAutoCompleteConfiguration.getOverrideAutomaticOptions())) {
			oao = lexerAutoCompleteConfiguration.getOverrideAutomaticOptions();
		}
		if (oao != null) {
			// form the override from the existing content
			AutoComplete ac = new AutoComplete();
			for (AutoCompleteResult r : ret) {
				if (!r.isAutoCompleteOverridden()) {
					ac.setContent(oao.replace("{0}", r.getAutoComplete()));
					r.setAutoComplete(ac.getAutoCompleteContent());
					r.setSelectionStart(ac.getSelectionStart());
					r.setSelectionEnd(ac.getSelectionEnd());
					r.setAutoCompleteOverridden(true);
				}
			}
		}
		// Same precedence as above, matcher then lexer; "{0}" is replaced by the existing label,
		// and the flag stops a second replacement.
		String oaol = null;
		// now do overriding of the automatic option label
		// choose the override automatic options label
		if (matcherAutoCompleteConfiguration != null && !StringUtils.isEmpty(matcherAutoCompleteConfiguration.getOverrideAutomaticOptionsLabel())) {
			oaol = matcherAutoCompleteConfiguration.getOverrideAutomaticOptionsLabel();
		} else if (lexerAutoCompleteConfiguration != null && !StringUtils.isEmpty(lexerAutoCompleteConfiguration.getOverrideAutomaticOptionsLabel())) {
			oaol = lexerAutoCompleteConfiguration.getOverrideAutomaticOptionsLabel();
		}
		if (oaol != null) {
			// form the override from the existing content
			for (AutoCompleteResult r : ret) {
				if (!r.isAutoCompleteLabelOverridden()) {
					r.setAutoCompleteLabel(oaol.replace("{0}", r.getAutoCompleteLabel()));
					r.setAutoCompleteLabelOverridden(true);
				}
			}
		}
		return ret;
	}


	/**
	 * Check that the character which follows the completed match 
	 * in this options list matches any following char pattern
	 */
	private void filterFromLastMatchFollowingChar(List<AutoCompleteResult> ret, int startMarkToUse) {
		// Filter only if the source is at the given start mark
		if (getSource().isAtMark(startMarkToUse)) {
			Matcher lm = getParsingContext().getLastCompletedMatch();
			Iterator<AutoCompleteResult> iter = ret.iterator();
			// Filtering needs a last completed match whose following char has not been seen yet
			// (NONE). Results are removed when their first char fails that pattern; for example,
			// with pattern "\s", an option "foo" is removed because 'f' is not whitespace.
			if (lm != null && lm.getFollowingCharPattern() != null
					&& lm.getFollowingCharPatternMatchResult() == CharPatternMatchResult.NONE) {
				while (iter.hasNext()) {
					AutoCompleteResult r = iter.next();
					if (!lm.getFollowingCharPattern().matcher(Character.toString(r.getAutoComplete().charAt(0))).matches()) {
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Apply the autocomplete configuration to the auto complete results 
	 * @throws DslException 
	 */
	private void handleAutoCompleteConfiguration(
			List<AutoCompleteResult> results,
			AutoCompleteConfiguration acConfig,
			Matcher matcher) throws DslException {
		if (acConfig != null) {
			// Static completions and generator completions are both positioned at the given
			// matcher's start mark; a generator's UtilsException is rethrown wrapped in a
			// DslException.
			int startMarkToUse = matcher.getStartMark();
			if (acConfig.getAutoCompletes() != null) {
				results.addAll(handleAutoCompletes(acConfig.getAutoCompletes(), startMarkToUse));
			}
			if (acConfig.getAutoCompleteGenerator() != null) {
				try {
					results.addAll(handleAutoCompletes(
							acConfig.getAutoCompleteGeneratorInstance().getAutoCompletes(matcher), 
							startMarkToUse));
				} catch (UtilsException ue) {
					throw new DslException(ue);
				}
			}
		}
	}
	
	/**
	 * Convert a collection of auto completes to results
	 * and filter them by the last match's following char
	 */
	private List<AutoCompleteResult> handleAutoCompletes(List<AutoComplete> autoCompletes, int startMarkToUse) {
		// Converts the completions against the current source and mark, then applies the
		// following-char filter at that same mark.
		List<AutoCompleteResult> res = AutoCompleteUtils.handleAutoCompletes(autoCompletes, getSource(), startMarkToUse);
		filterFromLastMatchFollowingChar(res, startMarkToUse);
		return res;
	}
	
	protected abstract List<AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) throws IOException, DslException;

	/**
	 * Returns the match weight, negative for failure; match handles rewinding, the listener and
	 * autocomplete around this call.
	 */
	protected abstract int internalMatch(MatchingPhase phase, boolean unread) throws IOException, DslException;

	public void toStartOfMatch() {
		if (startMark > 0) {
			parser.getSource().returnToMark(startMark);
		}
	}

	public void toEndOfMatch() {
		if (endMark > 0) {
			parser.getSource().returnToMark(endMark);
		}
	}
	
	public String getMatchedText() throws IOException {
		String ret = null;
		// Returns null unless both marks are set, that is, after a successful match. The current
		// position is saved and restored, so the caller's read position is unchanged.
		if (startMark > 0 && endMark > 0) {
			// save the current position, read from the start to the end of the match
			// then return to the saved position
			int currentMark = parser.getSource().putMark();
			parser.getSource().returnToMark(startMark);
			char[] text = parser.getSource().readUntilMark(endMark);
			parser.getSource().returnToMark(currentMark);
			if (text != null) {
				ret = new String(text);
			}
		}
		return ret;
	}
	
	public void toBeginParse() {
		// Acts only after a successful match: skip-text matchers leave the source after the
		// matched text, others rewind so the text is read again.
		if (isMatched() != null && isMatched()) {
			if (isSkipMatchText()) {
				toEndOfMatch();
			} else {
				toStartOfMatch();
			}
		}
	}

	public LexerParser getLexerParser() {
		return parser;
	}

	public Grammar getGrammar() {
		return parser.getGrammar();
	}
	
	public AdvancedReader getSource() {
		return parser.getSource();
	}

	public ParsingContext getParsingContext() {
		return parser.getParsingContext();
	}
	
	public Integer getWeight() {
		return weight;
	}

	public Boolean isMatched() {
		return matched;
	}

	public int getStartMark() {
		return startMark;
	}

	public int getEffectiveStartMark() {
		return (effectiveStartMark == -1) ? startMark : effectiveStartMark;
	}
	
	public CharPatternMatchResult getPreviousCharPatternMatchResult() {
		return null;
	}

	public CharPatternMatchResult getFollowingCharPatternMatchResult() {
		return null;
	}

	public int getEndMark() {
		return endMark;
	}
	
	public String toString() {
		return new StringBuilder("Matcher for [").append(parser.getLexer()).append(']').toString();
	}
	
	public boolean isExcludedFromHierarchy(Matcher child) throws DslException {
		return getLexerParser().isExcludedFromHierarchy(child);
	}

	public Pattern getPreviousCharPattern() {
		return getLexerMatcher().getPreviousCharPattern();
	}

	public Pattern getFollowingCharPattern() {
		return getLexerMatcher().getFollowingCharPattern();
	}
	
	public boolean isSkipMatchText() {
		return getLexerMatcher().isSkipMatchText();
	}

	public boolean isExclusionHierarchyBreaker() {
		return getLexerMatcher().isExclusionHierarchyBreaker();
	}

	@Override
	public int hashCode() {
		// Combines the lexer matcher's hash with startMark, matching equals, which compares class,
		// lexer matcher and start mark.
		return getLexerMatcher().hashCode() ^ startMark;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj.getClass().equals(this.getClass())
				&& getLexerMatcher().equals(((AbstractMatcher) obj).getLexerMatcher())
				&& this.startMark == ((AbstractMatcher) obj).startMark) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equivalent(Matcher obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj.getClass().equals(this.getClass())
				&& getLexerMatcher().equals(((AbstractMatcher) obj).getLexerMatcher())) {
			return true;
		} else {
			return false;
		}
	}

	// check the licence
	private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
	/**
	 * Zero means no expiry; otherwise it is read from the licence data and compared with
	 * System.currentTimeMillis.
	 */
	private static long __LICENCE_ENDS;
	static {
	  __LICENCE_ENDS = 0L;

    try {
  	  Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
  	  cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
  			  new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
  	  // The licence is valid only if LC2, decrypted with the embedded RSA public key, equals the
  	  // SHA-256 digest of LC1's UTF-8 bytes.
  	  if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), 
  			  MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
  		  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
  	  }
  	  // LC1 is split on '|': field 4 is an optional expiry, field 1 must equal the licence
  	  // version, and field 2 must contain the module name.
  	  String[] split = LicenceHelper.LC1.split("\\|");

  	  if (!split[4].trim().isEmpty()) {
  		  __LICENCE_ENDS = Long.parseLong(split[4]);
  	  }

  	  if (!__LICENCE_VERSION.equals(split[1])) {
  	    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
  	  } else if (!split[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
  		  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
  	  }
  	  checkLicence();
  	  LicenceHelper.printLicence(split);
    } catch (LicenceException le) {
  	  throw le;
    } catch (Exception e) {
  	  throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
	}

	/**
	 * Check the parsed licence is valid for the current time
	 */
	private static void checkLicence() {
		// A zero expiry never expires; a positive one fails once the current time passes it.
		if ((__LICENCE_ENDS > 0 && (System.currentTimeMillis() > __LICENCE_ENDS))) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
