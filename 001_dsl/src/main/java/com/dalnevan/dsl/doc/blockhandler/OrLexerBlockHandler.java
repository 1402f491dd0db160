/*
 * Renders an or lexer block by handling each inner block with the handler registered for its class
 * and laying out the results as alternatives. handle builds one bean per inner block, in order,
 * and keeps them in the or block's bean. internalUpdateScheme replays those beans through the same
 * handler lookup, so nested blocks add their own elements, and it opens a parallel mode only when
 * there are several alternatives. Recursion through the handler registry lets an or block contain
 * any block type, including another or block, and the usual licence check runs in the static
 * initializer.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.OrLexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerUnicity;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Handler for grammar rendering generation, treating the case of an or lexer block
 */
public class OrLexerBlockHandler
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
			// The decrypted signature must equal the SHA-256 digest of the UTF-8 licence text,
			// otherwise class loading fails.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
			        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			String[] fields = LicenceHelper.LC1.split("\\|");
			if (!fields[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(fields[4]);
			// Only version 2 is accepted; any other value is reported with the value found.
			if (!"2".equals(fields[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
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
	public OrLexerBlockHandlerBean handle(RenderingDataBuilder builder, Grammar grammar, LexerBlock block, LexerParser lexerParser)
	    throws DslException
	{
        // The cast requires the parent to return the OrLexerBlockHandlerBean built by
        // getBeanInstance.
        OrLexerBlockHandlerBean bean = (OrLexerBlockHandlerBean)super.handle(builder, grammar, block, lexerParser);
        
        // A new list on every call so that beans from an earlier handling are never mixed in.
        bean.setBlockBeans(new ArrayList<LexerBlockHandlerBean>());
        // The cast requires an OrLexerBlock, and inner blocks are handled in declaration order,
        // which the list keeps for scheme generation.
        for (LexerBlock b : ((OrLexerBlock)block).getBlocks())
        { // Handle inner blocks
            // The handler is chosen by each inner block's runtime class, so a nested or block
            // recurses back into this handler.
            bean.getBlockBeans().add(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(b.getClass())
                .handle(builder, grammar, b, lexerParser));
        }
        return bean;
	}
	
    @Override
    protected void internalUpdateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme)
        throws DslException
    {
    	List<LexerBlockHandlerBean> innerBeans = ((OrLexerBlockHandlerBean)bean).getBlockBeans();
        // Example: two inner blocks open one mode and each adds its elements inside it, a single
        // inner block is written inline, and zero inner blocks add nothing.
        boolean schemeUpdated = innerBeans.size() > 1;
        if (schemeUpdated)
        { 
            // Inner handlers may open their own modes inside this one; the block handlers each
            // close what they open, so nesting stays balanced.
            scheme.openParallelMode(!bean.getLexerBlock().isMandatory(), bean.getLexerBlock().getUnicity() == LexerUnicity.multiple);
        }
        for (LexerBlockHandlerBean b : innerBeans)
        	DslDocGen.BLOCK_HANDLERS.getHandlerInstance(b.getLexerBlock().getClass()).updateScheme(b, scheme);
        
        if (schemeUpdated)
            scheme.closeMode();
    }
    
    @Override
	public OrLexerBlockHandlerBean getBeanInstance()
	{
		// A fresh bean per call keeps each or block's inner beans separate.
		return new OrLexerBlockHandlerBean();
	}

    /**
     * Bean holding the rendering data of an {@link OrLexerBlock}, with the
     * beans of its inner blocks.
     */
	public static class OrLexerBlockHandlerBean
	    extends LexerBlockHandlerBean
	{
		// The list of bean corresponding to the inner blocks
	    private List<LexerBlockHandlerBean> blockBeans;
	    
		/**
		 * Access to the inner blocks beans
		 * @return the list of beans
		 */
		public List<LexerBlockHandlerBean> getBlockBeans()
		{
			return blockBeans;
		}

		/**
		 * Update the beans to associate with the inner blocks of the encompassing block
		 * @param blockBeans the updated list
		 */
		public void setBlockBeans(List<LexerBlockHandlerBean> blockBeans)
		{
			this.blockBeans = blockBeans;
		}
	}

	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
