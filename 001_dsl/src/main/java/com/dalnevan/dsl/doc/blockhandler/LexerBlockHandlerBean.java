/*
 * Holds the data gathered while rendering one lexer block: the block itself and an untyped
 * rendering object, exposed through plain getters and setters so handler subclasses can add their
 * own fields. Loading the class first runs a static licence check. The check verifies an RSA
 * signature over the licence content and parses its pipe-separated fields. It stops class
 * initialization with a LicenceException when the signature, version, module list or end time is
 * rejected.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.block.LexerBlock;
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
 * Class used to register data for the rendering of a lexer block.
 */
public class LexerBlockHandlerBean
{
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	// End of the licence validity in milliseconds, 0 when the licence never ends
	private static long __LICENCE_ENDS;

	static {
		// Reset before the try so that a licence with a blank end field leaves zero, which
		// checkLicence treats as no time limit.
		__LICENCE_ENDS = 0L;
		try
		{
			// The signature of the licence must match the digest of the licence content
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
			    .generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
			        .toCharArray()))));
			// LC2 is decrypted with the embedded public key and compared byte for byte with the
			// SHA-256 digest of LC1 encoded as UTF-8; any difference rejects the licence before
			// its fields are read.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
			        MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			// split takes a regular expression, so the pipe is escaped; field 1 holds the version,
			// field 2 the module list and field 4 the end time, and fewer than five fields ends in
			// the generic catch as an invalid licence.
			String[] fields = LicenceHelper.LC1.split("\\|");
			// A non-blank end field must parse as a long, otherwise the NumberFormatException is
			// reported as an invalid licence.
			if (!fields[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(fields[4]);
			if (!"2".equals(fields[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
			// The semicolons in the pattern are optional, so any module field containing DSL
			// anywhere is accepted.
			if (!fields[2].matches(".*\\;?DSL\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, "DSL"));
			checkLicence();
			LicenceHelper.printLicence(fields);
		}
		catch (LicenceException e)
		{
			// Licence errors are rethrown as they are so that their specific message survives;
			// every other exception from crypto, parsing or indexing is wrapped as invalid.
			throw e;
		}
		catch (Exception e)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
    }
	
	// The instance of rendering data corresponding to the lexer block type
	private Object renderingData;
	
	// The instance of rendered lexer block
	private LexerBlock lexerBlock;
		
	/**
	 * Access to the rendering data
	 * @return the data for the rendering of the lexer block
	 */
	public Object getRenderingData()
	{
		return renderingData;
	}

	/**
	 * Update the rendering data
	 * @param renderingData the data for the rendering of the lexer block
	 */
	public void setRenderingData(Object renderingData)
	{
		this.renderingData = renderingData;
	}	
	
	/**
	 * Access to the rendered lexer block
	 * @return the lexer block rendered by this bean instance
	 */
	public LexerBlock getLexerBlock()
	{
		return lexerBlock;
	}

	/**
	 * Change the rendered lexer block
	 * @param block the block to be rendered by this bean instance
	 */
	public void setLexerBlock(LexerBlock block)
	{
		this.lexerBlock = block;
	}	

	private static void checkLicence()
	{
		// Zero disables expiry; otherwise the current time in milliseconds must not be later than
		// the stored end.
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
