/*
 * Renders a block that refers to a lexer by its id as a single lexer reference element in the
 * syntactic scheme. Only multiple unicity wraps the reference in a parallel mode, while a single
 * occurrence relies on the mandatory flag passed with the reference. Bean creation and handle come
 * from the parent, and the static initializer runs the same licence check as the sibling handlers.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerIdBlock;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.LexerUnicity;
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
 * Handler for grammar rendering, managing the case of a lexer with id lexer block
 */
public class LexerIdBlockHandler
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
			// The decrypted signature must equal the SHA-256 digest of the UTF-8 licence text.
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
    protected void internalUpdateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme)
        throws DslException
    {
        // Unlike the class block handler, a missing mandatory flag alone never opens a mode here;
        // an optional single reference is marked by passing false as the mandatory argument below.
        // Example: optional and multiple opens an optional repeatable mode, adds an empty element,
        // then the reference.
        boolean schemeUpdated = bean.getLexerBlock().getUnicity() == LexerUnicity.multiple;
        if (schemeUpdated)
        { 
            scheme.openParallelMode(!bean.getLexerBlock().isMandatory(), bean.getLexerBlock().getUnicity() == LexerUnicity.multiple);
            if (bean.getLexerBlock().isMandatory() == false)
                scheme.addEmptyElement();
        }
        // The cast requires the block to be a LexerIdBlock, and the mandatory flag is passed on
        // even when the reference sits inside a mode.
        scheme.addLexerRefElement(((LexerIdBlock)bean.getLexerBlock()).getLexerId(), bean.getLexerBlock().isMandatory());
        // Closed only when opened above, so modes stay balanced.
        if (schemeUpdated)
            scheme.closeMode();
    }

	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
