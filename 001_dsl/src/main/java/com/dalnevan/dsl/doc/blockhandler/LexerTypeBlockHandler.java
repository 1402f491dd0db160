/*
 * Renders a lexer type block as references to every lexer the block resolves to in the grammar.
 * handle resolves the list once and stores it in the bean, and internalUpdateScheme later turns
 * each lexer into a reference element by id. When there is more than one lexer, the references are
 * grouped as parallel alternatives. The bean subclass from getBeanInstance carries the list
 * between the two calls, and a static licence check runs when the class loads.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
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
import java.util.List;

import javax.crypto.Cipher;

/**
 * Handler for grammar rendering generation, treating the case of a lexer type block.
 * The lexers implied in the rendering are resolved when the block is handled.
 */
public class LexerTypeBlockHandler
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
	public LexerTypeBlockHandlerBean handle(RenderingDataBuilder builder, Grammar grammar, LexerBlock block, LexerParser lexerParser)
	    throws DslException
	{
        // The cast requires the parent to return the LexerTypeBlockHandlerBean built by
        // getBeanInstance.
        LexerTypeBlockHandlerBean bean = (LexerTypeBlockHandlerBean)super.handle(builder, grammar, block, lexerParser);
        
        // Resolution happens at handle time, so later scheme updates work from this stored list
        // without consulting the grammar again.
        bean.setLexers(block.getResolver(grammar).resolveLexers(grammar));
        return bean;
	}
	
	@Override
    protected void internalUpdateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme)
        throws DslException
    {
	    List<Lexer> lexers = ((LexerTypeBlockHandlerBean)bean).getLexers();
        // Example: three resolved lexers give one mode holding three references, a single lexer is
        // written alone, and an empty list adds nothing and opens no mode.
        boolean schemeUpdated = lexers.size() > 1;
        if (schemeUpdated)
        { 
            // No empty element is added here, unlike the id and class handlers; optionality is
            // carried by the mode's first argument and by each reference's mandatory flag.
            scheme.openParallelMode(!bean.getLexerBlock().isMandatory(), bean.getLexerBlock().getUnicity() == LexerUnicity.multiple);
        }
        // References are emitted in resolution order, each carrying the block's mandatory flag.
        for (Lexer l : lexers)
            scheme.addLexerRefElement(l.getId(), bean.getLexerBlock().isMandatory());
        
        // Closed only when a mode was opened, keeping the scheme's modes paired.
        if (schemeUpdated)
            scheme.closeMode();
    }
	
	@Override
    public LexerTypeBlockHandlerBean getBeanInstance()
    {
        // A fresh bean per call keeps each block's resolved lexers separate.
        return new LexerTypeBlockHandlerBean();
    }	

    /**
     * Bean holding the rendering data of a lexer type block, with the
     * pre-resolved list of lexers implied in the rendering.
     */
    public static class LexerTypeBlockHandlerBean
        extends LexerBlockHandlerBean
    {
        // The list of referenced lexers
        private List<Lexer> lexers;
        
        /**
         * The list of lexers implied in the lexer block
         * @return the list of lexers
         */
        public List<Lexer> getLexers()
        {
            return lexers;
        }

        /**
         * Change the list of lexers implies by the lexer block
         * @param lexers the list of lexers to register
         */
        public void setLexers(List<Lexer> lexers)
        {
            this.lexers = lexers;
        }        
    }

	private static void checkLicence()
	{
		if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}
}
