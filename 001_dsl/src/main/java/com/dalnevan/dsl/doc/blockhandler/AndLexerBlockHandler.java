/*
 * Builds documentation data for a sequence block, whose children must appear in order, and later
 * writes that data into a syntax scheme. handle lets the default handler create the bean with
 * rendering data and the block, then sends each child block to the handler registered for its
 * class and collects the child beans in order. internalUpdateScheme walks those beans and wraps
 * them in a sequential mode only when there is more than one. Loading the class also runs a
 * licence check, and any failure there stops the class from initializing.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.AndLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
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
 * DSL documentation utility methods for AndLexerBlock
 */
public class AndLexerBlockHandler extends DefaultLexerBlockHandler
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AndLexerBlockHandlerBean handle(final RenderingDataBuilder renderingDataBuilder, final Grammar grammar, final LexerBlock block, final LexerParser lexerParser) throws DslException
	{
		// Initialize bean
		// The super call must return this handler's bean type, which getBeanInstance
		// guarantees.
		final AndLexerBlockHandlerBean bean = (AndLexerBlockHandlerBean) super.handle(renderingDataBuilder, grammar, block, lexerParser);

		// Process child blocks
		bean.setBlockBeans(new ArrayList<LexerBlockHandlerBean>());
		// The block is cast without a check, so this handler must only be registered for
		// AndLexerBlock; children keep their original order, and an empty block yields an empty
		// list.
		for (final LexerBlock childBlock: ((AndLexerBlock) block).getBlocks())
		{
			// Looking up the handler by the child's runtime class lets nested blocks, including
			// further AND blocks, recurse through their own handlers.
			final LexerBlockHandlerBean childHandlerBean = DslDocGen.BLOCK_HANDLERS.getHandlerInstance(childBlock.getClass()).handle(renderingDataBuilder, grammar, childBlock, lexerParser);
			bean.getBlockBeans().add(childHandlerBean);
		}

		return bean;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void internalUpdateScheme(final LexerBlockHandlerBean bean, final SyntaxicScheme scheme) throws DslException
	{
		// The list is set only by handle; a bean built by getBeanInstance alone has a null list.
		final List<LexerBlockHandlerBean> blockBeans = ((AndLexerBlockHandlerBean) bean).getBlockBeans();
		
		// Add <and> only if multiple rules
		if (blockBeans.size() > 1)
		{
			// A single child is written without a wrapper, and zero children write nothing at all.
			scheme.openSequentialMode();
		}
		
		// Process sub rules
		for (final LexerBlockHandlerBean childBean: blockBeans)
		{
			// Uses the same class key as handle, so each bean reaches the handler type that built
			// it.
			DslDocGen.BLOCK_HANDLERS.getHandlerInstance(childBean.getLexerBlock().getClass()).updateScheme(childBean, scheme);
		}
		
		// Close <and> only if multiple rules
		if (blockBeans.size() > 1)
		{
			// Guarded by the same condition as openSequentialMode, so opens and closes always stay
			// balanced.
			scheme.closeMode();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AndLexerBlockHandlerBean getBeanInstance()
	{
		// The default handle calls this, so the cast at the start of handle receives this
		// subclass.
		return new AndLexerBlockHandlerBean();
	}
	
	public static class AndLexerBlockHandlerBean extends LexerBlockHandlerBean
	{
		/** Child rules beans */
		private List<LexerBlockHandlerBean> blockBeans;

		/**
		 * Get the blockBeans
		 * 
		 * @return blockBeans
		 */
		public List<LexerBlockHandlerBean> getBlockBeans()
		{
			return blockBeans;
		}

		/**
		 * Set the blockBeans
		 * 
		 * @param blockBeans blockBeans
		 */
		public void setBlockBeans(final List<LexerBlockHandlerBean> blockBeans)
		{
			this.blockBeans = blockBeans;
		}
	}
	
	//*************************************************************************
	// Licence checks
	//*************************************************************************
	
	private final static String __MODULE_NAME = "DSL";
	private final static String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;
	/**
	 * Runs once at class load. LC2 is decrypted with the embedded RSA public key and must equal
	 * the SHA-256 digest of LC1 as UTF-8, so any change to LC1 fails. LC1 is then split on '|':
	 * field 1 holds the version, field 2 the module list and field 4 an optional end time in
	 * milliseconds.
	 */
	static
	{
		try
		{
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes((Charset.forName("UTF-8"))))))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			final String[] LC1_pieces = LicenceHelper.LC1.split("\\|");
			if (!LC1_pieces[4].trim().isEmpty())
			{
				__LICENCE_ENDS = Long.parseLong(LC1_pieces[4]);
			}
			if (!__LICENCE_VERSION.equals(LC1_pieces[1]))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, LC1_pieces[1]));
			}
			// Passes when field 2 contains the text DSL, with optional semicolons around it.
			if (!LC1_pieces[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(LC1_pieces);
		}
		catch (LicenceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, such as a missing field or a non-numeric end time, is reported as
			// an invalid licence and keeps the cause.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence()
	{
		// An end of 0, left when field 4 is blank, means no expiry; for example, an end of 5000
		// fails once the clock passes 5000 ms after the epoch.
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS))
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
