/*
 * Forwards every LexerBlockResolver call to a wrapped resolver, except getBlock, which can report
 * a block other than the wrapped resolver's own. Subclasses override single methods, such as
 * inject in AndLexerBlock, to change one step while identification, consumption and the
 * consumption counters stay with the wrapped resolver. Loading the class runs the licence check
 * that the block classes share, covering signature, version, module and expiry, and throws
 * LicenceException on failure.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public class LexerBlockResolverWrapper implements LexerBlockResolver {
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Block reported by getBlock; null means the wrapped resolver's block is used.
	 */
	private final LexerBlock block;
	/**
	 * Target of every forwarded call; none of the forwarding methods check it for null.
	 */
	private final LexerBlockResolver wrapped;

	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry in epoch milliseconds from the licence; 0 means none.
	 */
	private static long __LICENCE_ENDS = 0;

	static {
		// Any failure other than LicenceException is rethrown as an invalid-licence
		// LicenceException, so the class cannot initialise.
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
					Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE,
					keyFactory.generatePublic(publicKeySpec));

			// Déchiffrement pour le controle
			byte[] bdec = cipher.doFinal(LicenceHelper.LC2);
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			if (!Arrays.equals(
					bdec,
					sha256.digest(LicenceHelper.LC1.getBytes(Charset
							.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_INVALID));
			}

			// Parse info licence
			String[] info = LicenceHelper.LC1.split("\\|");
			if (!info[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(info[4]);
			}
			if (!__LICENCE_VERSION.equals(info[1])) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_VERSION, info[1]));
			}

			if (!info[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// Check licence expirée
			checkLicence();

			LicenceHelper.printLicence(info);
		} catch (LicenceException lEx) {
			throw lEx;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}

	}

	/**
	 * Constructeur
	 * @param wrapped resolver encapsulé
	 */
	public LexerBlockResolverWrapper(LexerBlockResolver wrapped) {
		// With no explicit block, getBlock falls back to the wrapped resolver's block.
		this(null, wrapped);
	}

	/**
	 *
	 * @param block block
	 * @param wrapped wrapped
	 */
	public LexerBlockResolverWrapper(LexerBlock block,
			LexerBlockResolver wrapped) {
		super();
		this.wrapped = wrapped;
		this.block = block;
	}

	/**
	 * 
	 * @return resolver encapsulé
	 */
	public LexerBlockResolver getWrapped() {
		return wrapped;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#resolveLexers(com.dalnevan.dsl.grammar
	 * .Grammar)
	 */
	@Override
	public List<Lexer> resolveLexers(Grammar grammar) throws DslException {
		// All parsing state lives in the wrapped resolver. The consumed and min/max flags read
		// later therefore reflect calls made through this wrapper.
		return wrapped.resolveLexers(grammar);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#identify(com.dalnevan.dsl.lexer.LexerParser
	 * )
	 */
	@Override
	public LexerParser identify(LexerParser parentParser) throws IOException,
			DslException {
		return wrapped.identify(parentParser);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#identify(com.dalnevan.dsl.lexer.LexerParser
	 * , boolean)
	 */
	@Override
	public LexerParser identify(LexerParser parentParser, boolean safeMode)
			throws IOException, DslException {
		return wrapped.identify(parentParser, safeMode);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#consume(com.dalnevan.dsl.lexer.LexerParser
	 * )
	 */
	@Override
	public void consume(LexerParser parser) throws DslException {
		// Consumption is counted by the wrapped resolver, so isHasBeenConsumed and the min/max
		// checks below see it.
		wrapped.consume(parser);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#identifyAndConsume(com.dalnevan.dsl
	 * .lexer.LexerParser)
	 */
	@Override
	public LexerParser identifyAndConsume(LexerParser parentParser)
			throws IOException, DslException {
		return wrapped.identifyAndConsume(parentParser);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#identifyAndConsume(com.dalnevan.dsl
	 * .lexer.LexerParser, boolean)
	 */
	@Override
	public LexerParser identifyAndConsume(LexerParser parentParser,
			boolean safeMode) throws IOException, DslException {
		return wrapped.identifyAndConsume(parentParser, safeMode);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnevan.dsl.block.LexerBlockResolver#isHasBeenConsumed()
	 */
	@Override
	public boolean isHasBeenConsumed() {
		return wrapped.isHasBeenConsumed();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#isMinConsommationReached()
	 */
	@Override
	public boolean isMinConsommationReached() {
		return wrapped.isMinConsommationReached();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#isMaxConsommationReached()
	 */
	@Override
	public boolean isMaxConsommationReached() {
		return wrapped.isMaxConsommationReached();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnevan.dsl.block.LexerBlockResolver#inject(java.lang.Object,
	 * com.dalnevan.dsl.lexer.LexerParser)
	 */
	@Override
	public void inject(Object object, LexerParser parser)
			throws UtilsException {
		// Plain delegation. AndLexerBlock overrides this to store the sub-result in its map
		// instead.
		wrapped.inject(object, parser);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalnevan.dsl.block.LexerBlockResolver#isExcluded(com.dalnevan.dsl.matcher
	 * .Matcher)
	 */
	@Override
	public boolean isExcluded(Matcher matcher) throws DslException {
		return wrapped.isExcluded(matcher);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnevan.dsl.block.LexerBlockResolver#getBlock()
	 */
	@Override
	public LexerBlock getBlock() {
		// The explicit block wins. In AndLexerBlock the InjectableLexerBlockWrapper is passed
		// here, so getBlock returns that wrapper and not the original sub-block.
		return block == null ? wrapped.getBlock() : block;
	}

	/**
	 * Throws LicenceException when a positive expiry is already past.
	 */
	private static void checkLicence() {
		// Check licence expirée
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
