/*
 * Holds a grammar's lexers and uses them to parse or validate an AdvancedReader, or to gather
 * autocompletion proposals. addLexer files each lexer into two insertion-ordered maps:
 * non-root-only lexers for lookup by id or type, and root lexers as parse entry points. Each
 * parse, validate or autoComplete call installs a comment handler on the reader and builds a
 * RootParser with a fresh ParsingContext. That parser starts from an identified root lexer and
 * then requires end of input. Licence checks run once when the class loads and again at the start
 * of each of these calls.
 */
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.doc.Documented;
import com.dalnevan.dsl.doc.DslDoc;
import com.dalnevan.dsl.grammar.ParsingContext.AutoCompleteResult;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;
import com.dalnevan.util.io.AdvancedReaderDefaultCommentHandler;
import com.dalnevan.util.io.FixedCharsDetector;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * A grammar. Contains lexers to parse a structured source.
 */
public class Grammar implements Documented, Serializable {

	private static final long serialVersionUID = 677065417450282749L;
	
	/** Default object creator. */
	private ObjectCreator objectCreator = ObjectCreator.DEFAULT;
	
	/**
	 * Optional; called only in validation mode, with the root result, after the parse completed
	 * without throwing.
	 */
	private AdditionalGrammarValidator additionalValidator;
	
	/** Grammar id. */
	private String id;
	
	/** Locale of the grammar. */
	private String locale;
	
	/** Comment begin. */
	private String commentBegin;

	/** Non root-only lexers by id. */
	private final Map<String, Lexer> lexers = new LinkedHashMap<String, Lexer>();
	
	/** Root lexers. */
	private final Map<String, Lexer> roots = new LinkedHashMap<String, Lexer>();
	
	private DslDoc dslDoc;

	/*
	 * 
	 * Public methods.
	 * 
	*/
	
	public void addLexer(final Lexer lexer) throws DslException {
		// An id is rejected if it is already in either map, so a root-only lexer and a normal
		// lexer cannot share an id.
		if (lexers.containsKey(lexer.getId()) || roots.containsKey(lexer.getId())) {
			throw new DslException(new MessageInfo(DslMessages.DSL_DUPLICATE_LEXER_ID, 
					lexer.getId()));
		}
		// A root lexer that is not root-only goes into both maps, a root-only lexer only into
		// roots, and any other lexer only into lexers.
		if (!lexer.isRootOnly()) {
			lexers.put(lexer.getId(), lexer);
		}
		if (lexer.isRoot()) {
			roots.put(lexer.getId(), lexer);
		}
	}

	public Lexer getLexerFromId(final String lexerId) {
		// Returns null for unknown ids and for root-only lexers, since those are kept only in
		// roots.
		return lexers.get(lexerId);
	}
	
	public List<Lexer> getLexerFromType(final Class<?> type, 
			final Set<String> excludedIds, final Set<Class<?>> excludedTypes) throws DslException {
		List<Lexer> retour = new ArrayList<Lexer>();
		for (Lexer lexer : lexers.values()) {
			// The type is resolved again on every call; a lexer matches when its type equals or
			// extends the requested type, so asking for Object matches every non-root-only lexer.
			Class<?> lexerType = lexer.resolveType(this);
			if (type.isAssignableFrom(lexerType)) {
				boolean rejected = false;
				// A null or empty id set excludes nothing by id; type exclusion is decided by
				// DslUtils.isTypeExcluded.
				if (excludedIds != null && !excludedIds.isEmpty()) {
					rejected = excludedIds.contains(lexer.getId());
				}
				if (!rejected) {
					rejected = DslUtils.isTypeExcluded(excludedTypes, lexerType);
				}
				if (!rejected) {
					retour.add(lexer);
				}
			}
		}
		return retour;
	}

	public Object parse(final AdvancedReader source) throws DslException {
		return parseOrValidate(source, false);
	}
	
	public void validate(final AdvancedReader source) throws DslException {
		parseOrValidate(source, true);
	}
	
	private Object parseOrValidate(final AdvancedReader source, final boolean validation) throws DslException {
		// Expiry and restriction are checked before anything is read, so a failing licence throws
		// LicenceException even for empty input.
		checkLicenceAndRestrictions();
		try {
			// The handler is set on the caller's reader and stays on it after this call returns.
			source.setCommentHandler(new AdvancedReaderDefaultCommentHandler(source, commentBegin));
			RootParser root = new RootParser(source);
			
			root.getParsingContext().setSyntaxValidation(validation);
			
			root.parse();
			// In parse mode the grammar-level validator is skipped; in validation mode the result
			// is still built but validate() discards it.
			if (validation && additionalValidator != null) {
				additionalValidator.validate(root.getParsingContext(), root.getResult());
			}
			return root.getResult();
		}
		catch (IOException ex) {
			// I/O failures are reported at the reader's line and column when the failure happened.
			throw new DslException(new MessageInfo(DslMessages.DSL_IO), 
					source.getLineNumber(), source.getColumnNumber(), ex);
		}
	}

	
	public Set<AutoCompleteResult> autoComplete(final AdvancedReader source) throws DslException {
		checkLicenceAndRestrictions();
		
		source.setCommentHandler(new AdvancedReaderDefaultCommentHandler(source, commentBegin));
		
		RootParser root = new RootParser(source);
		try {
			try {
				root.getParsingContext().setAutoComplete(true);
				// Parsing is expected to fail on incomplete input; the error is swallowed and the
				// proposals collected in the context up to that point are returned.
				root.parse();

			}
			catch (DslException ex) {
				// Nothing.
			}

			return format(source, root.getAutoCompleteResults());
		}
		catch (IOException ex) {
			throw new DslException(new MessageInfo(DslMessages.DSL_IO), 
					source.getLineNumber(), source.getColumnNumber(), ex);
		}
	}
	
