/*
 * Builds a Grammar from an XML definition by walking the root element's children and handing each
 * known element to a handler: includes, validator, object creator, comment prefix, lexers and
 * documentation. Lexers, matchers and blocks are created by reflection from class names in the
 * XML. Their attributes and child elements are then copied onto them as bean properties, recursing
 * for nested matchers and composite blocks. Included documents re-enter the same private reader
 * with an include flag and are merged into the same Grammar. Class loading first verifies the
 * licence, so a licence that fails the check makes loading the class fail.
 */
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.autocomplete.AutoComplete;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.MatcherAutoCompleter;
import com.dalnevan.dsl.autocomplete.ParserAutoCompleter;
import com.dalnevan.dsl.block.AbstractLexerBlock;
import com.dalnevan.dsl.block.AndLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerClassBlock;
import com.dalnevan.dsl.block.LexerIdBlock;
import com.dalnevan.dsl.block.LexerIdsBlock;
import com.dalnevan.dsl.block.LexerTypeBlock;
import com.dalnevan.dsl.block.OrLexerBlock;
import com.dalnevan.dsl.doc.Documented;
import com.dalnevan.dsl.doc.DslDoc;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.PositionalXMLReader;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.XMLUtilsException;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertyCompiler;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.PropertyUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parser reading a Grammar XML definition.
 */
public class GrammarParser {

	private static final Log LOG = LogFactory.getLog(GrammarParser.class.getName());

	public static final String NODE_ROOT = "mrules-grammar";
	public static final String NODE_ROOT_INC = "mrules-grammar-include";

	public static final String NODE_INCLUDE = "include";
	public static final String NODE_COMMENT_BEGIN = "comment-begin";
	public static final String NODE_OBJECT_CREATOR = "object-creator";
	public static final String NODE_ADDITIONAL_VALIDATOR = "additional-validator";

	public static final String NODE_MATCHER_AUTOCOMPLETES = "matcher-auto-completes";
	public static final String NODE_PARSER_AUTOCOMPLETES = "parser-auto-completes";
	public static final String NODE_AUTOCOMPLETE = "auto-complete";
	public static final String NODE_AUTOCOMPLETEGENERATOR = "auto-complete-generator";

	public static final String NODE_LEXER = "lexer";
	public static final String NODE_LEXER_TYPE = "type";
	public static final String NODE_LEXER_START = "lex-start";
	public static final String NODE_LEXER_MATCHERS = "matchers";
	public static final String NODE_LEXER_MATCHER = "matcher";
	public static final String NODE_LEXER_BLOCKS = "blocks";
	public static final String NODE_LEXER_BLOCK = "block";
	public static final String NODE_LEXER_END = "lex-end";
	public static final String NODE_LEXER_PROPERTY = "property";

	public static final String NODE_DSL_DOC = "dsl-doc";

	/**
	 * Child element names that handleLexerMatcher processes itself, so the final
	 * autoSetFromChildren call must skip them instead of treating them as plain properties.
	 */
	private static final Set<String> IGNORE_LEXER_MATCHER_CHILDREN;

	static {
		IGNORE_LEXER_MATCHER_CHILDREN = new HashSet<String>(Arrays.asList(NODE_LEXER_MATCHER, NODE_LEXER_BLOCK, NODE_MATCHER_AUTOCOMPLETES, NODE_DSL_DOC));
	}

	/**
	 * The "type" attribute only selects the block class in instantiateBlock, so it is excluded
	 * when block attributes are copied onto the block or its sub-lexer.
	 */
	private static final Set<String> IGNORE_BLOCK_ATTRIBUES;

	static {
		IGNORE_BLOCK_ATTRIBUES = new HashSet<String>(Arrays.asList("type"));
	}

	/**
	 * A top-level document accepts only NODE_ROOT as its root, while an included document accepts
	 * either NODE_ROOT or NODE_ROOT_INC.
	 */
	private static final Set<String> ROOT_NODES;
	private static final Set<String> ROOT_NODES_INC;

