/*
 * Documents a LexerBlockMatcher by delegating to the handler registered for its inner block.
 * handle first builds the common bean through the inherited handling. It then looks up the block
 * handler in DslDocGen.BLOCK_HANDLERS by the block's runtime class and keeps the bean that handler
 * returns. internalUpdateScheme later finds a handler from that stored bean and lets it write the
 * block into the scheme, so handle must run on a bean before its scheme is updated. Class loading
 * runs the same licence check as the other handlers.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerBlockMatcher;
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
 * handler for {@link LexerBlockMatcher}
 */
public class LexerBlockMatcherHandler extends DefaultLexerMatcherHandler {
	/**
	 * bean for {@link LexerBlockMatcher}
	 *
	 */
	public static class LexerBlockMatcherHandlerBean extends LexerMatcherHandlerBean {
		
		/**
		 * Package-private and null until handle sets it; internalUpdateScheme dereferences it
		 * without a null check.
		 */
		LexerBlockHandlerBean blockBean;

		/**
		 * get {@link LexerBlockHandlerBean}
		 * 
		 * @return {@link LexerBlockHandlerBean}
		 */
		public LexerBlockHandlerBean getBlockBean() {
			return blockBean;
		}

		/**
		 * set {@link LexerBlockHandlerBean}
		 * 
		 * @param pBlockBean bean
		 */
		public void setBlockBean(LexerBlockHandlerBean pBlockBean) {
			blockBean = pBlockBean;
		}
		
	}
	
	@Override
	public LexerBlockMatcherHandlerBean handle(
			RenderingDataBuilder pRenderingDataBuilder, Grammar pGrammar,
			LexerMatcher pMatcher, LexerParser pLexerParser, Mode pMode) throws DslException {
		// The cast succeeds only if super.handle returns a LexerBlockMatcherHandlerBean;
		// getBeanInstance below is overridden to create that type.
		LexerBlockMatcherHandlerBean bean = (LexerBlockMatcherHandlerBean) super.handle(pRenderingDataBuilder, pGrammar, pMatcher, pLexerParser, pMode);
		LexerBlockMatcher blockMatcher = (LexerBlockMatcher) pMatcher;
		// The pMode argument is not passed on, because block handlers take only the builder,
		// grammar, block and parser.
		bean.setBlockBean(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(blockMatcher.getBlock().getClass()).handle(pRenderingDataBuilder, pGrammar, blockMatcher.getBlock(), pLexerParser));
		return bean;
	}
	
	@Override
	protected void internalUpdateScheme(LexerMatcherHandlerBean pBean, SyntaxicScheme pScheme) throws DslException {
		LexerBlockMatcherHandlerBean bean = (LexerBlockMatcherHandlerBean) pBean;
		// The handler is looked up again, this time by the class of the block that the stored
		// block bean reports, rather than through the matcher.
		DslDocGen.BLOCK_HANDLERS.getHandlerInstance(bean.getBlockBean().getLexerBlock().getClass()).updateScheme(bean.getBlockBean(), pScheme);
	}
	
	@Override
	public LexerBlockMatcherHandlerBean getBeanInstance() {
		// Creates the subclass so that the casts in handle and internalUpdateScheme can succeed.
		return new LexerBlockMatcherHandlerBean();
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
		    String[] licenceinfo = LicenceHelper.LC1.split("\\|");
		    // Field 4 is read before the version and module checks. A value that is not a number
		    // makes parseLong throw, and the catch below reports it as an invalid licence.
		    if (!licenceinfo[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licenceinfo[4]);
		    if (!__LICENCE_VERSION.equals(licenceinfo[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceinfo[1]));
		    if (!licenceinfo[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
		    checkLicence();
		    LicenceHelper.printLicence(licenceinfo);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}		
	}

	private static void checkLicence() {
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