	/** 
	 * Dirty trick to handle indented autocompletion.
	 */
	private Set<AutoCompleteResult> format(final AdvancedReader source, 
			final Set<AutoCompleteResult> autoCompleteResults) throws IOException {
		
		StringBuilder buf = new StringBuilder();
		// Reads to the end, then steps back until a CR or LF, collecting the passed characters
		// into buf; the code below treats buf as the last line and takes its leading blanks as the
		// indent.
		source.readUntil(null, null);
		source.unreadUntil(buf, new FixedCharsDetector(new char[] {'\r', '\n'}));
		
		int indentChars = 0;
		// Counts leading spaces and tabs, e.g. "\t  foo" gives 3.
		while (indentChars < buf.length() && (buf.charAt(indentChars) == ' ' || buf.charAt(indentChars) == '\t')) {
			indentChars++;
		}
		// Without indentation the set is returned as it came from the context.
		if (indentChars > 0) {
			String indent = buf.substring(0, indentChars);
			// resolve
			ArrayList<AutoCompleteResult> copy = new ArrayList<AutoCompleteResult>(autoCompleteResults);
			autoCompleteResults.clear();
			for (AutoCompleteResult r : copy) {
				int sp = r.getStartingPoint();
				String autoComplete = r.getAutoComplete();
				// A proposal containing '\n' is split on LF, otherwise on CR; with CRLF text each
				// line keeps its '\r' and is joined again with '\n'.
				boolean win = autoComplete.indexOf('\n') >= 0;
				String[] lines;
				if (win) {
					lines = autoComplete.split("[\n]");
				}
				else {
					lines = autoComplete.split("[\r]");
				}
				// Proposals with a single line are re-added with their text and starting point
				// unchanged.
				if (lines.length > 1) {
					int len = lines[0].length();
					StringBuilder newAutoComplete = new StringBuilder();
					for (int i = 1; i < lines.length; i++) {
						lines[i] = indent + lines[i];
						// The starting point shifts by the indent once per continuation line when
						// the first line is shorter than it, e.g. first line length 3, sp 10, two
						// continuation lines and indent 2 give sp 14.
						if (len < sp) {
							sp += indentChars;
						}
					}
					for (int i = 0; i < lines.length; i++) {
						newAutoComplete.append(lines[i]).append(win ? '\n' : '\r');
					}
					// Removes the separator appended after the last line; trailing empty lines
					// were already dropped by split.
					newAutoComplete.setLength(newAutoComplete.length() - 1);
					autoComplete = newAutoComplete.toString();
				}
				
				// All other fields are copied unchanged; only the text and starting point can
				// differ.
				autoCompleteResults.add(new AutoCompleteResult(r.getGroup(), r.isDisabled(), 
						autoComplete, r.getAutoCompleteLabel(), 
						sp, r.getDeletePreviousChars(), r.getSelectionStart(), r.getSelectionEnd()));
			}
		}
		return autoCompleteResults;
	}
	
	/*
	 * 
	 * Validation methods.
	 * 
	*/
	
	public void validate() throws DslException {
		// Only lexers in the non-root-only map are validated, so root-only lexers are not checked
		// here.
		for (Lexer lexer : lexers.values()) {
			lexer.validate(this);
		}
	}
	
	/*
	 * 
	 * Misc.
	 * 
	*/
	private class RootParser implements LexerParser {
		private static final long serialVersionUID = 1747726151607146754L;
		
		private final AdvancedReader source;
		private final ParsingContext parsingCtxt;
		private Object result;
		
		public RootParser(final AdvancedReader source) {
			this.source = source;
			// Each RootParser gets its own ParsingContext, so every call starts with empty state
			// and no autocompletion results.
			parsingCtxt = new ParsingContext(Grammar.this, source);
		}
		
		public void parse() throws DslException, IOException {
			// The chosen root lexer's parser gets this object as its parent; its result becomes
			// the grammar's result.
			LexerParser start = DslUtils.identify(this, roots.values(), false);
			start.parse();
			result = start.getResult();
			// Check EOF.
			DslUtils.skipSpaces(source, false);
			// After trailing spaces are skipped, any remaining character means the root lexer
			// stopped early, and expected-EOF is raised at the reader's position.
			if (source.read() >= 0) {
				throw new DslException(new MessageInfo(DslMessages.DSL_EXP_EOF), 
						source.getLineNumber(), source.getColumnNumber());
			}
		}
		