	static {
		Set<String> nodes = new HashSet<String>();
		Set<String> nodesInc = new HashSet<String>();
		nodes.add(NODE_ROOT);
		nodesInc.add(NODE_ROOT);
		nodesInc.add(NODE_ROOT_INC);
		ROOT_NODES = Collections.unmodifiableSet(nodes);
		ROOT_NODES_INC = Collections.unmodifiableSet(nodesInc);
	}

	// ------- Licence -------------------------------------------------------------------------------------------------------
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry instant in epoch milliseconds taken from the licence; 0 means no expiry, because
	 * checkLicence only compares a positive value.
	 */
	private static long __LICENCE_ENDS = 0L;

	static {
		ConfigDiscovery.load();
		try {
			// Decrypts the signature LC2 with the embedded RSA public key and requires the result
			// to equal the SHA-256 digest of the UTF-8 licence text LC1; any mismatch rejects the
			// licence.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// LC1 is pipe-separated: field 1 is the version, field 2 the module list, field 3 the
			// restrictions (read later by checkLicenceAndRestrictions) and field 4 an optional
			// expiry; fewer than five fields throws an index error, which the generic catch
			// reports as an invalid licence.
			String[] LC1S = LicenceHelper.LC1.split("\\|");

			if (!LC1S[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(LC1S[4]);
			}

			if (!__LICENCE_VERSION.equals(LC1S[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, LC1S[1]));
			}

			// The module name may sit anywhere in the module field, so a list such as "CORE;DSL"
			// is accepted.
			if (!LC1S[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			checkLicence();

			LicenceHelper.printLicence(LC1S);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Build a Grammar object from an Input Stream.
	 * 
	 * @param is
	 *            Input Stream to read from
	 * @return Grammar corresponding to the XML definition
	 * @throws XMLUtilsException
	 *             if DTD validation failed.
	 * @throws DslException
	 *             if an error of structure is discovered.
	 */
	public Grammar read(InputStream is) throws XMLUtilsException, DslException {
		return read(new InputSource(is));
	}

	/**
	 * Build a Grammar object from a Reader.
	 * 
	 * @param reader
	 *            Reader to read from
	 * @return Grammar corresponding to the XML definition
	 * @throws XMLUtilsException
	 *             if DTD validation failed.
	 * @throws DslException
	 *             if an error of structure is discovered.
	 */
	public Grammar read(Reader reader) throws XMLUtilsException, DslException {
		return read(new InputSource(reader));
	}

	/**
	 * Build a Grammar object from an Input Source.
	 * 
	 * @param is
	 *            Input Source to read from
	 * @return Grammar corresponding to the XML definition
	 * @throws XMLUtilsException
	 *             if DTD validation failed.
	 * @throws DslException
	 *             if an error of structure is discovered.
	 */
	public Grammar read(InputSource is) throws XMLUtilsException, DslException {
		// Includes are merged into this same Grammar by the private reader, so validate runs once,
		// on the combined result.
		Grammar grammar = new Grammar();
		read(is, grammar, false);
		grammar.validate();
		return grammar;
	}

	/**
	 * Build a Grammar object from a XML Document DOM.
	 * 
	 * @param doc
	 *            Document DOM to read from
	 * @return Grammar corresponding to the XML definition
	 * @throws XMLUtilsException
	 *             if DTD validation failed.
	 * @throws DslException
	 *             if an error of structure is discovered.
	 */
	public Grammar read(Node doc) throws XMLUtilsException, DslException {
		Grammar grammar = new Grammar();
		read(doc, grammar, false);
		grammar.validate();
		return grammar;
	}

	/**
	 * Parses with entity resolution sent to the bundled DTD, and turns any parsing failure into an
	 * XMLUtilsException with the reading-failed message.
	 */
	private void read(InputSource is, Grammar grammar, boolean inc) throws XMLUtilsException {
		Document doc = null;
		try {
			doc = PositionalXMLReader.readXML(is, new DslEntityResolver());
		} catch (Exception e) {
			throw new XMLUtilsException(new MessageInfo(Messages.XML_READING_FAILED), e);
		}
		read(doc, grammar, inc);
	}

	private void read(Node doc, Grammar grammar, boolean inc) throws XMLUtilsException {

		// The include flag widens the accepted root names for included documents.
		Set<String> rootNode = inc ? ROOT_NODES_INC : ROOT_NODES;

		Node node = null;
		// Fails when the document has no element or its first element has an unaccepted name; the
		// message lists the accepted names and the name found, or "null".
		if ((node = PositionalXMLReader.nextElement(doc.getFirstChild(), false)) == null || !rootNode.contains(node.getNodeName())) {
			throw new XMLUtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("DSL_ROOT_NODE", "Root node must be " + rootNode + ". Found "
					+ (node == null ? "null" : node.getNodeName()) + '.')));
		}

		// Only the top-level document sets the grammar id (required) and locale (optional), so
		// included files cannot change them.
		if (!inc) {
			grammar.setId(PositionalXMLReader.getAttrData(node, "id", true));
			grammar.setLocale(PositionalXMLReader.getAttrData(node, "locale", false));
		}

		node = PositionalXMLReader.nextElement(node.getFirstChild(), false);
		while (node != null) {
			// Every classpath resource with this name is read in turn; when there is none, the
			// text is tried as a file path; when that also fails, the include is rejected with
			// this element's line number.
			if (NODE_INCLUDE.equals(node.getNodeName())) {
				String resource = node.getTextContent();
				boolean processed = false;
				try {
					Enumeration<URL> urls;
					if ((urls = ResourceLoader.getResources(resource)) != null && urls.hasMoreElements()) {
						processed = true;
						while (urls.hasMoreElements()) {
							URL url = urls.nextElement();
							read(new InputSource(url.openStream()), grammar, true);
						}
					} else if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder().append("Grammar resource \"").append(resource).append("\" was not found in classpath.").toString());
					}
				} catch (IOException e) {
					// An IOException while opening a classpath resource is reported as
					// include-not-found rather than as a general reading failure.
					throw new XMLUtilsException(new MessageInfo(DslMessages.DSL_INCLUDE_NOT_FOUND, resource), (Integer) node.getUserData("lineNumber"), e);
				}
				// fall back on the file system when not found in the classpath
				if (!processed) {
					try {
						read(new InputSource(new BufferedInputStream(new FileInputStream(resource))), grammar, true);
						processed = true;
					} catch (FileNotFoundException e) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder().append("Grammar resource \"").append(resource).append("\" was not found in file system.").toString());
						}
					}
				}
				if (!processed) {
					throw new XMLUtilsException(new MessageInfo(DslMessages.DSL_INCLUDE_NOT_FOUND, resource), (Integer) node.getUserData("lineNumber"));
				}
			} else if (NODE_ADDITIONAL_VALIDATOR.equals(node.getNodeName())) {
				try {
					// The element text is a class name, which is instantiated and must be an
					// AdditionalGrammarValidator.
					grammar.setAdditionalValidator(MBeanUtils.newInstance(node.getTextContent(), AdditionalGrammarValidator.class));
				} catch (UtilsException e) {
					throw new XMLUtilsException(e, (Integer) node.getUserData("lineNumber"));
				}
			} else if (NODE_OBJECT_CREATOR.equals(node.getNodeName())) {
				try {
					grammar.setObjectCreator(MBeanUtils.newInstance(node.getTextContent(), ObjectCreator.class));
				} catch (UtilsException e) {
					throw new XMLUtilsException(e, (Integer) node.getUserData("lineNumber"));
				}
			} else if (NODE_COMMENT_BEGIN.equals(node.getNodeName())) {
				grammar.setCommentBegin(node.getTextContent());
			} else if (NODE_LEXER.equals(node.getNodeName())) {
				// handleLexer already attaches the lexer's line to its own errors; a DslException
				// from addLexer gets the same line here.
				Lexer lexer = handleLexer(node);
				try {
					grammar.addLexer(lexer);
				} catch (DslException e) {
					throw new XMLUtilsException(e, (Integer) node.getUserData("lineNumber"));
				}
			} else if (NODE_DSL_DOC.equals(node.getNodeName())) {
				handleExtraDocumentation(grammar, node);
			} else {
				// Any other element name rejects the whole document, so a new top-level element
				// needs its own branch above.
				throw new XMLUtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("DSL_UNKNOWN_NODE", "Unknown node " + node.getNodeName())), (Integer) node.getUserData("lineNumber"));
			}
			node = PositionalXMLReader.nextElement(node, true);
		}

		// Licence expiry and restrictions are checked once per top-level read, after every include
		// is merged and the grammar id is known.
		if (!inc) {
			checkLicenceAndRestrictions(grammar);
		}
	}

	/**
	 * The class attribute is required and names the Lexer to create; its attributes are copied
	 * with the safe setter before child elements are processed. An XMLUtilsException is rethrown
	 * unchanged to keep its message and line, and any other UtilsException is tagged with this
	 * element's line.
	 */
	private Lexer handleLexer(Node lexNode) throws XMLUtilsException {
		try {
			Lexer lexer = MBeanUtils.newInstance(PositionalXMLReader.getAttrData(lexNode, "class", true), Lexer.class);

			PositionalXMLReader.autoSafeSetFromAttributes(lexNode, lexer, null);

			handleLexerChildrenNodes(lexNode, lexer);
			return lexer;
		} catch (XMLUtilsException e) {
			throw e;
		} catch (UtilsException e) {
			throw new XMLUtilsException(e.getMessageInfo(), (Integer) lexNode.getUserData("lineNumber"), e);
		}

	}

	private void handleLexerChildrenNodes(Node lexNode, Lexer lex) throws UtilsException {
		Node childNode = PositionalXMLReader.nextElement(lexNode.getFirstChild(), false);
		while (childNode != null) {
			handleLexerChildNode(lex, childNode);
			childNode = PositionalXMLReader.nextElement(childNode, true);
		}
	}

	/**
	 * Each name is tested independently rather than as an else-if chain, and an unmatched child
	 * name is silently ignored, unlike at the root level.
	 */
	private void handleLexerChildNode(Lexer lex, Node lexChildNode) throws UtilsException {
		String nodeName = lexChildNode.getNodeName();
		if (NODE_LEXER_TYPE.equals(nodeName)) {
			handleLexerType(lex, lexChildNode);
		}
		if (NODE_LEXER_START.equals(nodeName)) {
			handleLexerStart(lex, lexChildNode);
		}
		if (NODE_LEXER_BLOCK.equals(nodeName)) {
			handleLexerBlock(lex, lexChildNode);
		}
		if (NODE_LEXER_END.equals(nodeName)) {
			handleLexerEnd(lex, lexChildNode);
		}
		if (NODE_LEXER_PROPERTY.equals(nodeName)) {
			handleLexerProperty(lex, lexChildNode);
		}
		if (NODE_MATCHER_AUTOCOMPLETES.equals(nodeName)) {
			handleLexerMatcherAutoCompletes(lex, lexChildNode);
		}
		if (NODE_PARSER_AUTOCOMPLETES.equals(nodeName)) {
			// A parser-auto-completes child requires the lexer class to implement
			// ParserAutoCompleter; otherwise the cast throws ClassCastException.
			handleLexerParserAutoCompletes((ParserAutoCompleter) lex, lexChildNode);
		}
		if (NODE_DSL_DOC.equals(nodeName)) {
			handleExtraDocumentation(lex, lexChildNode);
		}
	}

	/**
	 * Both lexers and matchers are passed here, since each is a MatcherAutoCompleter.
	 */
	private void handleLexerMatcherAutoCompletes(MatcherAutoCompleter acHolder, Node autoCompletesNode) throws UtilsException {
		acHolder.setMatcherAutoCompleteConfiguration(handleLexerAutoCompletes(autoCompletesNode));
	}

	private void handleLexerParserAutoCompletes(ParserAutoCompleter acHolder, Node autoCompletesNode) throws UtilsException {
		acHolder.setParserAutoCompleteConfiguration(handleLexerAutoCompletes(autoCompletesNode));
	}

	/**
	 * Container attributes such as the group are applied before the children are read, because
	 * each auto-complete entry copies the group from the configuration. Child names other than the
	 * two handled ones are ignored.
	 */
	private AutoCompleteConfiguration handleLexerAutoCompletes(Node autoCompletesNode) throws XMLUtilsException, UtilsException {
		AutoCompleteConfiguration configuration = new AutoCompleteConfiguration();
		PositionalXMLReader.autoSetFromAttributes(autoCompletesNode, configuration, null);

		Node acNode = PositionalXMLReader.nextElement(autoCompletesNode.getFirstChild(), false);
		while (acNode != null) {
			String nodeName = acNode.getNodeName();
			if (NODE_AUTOCOMPLETE.equals(nodeName)) {
				handleLexerAutoComplete(configuration, acNode);
			} else if (NODE_AUTOCOMPLETEGENERATOR.equals(nodeName)) {
				handleLexerAutoCompleteGenerator(configuration, acNode);
			}
			acNode = PositionalXMLReader.nextElement(acNode, true);
		}

		return configuration;
	}

	private void handleLexerAutoComplete(AutoCompleteConfiguration conf, Node autoCompleteNode) throws UtilsException {
		AutoComplete autoComplete = new AutoComplete();
		PositionalXMLReader.autoSetFromAttributes(autoCompleteNode, autoComplete, null);

		// Runs after this element's own attributes are applied, so every entry ends up with its
		// container's group.
		autoComplete.setGroup(conf.getGroup());
		autoComplete.setContent(autoCompleteNode.getTextContent());

		// The list is created on the first entry, so a configuration without auto-complete
		// elements keeps a null list.
		if (conf.getAutoCompletes() == null) {
			conf.setAutoCompletes(new ArrayList<AutoComplete>());
		}

		conf.getAutoCompletes().add(autoComplete);
	}

	private void handleLexerAutoCompleteGenerator(AutoCompleteConfiguration conf, Node autoCompleteNode) throws UtilsException {
		// The generator is kept as a class resolved from the required class attribute; the
		// element's children are collected into a string map of generator properties.
		conf.setAutoCompleteGenerator(MBeanUtils.forName(PositionalXMLReader.getAttrData(autoCompleteNode, "class", true), false));

		HashMap<String, String> props = new HashMap<String, String>();
		PositionalXMLReader.autoSetFromChildren(autoCompleteNode, props, null);
		conf.setAutoCompleteGeneratorProperties(props);
	}

	private void handleLexerType(Lexer lex, Node lexChildNode) throws UtilsException {
		// The element text names a class, which is set on the lexer's "type" property by
		// reflection.
		PropertyUtils.set(lex, "type", MBeanUtils.forName(lexChildNode.getTextContent(), true));
	}

	@SuppressWarnings("unchecked")
	private void handleLexerBlock(Lexer lex, Node lexChildNode) throws UtilsException {
		// Inline sub-lexers created for lexer-level class blocks get ids beginning with "ANON-".
		LexerBlock block = instantiateBlock(lex, lexChildNode, "ANON-");

		IProperty prop = PropertyCompiler.getInstance().compile("block");
		PropertySource source = new PropertySource(lex);

		// Both properties are tried independently: a writeable "block" is set, and a writeable
		// "blocks" collection is appended to. A lexer with neither drops the block without error.
		if (prop.isWriteable(lex)) {
			prop.set(source, block);
		}

		if ((prop = PropertyCompiler.getInstance().compile("blocks")).isWriteable(lex)) {
			((Collection<LexerBlock>) prop.get(source, true)).add(block);
		}
	}

	private void handleLexerStart(Lexer lex, Node lexChildNode) throws UtilsException {
		// The start matcher is built recursively from this element and set reflectively;
		// handleLexerEnd does the same for "end".
		PropertyUtils.set(lex, "start", handleLexerMatcher(lex, lexChildNode));
	}

	private void handleLexerEnd(Lexer lex, Node lexChildNode) throws UtilsException {
		PropertyUtils.set(lex, "end", handleLexerMatcher(lex, lexChildNode));
	}

	@SuppressWarnings("unchecked")
	private LexerMatcher handleLexerMatcher(Lexer parentLex, Node lexChildNode) throws UtilsException {
		LexerMatcher matcher = MBeanUtils.newInstance(PositionalXMLReader.getAttrData(lexChildNode, "type", true), LexerMatcher.class);

		Node matcherChild = PositionalXMLReader.nextElement(lexChildNode.getFirstChild(), false);
		IProperty prop;
		PropertySource source;

		while (matcherChild != null) {
			String nodeName = matcherChild.getNodeName();
			if (NODE_LEXER_MATCHER.equals(nodeName)) {
				source = new PropertySource(matcher);
				if ((prop = PropertyCompiler.getInstance().compile("matchers")).isWriteable(source)) {
					((Collection<LexerMatcher>) prop.get(source, true)).add(handleLexerMatcher(parentLex, matcherChild));
				} else {
					PropertyCompiler.getInstance().compile("matcher").set(source, this.handleLexerMatcher(parentLex, matcherChild), true);
				}
			}
			if (NODE_LEXER_BLOCK.equals(nodeName)) {
				source = new PropertySource(matcher);
				if ((prop = PropertyCompiler.getInstance().compile("blocks")).isWriteable(source)) {
					((Collection<LexerBlock>) prop.get(source, true)).add(this.instantiateBlock(parentLex, matcherChild, "ANON-MATCHER-"));
				} else {
					PropertyCompiler.getInstance().compile("block").set(source, this.instantiateBlock(parentLex, matcherChild, "ANON-MATCHER-"));
				}
			}
			if (NODE_MATCHER_AUTOCOMPLETES.equals(nodeName)) {
				handleLexerMatcherAutoCompletes(matcher, matcherChild);
			}

			if (NODE_DSL_DOC.equals(nodeName)) {
				handleExtraDocumentation(matcher, matcherChild);
			}

			matcherChild = PositionalXMLReader.nextElement(matcherChild, true);
		}

		// Elements already consumed by the loop are excluded through IGNORE_LEXER_MATCHER_CHILDREN
		// so they are not copied a second time as properties.
		PositionalXMLReader.autoSetFromChildren(lexChildNode, matcher, IGNORE_LEXER_MATCHER_CHILDREN);
		PositionalXMLReader.autoSafeSetFromAttributes(lexChildNode, matcher, null);
		return matcher;
	}

	/**
	 * Fills a DslDoc from the element's children and then its attributes, and attaches it to the
	 * lexer, matcher or grammar.
	 */
	private void handleExtraDocumentation(Documented object, Node docNode) throws XMLUtilsException {
		DslDoc doc = new DslDoc();

		PositionalXMLReader.autoSetFromChildren(docNode, doc, null);
		PositionalXMLReader.autoSetFromAttributes(docNode, doc, null);

		object.setDslDoc(doc);
	}

	@SuppressWarnings("unchecked")
	private LexerBlock instantiateBlock(Lexer lex, Node blockNode, String anonPrefix) throws UtilsException {

		String type = PositionalXMLReader.getAttrData(blockNode, "type", true);

		AbstractLexerBlock block = null;

		if ("id".equals(type)) {
			block = new LexerIdBlock();
		} else if ("ids".equals(type)) {
			block = new LexerIdsBlock();
		} else if ("type".equals(type)) {
			block = new LexerTypeBlock();
		} else if ("class".equals(type)) {
			block = new LexerClassBlock();
		} else if ("or".equals(type)) {
			block = new OrLexerBlock();
		} else if ("and".equals(type)) {
			block = new AndLexerBlock();
		} else {
			throw new DslException(new MessageInfo(new MessageCode.DynamicMessageCode("DSL_UNKNOWN_BLOCK_TYPE", "Unknown block type: " + type)));
		}

		PositionalXMLReader.autoSafeSetFromAttributes(blockNode, block, IGNORE_BLOCK_ATTRIBUES);

		// The sub-lexer class read from the block's attributes is instantiated with an id of
		// prefix, parent id, '-' and a random UUID; for a lexer "expr" at lexer level this gives
		// "ANON-expr-" followed by the UUID, unique per block.
		if ("class".equals(type)) {
			Lexer subLex = MBeanUtils.newInstance(((LexerClassBlock) block).getLexerClass());
			subLex.setId(anonPrefix + lex.getId() + '-' + UUID.randomUUID().toString());

			// Only a block with child elements also copies its attributes (except type) onto the
			// sub-lexer and parses those children like a lexer's children; an attribute-only block
			// leaves the sub-lexer at its defaults.
			if (PositionalXMLReader.nextElement(blockNode.getFirstChild(), false) != null) {
				PositionalXMLReader.autoSafeSetFromAttributes(blockNode, subLex, IGNORE_BLOCK_ATTRIBUES);
				// additional content in the "block"
				handleLexerChildrenNodes(blockNode, subLex);
			}

			((LexerClassBlock) block).setLexer(subLex);
		} else if ("or".equals(type) || "and".equals(type)) {
			// Every child element of an or/and block is parsed as a block whatever its name, using
			// the "ANON-ORBLOCK-" prefix at any depth. An empty composite gets an empty list.
			Node childNode = PositionalXMLReader.nextElement(blockNode.getFirstChild(), false);
			List<LexerBlock> blocks = new ArrayList<LexerBlock>();
			while (childNode != null) {
				blocks.add(this.instantiateBlock(lex, childNode, "ANON-ORBLOCK-"));
				childNode = PositionalXMLReader.nextElement(childNode, true);
			}
			if ("or".equals(type)) {
				((OrLexerBlock) block).setBlocks(blocks);
			}
			if ("and".equals(type)) {
				((AndLexerBlock) block).setBlocks(blocks);
			}
		}

		return block;
	}

	/**
	 * The name attribute is required and type is optional. With a type and non-empty text, the
	 * text is converted, so type java.lang.Integer with text "42" sets Integer 42. With only a
	 * type, a no-arg instance is set. Without a type, the raw text is set as a String.
	 */
	private void handleLexerProperty(Lexer lex, Node lexChildNode) throws UtilsException {
		String name = PositionalXMLReader.getAttrData(lexChildNode, "name", true);
		String type = PositionalXMLReader.getAttrData(lexChildNode, "type", false);

		String value = lexChildNode.getTextContent();

		if (!(StringUtils.isEmpty(type) || StringUtils.isEmpty(value))) {// we have type and value (probably a basic object)
			Object converted = ConvertUtils.getDefaultInstance().cast(MBeanUtils.forName(type, true), value);
			PropertyUtils.safeSet(lex, name, converted);
		} else if (!StringUtils.isEmpty(type)) {// we have only type (instantiate that class no-args)
			PropertyUtils.safeSet(lex, name, MBeanUtils.newInstance(type, Object.class));
		} else {// we just have a string sets it
			PropertyUtils.safeSet(lex, name, value);
		}
	}

	/**
	 * Field 3 of the licence text holds the restrictions; when it is non-empty and contains
	 * "DSL_BRE", only a grammar whose id equals the single id fixed in the code is accepted.
	 */
	private static void checkLicenceAndRestrictions(Grammar grammar) {
		checkLicence();

		String restrictions;

		if (LicenceHelper.LC1 != null && !LicenceHelper.LC1.isEmpty()) {
			if (!((restrictions = LicenceHelper.LC1.split("\\|")[3].trim()).isEmpty()) && restrictions.contains("DSL_BRE") && !"MRULES-BRE".equals(grammar.getId())) {
				throw new LicenceException(new MessageInfo(DslMessages.DSL_LIMITED_LICENCE));
			}
		}

	}

	/**
	 * Returns the bundled DTD for every entity, whatever its public or system id; the system id is
	 * set to the DTD's URL so that relative references resolve against it.
	 */
	private static final class DslEntityResolver implements EntityResolver {

		private static final URL DTD = ResourceLoader.getResource("mrules-dsl-grammar.dtd");

		@Override
		public final InputSource resolveEntity(String publicId, String systemId) throws IOException {
			InputSource is = new InputSource(DTD.openStream());
			is.setPublicId(publicId);
			is.setSystemId(DTD.toExternalForm());
			return is;
		}
	}

	/**
	 * Also called on each top-level read, so an expiry that passes after the class was loaded is
	 * still enforced.
	 */
	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
