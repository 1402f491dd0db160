/*
 * Renders a class lexer block by resolving its lexer and delegating to that lexer's own handler,
 * so the block's output is the lexer's output in place. handle lets the parent build the bean,
 * then stores the lexer handler's bean inside it. internalUpdateScheme later reads that stored
 * bean back and may wrap the lexer's elements in a parallel mode for optional or repeated
 * occurrence. getBeanInstance supplies the subclass bean that the downcasts rely on, and the same
 * licence check as the sibling handlers runs when the class loads.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.lexerhandler.LexerHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerUnicity;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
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
 * Handler for the rendering generation of a class lexer block.
 * <p>The block is rendered by rendering the corresponding lexer in place.
 */
public class LexerClassBlockHandler
    extends DefaultLexerBlockHandler
{
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	// End of the licence validity in milliseconds, 0 when the licence never ends
	private static long __LICENCE_ENDS;

	static {
		__LICENCE_ENDS = 0L;
		try
		{
			// The signature of the licence must match the digest of the licence content
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
			    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
			        .toCharArray()))));
			// The licence is rejected unless the decrypted signature equals the SHA-256 digest of
			// the licence text.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
			        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			String[] fields = LicenceHelper.LC1.split("\\|");
			if (!fields[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(fields[4]);
			if (!"2".equals(fields[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
			// Any module field containing DSL passes this match.
			if (!fields[2].matches(".*\\;?DSL\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, "DSL"));
			checkLicence();
			LicenceHelper.printLicence(fields);
		}
		catch (LicenceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
    }
	
	@Override
	public LexerClassBlockHandlerBean handle(RenderingDataBuilder builder, Grammar grammar, LexerBlock block, LexerParser lexerParser)
	    throws DslException
	{
        // The cast only succeeds when the parent returns a LexerClassBlockHandlerBean, as produced
        // by getBeanInstance; otherwise a ClassCastException is thrown.
        LexerClassBlockHandlerBean bean = (LexerClassBlockHandlerBean)super.handle(builder, grammar, block, lexerParser);
        
        // Only the first resolved lexer is rendered, and an empty resolution list raises
        // IndexOutOfBoundsException.
        Lexer lexer = block.getResolver(grammar).resolveLexers(grammar).get(0);
        // The handler is chosen by the lexer's concrete class, so each lexer type is rendered by
        // its own registered handler.
        bean.setLexerBean(DslDocGen.LEXER_HANDLERS.getHandlerInstance(lexer.getClass())
            .handle(builder, grammar, lexer, lexerParser, true));
        return bean;
	}
	
    @Override
    protected void internalUpdateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme)
        throws DslException
    {
        // If the class based lexer is mandatory and cardinality of the lexer is (1,1), it is useless
        // to create a mode
        boolean schemeUpdated = !(bean.getLexerBlock().isMandatory() && (bean.getLexerBlock().getUnicity() != LexerUnicity.multiple));
        if (schemeUpdated)
        { 
            scheme.openParallelMode(!bean.getLexerBlock().isMandatory(), bean.getLexerBlock().getUnicity() == LexerUnicity.multiple);
            if (bean.getLexerBlock().isMandatory() == false)
                scheme.addEmptyElement();
        }
        // The lexer handler writes its elements inside whatever mode was just opened and reads the
        // bean stored by handle, so the bean passed here must come from handle or lexerBean is
        // null.
        DslDocGen.LEXER_HANDLERS.getHandlerInstance(((LexerClassBlockHandlerBean)bean).getLexerBean().getLexer().getClass())
            .updateScheme(((LexerClassBlockHandlerBean)bean).getLexerBean(), scheme);
        // The mode is closed only when it was opened above, which keeps open and close calls
        // paired in the scheme.
        if (schemeUpdated)
            scheme.closeMode();
    }
	
	@Override
	public LexerClassBlockHandlerBean getBeanInstance()
	{
		// A fresh bean on every call keeps each block's rendering data separate.
		return new LexerClassBlockHandlerBean();
	}
	
    /**
     * Bean holding the rendering data of a class lexer block.
     */
	public static class LexerClassBlockHandlerBean
	    extends LexerBlockHandlerBean
	{
        // The lexer bean that may render the lexer instance
		private LexerHandlerBean lexerBean;

		
        /**
         * Access to the bean holding the rendering data of the lexer used in this block
         * @return the instance of the lexer data for the corresponding lexer block type
         */
		public LexerHandlerBean getLexerBean()
		{
			return lexerBean;
		}

	    /**
	     * Change the bean holding the rendering data
	     * @param lexerBean the bean holding the rendering data of the lexer used in this block
	     */
		public void setLexerBean(LexerHandlerBean lexerBean)
		{
			this.lexerBean = lexerBean;
		}
	}	

	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