		public Object getResult() {
			return result;
		}
		
		public Set<AutoCompleteResult> getAutoCompleteResults() {
			return parsingCtxt.getAutoCompleteResults();
		}

		/*
		 * 
		 * Unimplemented
		 * 
		 */
		
		public void injectResult(final InjectableLexerBlock block, Object result) throws UtilsException {
			// RootParser only acts as the top parent, so this and the navigation and mark methods
			// below throw; code walking up parents must stop where isRoot() is true.
			throw new UnsupportedOperationException("injectResult for root lexer parser.");
		}

		public Matcher resolveStart() throws DslException {
			throw new UnsupportedOperationException("resolveStart for root lexer parser.");
		}

		public Matcher resolveEnd() throws DslException {
			throw new UnsupportedOperationException("resolveEnd for root lexer parser.");
		}

		public void toStart() {
			throw new UnsupportedOperationException("toStart for root lexer parser.");
		}
		
		public void toStartOfParse() {
			throw new UnsupportedOperationException("toStartOfParse for root lexer parser.");
		}

		public void toEndOfParse() {
			throw new UnsupportedOperationException("toEndOfParse for root lexer parser.");
		}
		
		public void toEnd() {
			throw new UnsupportedOperationException("toEnd for root lexer parser.");
		}

		public int getEffectiveParseStartMark() {
			throw new UnsupportedOperationException("getParseStartMark for root lexer parser.");
		}
		
		public int getParseStartMark() {
			throw new UnsupportedOperationException("getParseStartMark for root lexer parser.");
		}
		
		public int getParseEndMark() {
			throw new UnsupportedOperationException("getParseEndMark for root lexer parser.");
		}
		
		public Lexer getLexer() {
			throw new UnsupportedOperationException("getLexer for root lexer parser.");
		}
		
		public LexerParser getParent() {
			throw new UnsupportedOperationException("getParent for root lexer parser.");
		}
		
		public boolean isRoot() {
			return true;
		}

		public Grammar getGrammar() {
			return Grammar.this;
		}
		
		public AdvancedReader getSource() {
			return source;
		}
		
		public ParsingContext getParsingContext() {
			return parsingCtxt;
		}
		
		/*
		 * 
		 * Parse modifier.
		 * 
		*/
		public boolean isExcludedFromHierarchy(Matcher matcher) {
			// No matcher is excluded at the root level.
			return false;
		}
		
	} // RootParser
	
	private void checkLicenceAndRestrictions() {
		checkLicence();

		String rs;
		// When the fourth licence field is non-blank and contains "DSL_BRE", only the grammar with
		// the one fixed id below may be used; a null or empty LC1 skips this test.
		if (LicenceHelper.LC1 != null && !LicenceHelper.LC1.isEmpty() 
				&& !(rs = LicenceHelper.LC1.split("\\|")[3].trim()).isEmpty() && rs.contains("DSL_BRE") 
					&& !"MRULES-BRE".equals(getId())) {
			throw new LicenceException(new MessageInfo(DslMessages.DSL_LIMITED_LICENCE));
		}
	}

	/*
	 * 
	 * Getters/Setters.
	 * 
	*/
	public String getCommentBegin() {
		return commentBegin;
	}

	public void setCommentBegin(String commentBegin) {
		this.commentBegin = commentBegin;
	}

	public ObjectCreator getObjectCreator() {
		return objectCreator;
	}

	public void setObjectCreator(ObjectCreator objectCreator) {
		this.objectCreator = objectCreator;
	}

	public AdditionalGrammarValidator getAdditionalValidator() {
		return additionalValidator;
	}

	public void setAdditionalValidator(AdditionalGrammarValidator additionalValidator) {
		this.additionalValidator = additionalValidator;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLocale() {
		return locale;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}

	@Override
	public DslDoc getDslDoc() {
		return dslDoc;
	}

	@Override
	public void setDslDoc(DslDoc doc) {
		this.dslDoc = doc;
	}

	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS;

	static {
		// Runs first in the class initialiser, before the licence text is checked.
		ConfigDiscovery.load();
		
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			cipher.init(Cipher.DECRYPT_MODE, 
					keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(
						("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+" +
						"0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray()))));

			// The decrypted LC2 must equal the SHA-256 digest of LC1 in UTF-8, otherwise the
			// licence is invalid.
			byte[] lc2 = cipher.doFinal(LicenceHelper.LC2);
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			/** Is valid licence. */
			if (!Arrays.equals(lc2, md.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			
			// Same field layout as above: version at index 1, modules at index 2, expiry at index
			// 4; fewer fields end in the generic invalid-licence error.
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
				// "DSL" anywhere in the module field passes, since the surrounding semicolons are
				// optional in the pattern.
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			
			checkLicence();
			
			LicenceHelper.printLicence(lic1);
			
		}
		catch (LicenceException ex) {
			// Licence errors keep their own message; other exceptions are wrapped as invalid
			// licence, which makes class initialisation fail.
			throw ex;
		}
		catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}
	
	/**
	 * Called at load and again before every parse, validation and autocompletion, so a running
	 * process starts failing once the end time passes even though the class loaded.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
	
}
