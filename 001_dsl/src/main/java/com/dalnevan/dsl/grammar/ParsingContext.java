package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.io.AdvancedReader;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;

/**
 * <p>
 * The Class ParsingContext.
 * </p>
 */
public class ParsingContext {

	/**
	 * <p>
	 * The Class AutoCompleteResult.
	 * </p>
	 */
	public static class AutoCompleteResult implements Comparable<AutoCompleteResult> {

		/** The group. */
		private String group;

		/** The disabled. */
		private boolean disabled;

		/** The auto complete. */
		private String autoComplete;

		/** The auto complete overridden. */
		private boolean autoCompleteOverridden;

		/** The auto complete label. */
		private String autoCompleteLabel;

		/** The auto complete label overridden. */
		private boolean autoCompleteLabelOverridden;

		/** The starting point. */
		private int startingPoint;

		/** The delete prev. */
		private final int deletePrevious;

		/** The selection start. */
		private Integer selectionStart;

		/** The selection end. */
		private Integer selectionEnd;

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param ac
		 */
		public AutoCompleteResult(String group, Boolean disabled, String ac, String acl) {
			// Starting point and deletion count are 0, and there is no selection.
			this(group, disabled, ac, acl, 0, 0, null, null);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param ac
		 * @param sp
		 */
		public AutoCompleteResult(String ac, int sp) {
			this(ac, sp, 0, null, null);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param ac
		 * @param sp
		 * @param dp
		 */
		public AutoCompleteResult(String ac, int sp, int dp) {
			this(ac, sp, dp, null, null);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param ac
		 * @param sp
		 * @param ss
		 * @param se
		 */
		public AutoCompleteResult(String ac, int sp, int dp, Integer ss, Integer se) {
			// Convenience form: no group, not disabled, and the label is the inserted text itself.
			this("", Boolean.FALSE, ac, ac, sp, dp, ss, se);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param ac
		 * @param sp
		 * @param ss
		 * @param se
		 */
		public AutoCompleteResult(String ac, int sp, Integer ss, Integer se) {
			this("", Boolean.FALSE, ac, ac, sp, 0, ss, se);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param group
		 * @param ac
		 * @param acl
		 * @param sp
		 */
		public AutoCompleteResult(String group, String ac, String acl, int sp) {
			this(group, ac, acl, sp, 0, null, null);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param group
		 * @param ac
		 * @param acl
		 * @param sp
		 * @param dp
		 */
		public AutoCompleteResult(String group, String ac, String acl, int sp, int dp) {
			this(group, ac, acl, sp, dp, null, null);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param group
		 * @param ac
		 * @param acl
		 * @param sp
		 * @param ss
		 * @param se
		 */
		public AutoCompleteResult(String group, String ac, String acl, int sp, Integer ss, Integer se) {
			this(group, Boolean.FALSE, ac, acl, sp, 0, ss, se);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param group
		 * @param ac
		 * @param acl
		 * @param sp
		 * @param dp
		 * @param ss
		 * @param se
		 */
		public AutoCompleteResult(String group, String ac, String acl, int sp, int dp, Integer ss, Integer se) {
			this(group, Boolean.FALSE, ac, acl, sp, dp, ss, se);
		}

		/**
		 * Constructeur de la classe AutoCompleteResult.java
		 *
		 * @param group
		 * @param disabled
		 * @param ac
		 * @param acl
		 * @param sp
		 * @param dp
		 * @param ss
		 * @param se
		 */
		public AutoCompleteResult(String group, Boolean disabled, String ac, String acl, int sp, int dp, Integer ss, Integer se) {
			// A blank group becomes null, and a blank label falls back to the unmodified inserted
			// text.
			this.group = StringUtils.nullIfEmpty(StringUtils.trim(group));
			// The Boolean is unboxed, so callers must not pass null.
			this.disabled = disabled;
			this.autoComplete = ac;
			this.autoCompleteLabel = StringUtils.isEmpty(acl) ? ac : StringUtils.trim(acl);
			this.startingPoint = sp;
			this.deletePrevious = dp;
			this.selectionStart = ss;
			this.selectionEnd = se;
		}

		/**
		 * Accesseur sur l'attribut {@link #group}.
		 *
		 * @return group group
		 */
		public String getGroup() {
			return group;
		}

		/**
		 * Mutateur sur l'attribut {@link #group}.
		 *
		 * @param group la nouvelle valeur de l'attribut group
		 */
		public void setGroup(String group) {
			this.group = group;
		}

		/**
		 * Accesseur sur l'attribut {@link #disabled}.
		 *
		 * @return disabled disabled
		 */
		public boolean isDisabled() {
			return disabled;
		}

		/**
		 * Mutateur sur l'attribut {@link #disabled}.
		 *
		 * @param disabled la nouvelle valeur de l'attribut disabled
		 */
		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		/**
		 * Renvoie auto complete.
		 *
		 * @return auto complete
		 */
		public String getAutoComplete() {
			return autoComplete;
		}

		/**
		 * Initialise auto complete.
		 *
		 * @param ac le nouveau auto complete
		 */
		public void setAutoComplete(String ac) {
			this.autoComplete = ac;
		}

		/**
		 * Accesseur sur l'attribut {@link #autoCompleteOverridden}.
		 *
		 * @return autoCompleteOverridden auto complete overridden
		 */
		public boolean isAutoCompleteOverridden() {
			return autoCompleteOverridden;
		}

		/**
		 * Mutateur sur l'attribut {@link #autoCompleteOverridden}.
		 *
		 * @param autoCompleteOverridden la nouvelle valeur de l'attribut auto complete overridden
		 */
		public void setAutoCompleteOverridden(boolean autoCompleteOverridden) {
			this.autoCompleteOverridden = autoCompleteOverridden;
		}

		/**
		 * Renvoie auto complete label.
		 *
		 * @return auto complete label
		 */
		public String getAutoCompleteLabel() {
			return autoCompleteLabel;
		}

		/**
		 * Initialise auto complete label.
		 *
		 * @param acl le nouveau auto complete label
		 */
		public void setAutoCompleteLabel(String acl) {
			this.autoCompleteLabel = acl;
		}

		/**
		 * Accesseur sur l'attribut {@link #autoCompleteLabelOverridden}.
		 *
		 * @return autoCompleteLabelOverridden auto complete label overridden
		 */
		public boolean isAutoCompleteLabelOverridden() {
			return autoCompleteLabelOverridden;
		}

		/**
		 * Mutateur sur l'attribut {@link #autoCompleteLabelOverridden}.
		 *
		 * @param autoCompleteLabelOverridden la nouvelle valeur de l'attribut auto complete label overridden
		 */
		public void setAutoCompleteLabelOverridden(boolean autoCompleteLabelOverridden) {
			this.autoCompleteLabelOverridden = autoCompleteLabelOverridden;
		}

		/**
		 * Renvoie starting point.
		 *
		 * @return starting point
		 */
		public int getStartingPoint() {
			return startingPoint;
		}

		/**
		 * Initialise starting point.
		 *
		 * @param sp le nouveau starting point
		 */
		public void setStartingPoint(int sp) {
			this.startingPoint = sp;
		}

		/**
		 * Accesseur sur l'attribut {@link #deletePrevious}.
		 *
		 * @return deletePrevious delete prev
		 */
		public int getDeletePreviousChars() {
			return deletePrevious;
		}

		/**
		 * Accesseur sur l'attribut {@link #selectionStart}.
		 *
		 * @return selectionStart selection start
		 */
		public Integer getSelectionStart() {
			return selectionStart;
		}

		/**
		 * Mutateur sur l'attribut {@link #selectionStart}.
		 *
		 * @param selectionStart la nouvelle valeur de l'attribut selection start
		 */
		public void setSelectionStart(Integer selectionStart) {
			this.selectionStart = selectionStart;
		}

		/**
		 * Accesseur sur l'attribut {@link #selectionEnd}.
		 *
		 * @return selectionEnd selection end
		 */
		public Integer getSelectionEnd() {
			return selectionEnd;
		}

		/**
		 * Mutateur sur l'attribut {@link #selectionEnd}.
		 *
		 * @param selectionEnd la nouvelle valeur de l'attribut selection end
		 */
		public void setSelectionEnd(Integer selectionEnd) {
			this.selectionEnd = selectionEnd;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Hash and equality use only the inserted text, the label and the starting point.
			// Group, disabled state, deletion count and selection are ignored.
			return MBeanUtils.computeHashCode(this.autoComplete) + MBeanUtils.computeHashCode(this.autoCompleteLabel) + this.startingPoint;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj.getClass().equals(this.getClass()))
			{
				if (MBeanUtils.eq(this.autoComplete, ((AutoCompleteResult) obj).autoComplete) && MBeanUtils.eq(this.autoCompleteLabel, ((AutoCompleteResult) obj).autoCompleteLabel) && MBeanUtils.eq(this.startingPoint, ((AutoCompleteResult) obj).startingPoint))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compareTo(AutoCompleteResult o) {
			// The TreeSet of results orders by group, then by label, ignoring case. Two results
			// with the same group and label therefore count as one entry, even if their inserted
			// text or starting point differs.
			int compare = MBeanUtils.comp(this.group, o.group, true);
			if (compare == 0)
			{
				compare = MBeanUtils.comp(this.autoCompleteLabel, o.autoCompleteLabel, true);
			}

			return compare;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return this.autoCompleteLabel + "(\"" + this.autoComplete + "\" from position " + this.startingPoint + ')';
		}
	}

	/** The grammar. */
	private final Grammar grammar;

	/** The source. */
	private final AdvancedReader source;

	/** The auto complete result. */
	private final Set<AutoCompleteResult> autoCompleteResults = new TreeSet<AutoCompleteResult>();

	/** The autocomplete. */
	private boolean autoComplete;

	/** Fait-on la validation de syntaxe ? */
	private boolean syntaxValidation;

	/** The stack. */
	private final ArrayList<Matcher> matchers;

	/** The completed matches. */
	private final ArrayList<Matcher> completedMatches;

	/** The match results. */
	private final HashMap<Matcher, Matcher> matchResults;

	/** The parse results. */
	private final HashMap<LexerParser, LexerParser> parseResults;

	/** The properties. */
	private final HashMap<String, Object> properties;

	/** The Constant __MODULE_NAME. */
	private static final String __MODULE_NAME = "DSL";

	/** The Constant __LICENCE_VERSION. */
	private static final String __LICENCE_VERSION = "2";

	/** The Constant __LICENCE_ENDS. */
	private static long __LICENCE_ENDS = 0;

	static {
		// Throwing here fails class initialisation, so ParsingContext cannot be instantiated
		// without a valid licence.
		try {
			// Verification de la licence
			Cipher rsa;
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(
							Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray()))));
			// This is the same licence check as in GrammarRepository: the signature LC2, decrypted
			// with the public key, must equal the SHA-256 digest of LC1 in UTF-8.
			if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] allExps;
			// Fields of LC1: 1 is the version, 2 the module list and 4 the end time. A record with
			// fewer than five fields ends as an invalid licence through the generic catch.
			allExps = LicenceHelper.LC1.split("\\|");

			// A blank end field keeps the end time at 0, which means no expiry.
			if (!allExps[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(allExps[4]);
			}

			if (!__LICENCE_VERSION.equals(allExps[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, allExps[1]));
			}

			// The check passes whenever "DSL" occurs anywhere in the module field.
			if (!allExps[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// Verification des dates
			checkLicence();

			LicenceHelper.printLicence(allExps);
		} catch (LicenceException e) {
			// A LicenceException is kept as it is. Any other failure, such as a bad key, padding,
			// index or number, becomes an invalid-licence error.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	/**
	 * Constructeur de la classe ParsingContext.java
	 *
	 * @param grammar the grammar
	 * @param source the source
	 */
	public ParsingContext(Grammar grammar, AdvancedReader source) {
		super();

		this.grammar = grammar;
		this.source = source;

		this.matchers = new ArrayList<Matcher>();
		this.completedMatches = new ArrayList<Matcher>();
		this.matchResults = new HashMap<Matcher, Matcher>();
		this.parseResults = new HashMap<LexerParser, LexerParser>();
		this.properties = new HashMap<String, Object>();
	}

	/**
	 * Renvoie equivalent.
	 *
	 * @param r le r
	 * @param <L> le type l
	 * @return equivalent
	 */
	@SuppressWarnings("unchecked")
	public <L extends LexerParser> L getEquivalentParseResult(L r) {
		// Results are stored as key to itself, so this returns the first stored instance equal to
		// the argument, or null if none exists.
		return (L) this.parseResults.get(r);
	}

	/**
	 * Adds the r.
	 *
	 * @param <L> le type l
	 * @param r le r
	 */
	public <L extends LexerParser> void pushParseResult(L r) {
		this.parseResults.put(r, r);
	}

	/**
	 * Renvoie already in stack.
	 *
	 * @param m the m
	 * @return already in stack
	 */
	public boolean isAlreadyInHierarchy(Matcher m) {
		Matcher stackMatcher;
		for (int i = 0; i < this.matchers.size(); i++) {
			stackMatcher = this.matchers.get(i);

			// Only matchers that are still undecided and whose source is still at their start mark
			// count. Such a matcher is being tried again at the same position without consuming
			// input.
			if ((stackMatcher.isMatched() == null) && stackMatcher.getSource().isAtMark(stackMatcher.getStartMark())) {
				if (stackMatcher.equivalent(m)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Renvoie excluded.
	 *
	 * @param m the m
	 * @return excluded
	 * @throws DslException the dsl exception
	 */
	public boolean isExcluded(Matcher m) throws DslException {
		Matcher stackMatcher;
		// The walk goes from the top of the stack downward and stops at the first exclusion
		// breaker, so exclusions never reach beyond it.
		for (int i = this.matchers.size() - 1; i >= 0; i--) {
			stackMatcher = this.matchers.get(i);
			if (stackMatcher.isExclusionHierarchyBreaker()) {
				break;
			}

			// Same condition as in isAlreadyInHierarchy: only pending matchers still at their
			// start position can exclude.
			if ((stackMatcher.isMatched() == null) && stackMatcher.getSource().isAtMark(stackMatcher.getStartMark())) {
				if (stackMatcher.isExcludedFromHierarchy(m)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the m.
	 *
	 * @param <M> le type m
	 * @param m le m
	 * @return the m
	 */
	@SuppressWarnings("unchecked")
	public <M extends Matcher> M getMatchResult(M m) {
		// Returns the stored instance equal to the argument, letting an equivalent match be reused
		// instead of being recomputed.
		return (M) this.matchResults.get(m);
	}

	/**
	 * Adds the m.
	 *
	 * @param <M> le type m
	 * @param m le m
	 */
	public <M extends Matcher> void pushMatchResult(M m) {
		// An equal entry already present is replaced by this instance.
		this.matchResults.put(m, m);
	}

	/**
	 * Adds the matcher.
	 *
	 * @param m the m
	 * @return the parsing context
	 */
	public ParsingContext pushMatcher(Matcher m) {
		this.matchers.add(m);
		return this;
	}

	/**
	 * Removes the last matcher.
	 *
	 * @return the parsing context
	 */
	public ParsingContext popMatcher() {
		// Popping an empty stack is a no-op rather than an error.
		if (!this.matchers.isEmpty()) {
			this.matchers.remove(this.matchers.size() - 1);
		}
		return this;
	}

	/**
	 * Gets the last completed match.
	 *
	 * @return the last completed match
	 */
	public Matcher getLastCompletedMatch() {
		// Returns null when nothing has completed, instead of throwing.
		if (this.completedMatches.isEmpty()) {
			return null;
		} else {
			return this.completedMatches.get(this.completedMatches.size() - 1);
		}
	}

	/**
	 * Pop last completed match.
	 *
	 * @return the matcher
	 */
	public Matcher popLastCompletedMatch() {
		if (this.completedMatches.isEmpty()) {
			return null;
		} else {
			return this.completedMatches.remove(this.completedMatches.size() - 1);
		}
	}

	/**
	 * Adds the completed match.
	 *
	 * @param lastCompletedMatch the last completed match
	 */
	public void pushCompletedMatch(Matcher lastCompletedMatch) {
		this.completedMatches.add(lastCompletedMatch);
	}

	/**
	 * Indique si auto complete.
	 *
	 * @return true, si auto complete
	 */
	public boolean isAutoComplete() {
		return autoComplete;
	}

	/**
	 * Initialise auto complete.
	 *
	 * @param ac le nouveau auto complete
	 */
	public void setAutoComplete(boolean ac) {
		this.autoComplete = ac;
	}

	/**
	 * Indique si syntax validation.
	 *
	 * @return true, si syntax validation
	 */
	public boolean isSyntaxValidation() {
		return syntaxValidation;
	}

	/**
	 * Initialise syntax validation.
	 *
	 * @param sv la nouvelle syntax validation
	 */
	public void setSyntaxValidation(boolean sv) {
		this.syntaxValidation = sv;
	}

	/**
	 * Renvoie auto complete results.
	 *
	 * @return auto complete results
	 */
	public Set<AutoCompleteResult> getAutoCompleteResults() {
		// This is the live set, so callers add results to it directly.
		return autoCompleteResults;
	}

	/**
	 * Gets the grammar.
	 *
	 * @return the grammar
	 */
	public Grammar getGrammar() {
		return grammar;
	}

	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public AdvancedReader getSource() {
		return source;
	}

	/**
	 * Inits the property.
	 *
	 * @param <T> le type t
	 * @param key the key
	 * @param value the value
	 * @return the object
	 */
	@SuppressWarnings("unchecked")
	public <T> T setProperty(String key, Object value) {
		// Returns the previous value for the key, or null if there was none. The cast is
		// unchecked, so a mismatched type fails only where the result is used.
		return (T) this.properties.put(key, value);
	}

	/**
	 * Gets the property.
	 *
	 * @param <T> le type t
	 * @param key the key
	 * @return the object
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key) {
		return (T) this.properties.get(key);
	}

	/**
	 * Controle de la licence.
	 *
	 * @throws LicenceException
	 *             the licence exception
	 */
	private static void checkLicence() {
		// A positive end time earlier than the current epoch millisecond time rejects the licence.
		// A value of 0 never expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}

	}
}
