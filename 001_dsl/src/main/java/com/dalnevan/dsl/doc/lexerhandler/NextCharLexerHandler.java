/*
 * Builds documentation data for a lexer that has a char detector. handle lets the parent class
 * fill the bean, then renders the detector into it, and updateContentScheme later adds that
 * renderable to the scheme. The licence check runs when the class loads, and a failure there stops
 * the class from being used.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.Renderable;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.NextCharLexer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Producer of a {@link NextCharLexerHandlerBean}
 */
public class NextCharLexerHandler extends StartEndLexerHandler {
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;
	
	static {
		// Verifies the signed licence, then checks its version, module and expiry date.
		__LICENCE_ENDS = 0L;
		// Runs once, at class load; a LicenceException escaping here surfaces as
		// ExceptionInInitializerError, and the class cannot be used afterwards.
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			// LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of
			// LC1's UTF-8 bytes, so any change to LC1 fails this test.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 holds pipe-separated fields; with fewer than five, the indexing below throws,
			// and the generic catch reports that as an invalid licence.
			String[] licenceParts = LicenceHelper.LC1.split("\\|");
			// A blank expiry field leaves the end at 0, which checkLicence treats as no limit; a
			// non-numeric value makes parseLong throw, which is reported as invalid.
			if (!licenceParts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licenceParts[4]);
			}
			if (!__LICENCE_VERSION.equals(licenceParts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceParts[1]));
			}
			if (!licenceParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licenceParts);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

	@Override
	public NextCharLexerHandlerBean handle(final RenderingDataBuilder renderingDataBuilder, final Grammar grammar, final Lexer lexer, final LexerParser parser, final boolean anonymous) throws DslException {
		NextCharLexerHandlerBean handlerBean = (NextCharLexerHandlerBean) super.handle(renderingDataBuilder, grammar, lexer, parser, anonymous);
		// The lexer must be a NextCharLexer, or the cast throws; its detector is rendered with the
		// same grammar as the rest of the bean.
		handlerBean.charDetectorRenderer = renderingDataBuilder.buildRenderable(grammar, ((NextCharLexer) lexer).getDetector());
		return handlerBean;
	}
	
	@Override
	public void updateContentScheme(StartEndLexerHandlerBean handlerBean, SyntaxicScheme scheme) throws DslException {
		scheme.addRenderableElement(((NextCharLexerHandlerBean) handlerBean).charDetectorRenderer, true);
	}

	public static class NextCharLexerHandlerBean extends StartEndLexerHandlerBean {
		/** Renderable built for the lexer's char detector. */
		private Renderable charDetectorRenderer;
		
		public Renderable getFactoryRenderer() {
			return charDetectorRenderer;
		}
		public void setFactoryRenderer(Renderable factoryRenderer) {
			this.charDetectorRenderer = factoryRenderer;
		}
	}
	
	@Override
	public NextCharLexerHandlerBean getBeanInstance() {
		return new NextCharLexerHandlerBean();
	}

	private static void checkLicence() {
		// The end is compared with epoch milliseconds and only a strictly later time fails: with
		// an end of 1000, time 1000 passes and 1001 throws.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
