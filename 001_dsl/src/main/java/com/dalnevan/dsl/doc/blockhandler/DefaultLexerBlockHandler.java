/*
 * Gives lexer block handlers their shared base behaviour. handle asks getBeanInstance for a bean,
 * fills it with rendering data built from the grammar, block and parser, stores the block, and
 * returns it, so a subclass overrides getBeanInstance to get its own bean type. updateScheme is
 * final and only forwards to internalUpdateScheme, which fails unless a subclass overrides it. A
 * licence check also runs when the class loads.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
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
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Default handler before block handlers
 */
public class DefaultLexerBlockHandler implements LexerBlockHandler
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public LexerBlockHandlerBean handle(final RenderingDataBuilder renderingDataBuilder, final Grammar grammar, final LexerBlock block, final LexerParser lexerParser) throws DslException
	{
		// Create bean
		final LexerBlockHandlerBean bean = getBeanInstance();

		// Initialize
		bean.setRenderingData(renderingDataBuilder.buildRenderingData(grammar, block, lexerParser));
		// The stored block is later used to find this bean's handler by class, and it also names
		// the block in errors.
		bean.setLexerBlock(block);

		return bean;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LexerBlockHandlerBean getBeanInstance()
	{
		return new LexerBlockHandlerBean();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void updateScheme(final LexerBlockHandlerBean bean, final SyntaxicScheme scheme) throws DslException
	{
		// Because this method is final, every subclass goes through this entry point and
		// customizes only internalUpdateScheme.
		internalUpdateScheme(bean, scheme);
	}

	/**
	 * Unsupported by default, override in subclasses
	 * 
	 * @param bean LexerBlockHandlerBean
	 * @param scheme SyntaxicScheme
	 * @throws DslException If any issue occurs
	 */
	protected void internalUpdateScheme(final LexerBlockHandlerBean bean, final SyntaxicScheme scheme) throws DslException
	{
		// The message carries the block's class name, which identifies which block type lacks
		// scheme support.
		throw new UnsupportedOperationException(bean.getLexerBlock().getClass().getName());
	}
	//*************************************************************************
	// Licence checks
	//*************************************************************************
	
	private final static String __MODULE_NAME = "DSL";
	private final static String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0;
	/**
	 * At class load, LC2 is decrypted with the embedded RSA public key and must match the SHA-256
	 * of LC1. LC1's '|'-separated version, module and end-time fields are then checked. Any
	 * failure stops class initialization, so the handler cannot be used.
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
			// A blank end-time field leaves 0, which checkLicence treats as no expiry.
			if (!LC1_pieces[4].trim().isEmpty())
			{
				__LICENCE_ENDS = Long.parseLong(LC1_pieces[4]);
			}
			if (!__LICENCE_VERSION.equals(LC1_pieces[1]))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, LC1_pieces[1]));
			}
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
			// Errors other than licence errors, such as a missing field or a bad number, are
			// wrapped as an invalid licence.
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
	private static void checkLicence()
	{
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS))
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
