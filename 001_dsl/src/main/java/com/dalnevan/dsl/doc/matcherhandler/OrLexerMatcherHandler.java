/*
 * Builds documentation for an alternation of lexer matchers. handle turns each sub-matcher into
 * its own bean through the handler registered for that matcher's class, in embedded mode, and
 * stores the list on the bean. internalUpdateScheme later walks that list in the same order and
 * lets each sub-handler write into the scheme. When there is more than one alternative, it wraps
 * them in a parallel section. A licence check runs at class load and blocks use of the class if it
 * fails.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Producer of a {@link OrLexerMatcherHandlerBean}.
 */
public class OrLexerMatcherHandler extends DefaultLexerMatcherHandler {
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS;
	
	static {
		// Verifies the signed licence, then checks its version, module and expiry date.
		__LICENCE_ENDS = 0L;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// A value such as "x|2|DSL|y|" splits into only four fields, because split drops
			// trailing empty strings, so the expiry lookup throws.
			String[] licenceParts = LicenceHelper.LC1.split("\\|");
			if (!licenceParts[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(licenceParts[4]);
			}
			if (!__LICENCE_VERSION.equals(licenceParts[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceParts[1]));
			}
			// Both semicolons are optional and .* surrounds them, so any field containing DSL
			// matches, for example "CORE;DSL;WEB".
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
	public OrLexerMatcherHandlerBean handle(final RenderingDataBuilder renderingDataBuilder, final Grammar grammar, final LexerMatcher matcher, final LexerParser parser, final Mode mode) throws DslException {
		OrLexerMatcherHandlerBean handlerBean = (OrLexerMatcherHandlerBean) super.handle(renderingDataBuilder, grammar, matcher, parser, mode);
		OrLexerMatcher orMatcher = (OrLexerMatcher) matcher;
		
		// Starts empty so that a matcher with no sub-matchers yields an empty list rather than
		// null, which internalUpdateScheme relies on for its size tests.
		List<LexerMatcherHandlerBean> subMatchers = new ArrayList<LexerMatcherHandlerBean>();
		if (orMatcher.getMatchers() != null) {
			for (LexerMatcher subMatcher : orMatcher.getMatchers()) {
				// The handler is chosen by the sub-matcher's runtime class, so each nested matcher
				// is documented by whatever handler is registered for its own type.
				LexerMatcherHandler lmh = DslDocGen.MATCHER_HANDLERS.getHandlerInstance(subMatcher.getClass());
				// Beans are appended in the matcher's own order, which is the order the
				// alternatives later reach the scheme.
				subMatchers.add(lmh.handle(renderingDataBuilder, grammar, subMatcher, parser, Mode.EMBED));
			}
		}
		
		handlerBean.setSubMatchers(subMatchers);
		return handlerBean;
	}
	
	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean bean, SyntaxicScheme scheme) throws DslException {
		OrLexerMatcherHandlerBean orMatcherHandlerBean = (OrLexerMatcherHandlerBean) bean;
		List<LexerMatcherHandlerBean> subMatchers = orMatcherHandlerBean.getSubMatchers();
		// Only two or more alternatives get a parallel section; a single alternative is written
		// inline, and an empty list writes nothing.
		if (subMatchers.size() > 1) {
			scheme.openParallelMode(true, false);
		}
		
		for (LexerMatcherHandlerBean subMatcherBean : subMatchers) {
			// Looks the handler up again by the class of the sub-bean's matcher rather than
			// keeping the one used in handle.
			LexerMatcherHandler lmh = DslDocGen.MATCHER_HANDLERS.getHandlerInstance(subMatcherBean.getMatcher().getClass());
			lmh.updateScheme(subMatcherBean, scheme);
		}
		
		// Uses the same size test as the opening call, so each opened parallel section is closed
		// exactly once; changing one test without the other unbalances the scheme.
		if (subMatchers.size() > 1) {
			scheme.closeMode();
		}
	}

	public static class OrLexerMatcherHandlerBean extends LexerMatcherHandlerBean {
		/**
		 * Null until setSubMatchers is called; handle always sets a non-null list, and
		 * internalUpdateScheme fails on a bean that skipped that step.
		 */
		List<LexerMatcherHandlerBean> subMatchers;
		
		public List<LexerMatcherHandlerBean> getSubMatchers() {
			return subMatchers;
		}
		
		public void setSubMatchers(List<LexerMatcherHandlerBean> subMatchers) {
			this.subMatchers = subMatchers;
		}
	}
	
	@Override
	public OrLexerMatcherHandlerBean getBeanInstance() {
		return new OrLexerMatcherHandlerBean();
	}

	private static void checkLicence() {
		// An end of 0 means the licence never expires; otherwise any time after the stored
		// millisecond value throws.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
