/*
 * Documents an AbstractLexerMatcherWrapper by documenting the matcher it wraps. handle builds the
 * common bean through the inherited handling. It then looks up the handler for the wrapped
 * matcher's runtime class in DslDocGen.MATCHER_HANDLERS, runs it with the same mode and stores the
 * resulting bean. internalUpdateScheme passes that stored bean back to the handler found for its
 * matcher. A wrapper around another wrapper recurses through this class once per level, and the
 * usual licence check runs when the class loads.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.AbstractLexerMatcherWrapper;
import com.dalnevan.dsl.matcher.LexerMatcher;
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
 * handler for {@link AbstractLexerMatcherWrapper}
 */
public class LexerMatcherWrapperHandler extends DefaultLexerMatcherHandler {
	/**
	 * bean for {@link AbstractLexerMatcherWrapper}
	 *
	 */
	public static class LexerMatcherWrapperHandlerBean extends LexerMatcherHandlerBean {
		
		/**
		 * Null until handle runs; internalUpdateScheme needs it set.
		 */
		private LexerMatcherHandlerBean wrappedBean;

		/**
		 * get {@link LexerMatcherHandlerBean}
		 * 
		 * @return {@link LexerMatcherHandlerBean}
		 */
		public LexerMatcherHandlerBean getWrappedBean() {
			return wrappedBean;
		}

		/**
		 * set {@link LexerMatcherHandlerBean}
		 * 
		 * @param pWrappedBean {@link LexerMatcherHandlerBean}
		 */
		public void setWrappedBean(LexerMatcherHandlerBean pWrappedBean) {
			wrappedBean = pWrappedBean;
		}

	}
	
	@Override
	public LexerMatcherHandlerBean handle(
			RenderingDataBuilder pRenderingDataBuilder, Grammar pGrammar,
			LexerMatcher pMatcher, LexerParser pLexerParser, Mode pMode) throws DslException {
		// Relies on super.handle returning a LexerMatcherWrapperHandlerBean, the type that
		// getBeanInstance here creates.
		LexerMatcherWrapperHandlerBean bean = (LexerMatcherWrapperHandlerBean) super.handle(pRenderingDataBuilder, pGrammar, pMatcher, pLexerParser, pMode);
		LexerMatcher wrapped = ((AbstractLexerMatcherWrapper) pMatcher).getWrapped();
		// Unlike the block handler, this passes the mode through unchanged, so the wrapped matcher
		// is documented in the same START, EMBED or END mode as the wrapper.
		bean.setWrappedBean(DslDocGen.MATCHER_HANDLERS.getHandlerInstance(wrapped.getClass()).handle(pRenderingDataBuilder, pGrammar, wrapped, pLexerParser, pMode));
		return bean;
	}
	
	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) throws DslException {
		LexerMatcherWrapperHandlerBean bean = (LexerMatcherWrapperHandlerBean) pBean;
		// Only the wrapped bean reaches the scheme; the wrapper adds no element of its own here.
		DslDocGen.MATCHER_HANDLERS.getHandlerInstance(bean.getWrappedBean().getMatcher().getClass()).updateScheme(bean.getWrappedBean(), pScheme);
	}

	@Override
	public LexerMatcherWrapperHandlerBean getBeanInstance() {
		return new LexerMatcherWrapperHandlerBean();
	}
	
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;

	static {
		try { 
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
		    		new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
		    if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
		    		MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
		    // Splitting on '|' drops trailing empty fields. A licence with fewer than five fields,
		    // or with an empty last field after a final '|', therefore fails on index 4 and is
		    // reported as invalid by the catch below.
		    String[] licenceinfo = LicenceHelper.LC1.split("\\|");
		    if (!licenceinfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceinfo[4]);
		    if (!__LICENCE_VERSION.equals(licenceinfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceinfo[1]));
		    if (!licenceinfo[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
		    checkLicence();
		    LicenceHelper.printLicence(licenceinfo);
		} catch (LicenceException le) {
			// A LicenceException is rethrown as it is, so its specific version, module or expiry
			// message is not replaced by the generic invalid-licence one below.
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}		
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
