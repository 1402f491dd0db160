/*
 * Produces documentation data for a ValueLexer in two steps. StartEndLexerHandler's handle builds
 * the shared part of the bean. The lexer's inner InjectableLexerBlock is then passed to whichever
 * handler DslDocGen.BLOCK_HANDLERS registers for its runtime class, and the resulting sub-bean is
 * stored. updateContentScheme later reads that stored sub-bean to let the same block handler write
 * into a SyntaxicScheme, so it needs a bean already filled by handle. A static initializer checks
 * the licence data in LicenceHelper when the class loads, and any failure aborts class
 * initialization.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ValueLexer;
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
 * Implementation of {@link LexerHandler} for {@link ValueLexer}
 */
public class ValueLexerHandler extends StartEndLexerHandler
{
    /** Bean */
    public static class ValueLexerHandlerBean extends StartEndLexerHandler.StartEndLexerHandlerBean
    {
        /** Inner block handler */
        private LexerBlockHandlerBean lexerBlock;

        /**
         * Return lexerBlock.
         *
         * @return lexerBlock
         */
        public LexerBlockHandlerBean getLexerBlock()
        {
            return lexerBlock;
        }

        /**
         * Define lexerBlock.
         *
         * @param lexerBlock the lexerBlock to set
         */
        public void setLexerBlock(LexerBlockHandlerBean lexerBlock)
        {
            this.lexerBlock = lexerBlock;
        }
    }

    @Override
    public ValueLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean anonymous) throws DslException
    {
        // The cast holds only if the superclass returns a ValueLexerHandlerBean; getBeanInstance
        // below supplies exactly that type.
        ValueLexerHandlerBean result = (ValueLexerHandlerBean)super.handle(renderingDataBuilder, grammar, lexer, lexerParser, anonymous);

        // Passing any lexer other than a ValueLexer fails here with a ClassCastException.
        InjectableLexerBlock lexerBlock = ((ValueLexer)lexer).getBlock();
        // The handler is looked up by the block's runtime class, not its declared type, and gets
        // the same builder, grammar and parser as this call.
        LexerBlockHandlerBean subBlockHandler = DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lexerBlock.getClass()).handle(renderingDataBuilder, grammar, lexerBlock, lexerParser);
        // This stored sub-bean is the only link updateContentScheme has to the inner block, so
        // skipping this step leaves it null.
        result.setLexerBlock(subBlockHandler);

        return result;
    }

    @Override
    public void updateContentScheme(StartEndLexerHandlerBean startEndLexerHandlerBean, SyntaxicScheme syntaxicScheme) throws DslException
    {
        // The bean must come from handle; a null lexerBlock field here ends in a
        // NullPointerException on the next line.
        ValueLexerHandlerBean valueLexerHandlerBean = (ValueLexerHandlerBean)startEndLexerHandlerBean;
        // The handler is chosen from the class of the block kept inside the sub-bean, which picks
        // the same handler that built that sub-bean in handle.
        DslDocGen.BLOCK_HANDLERS.getHandlerInstance(valueLexerHandlerBean.getLexerBlock().getLexerBlock().getClass())
                                .updateScheme(valueLexerHandlerBean.getLexerBlock(), syntaxicScheme);
    }

    /** {@inheritDoc} */
    @Override
    public ValueLexerHandlerBean getBeanInstance()
    {
        // Returns a new bean on each call, so handle results never share state.
        return new ValueLexerHandlerBean();
    }

    // ******************** STATIC

    /** Module name */
    private static final String __MODULE_NAME = "DSL";
    /** Licence version */
    private static final String __LICENCE_VERSION = "2";
    /** Limited licence date */
    private static long __LICENCE_ENDS;

    // Static block initializer !
    static
    {
        // Runs once, when the class is first initialized; an exception thrown here fails that
        // initialization.
        try
        {
            // Decrypt license 2 with public key to check its integrity
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // The key is read from its Base64 X.509 encoding and used only to decrypt.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                                                               .toCharArray()))));

            // LC2 must decrypt to exactly the SHA-256 digest of LC1's UTF-8 bytes; any difference
            // in length or content rejects the licence.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Get informations from license 1
            String[] licence = LicenceHelper.LC1.split("\\|");

            // Check if we have an end date
            if (!licence[4].trim().isEmpty())
            {
                // The fifth '|' field is read as epoch milliseconds; text that is not a number
                // throws NumberFormatException, which the generic catch reports as an invalid
                // licence. With fewer than five fields, the index access above throws and is
                // handled the same way.
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
                    
            // Check licence version
            if (!__LICENCE_VERSION.equals(licence[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));

            // Check module name 
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Runs after the end date is parsed, because checkLicence reads it; a value of zero
            // (no end date) never expires.
            checkLicence();

            LicenceHelper.printLicence(licence);
        }
        catch (LicenceException e)
        {
            // Rethrown unchanged so that its specific message is not wrapped as a generic
            // invalid-licence error.
            throw e;
        }
        catch (Exception e)
        {
            // Crypto, parsing and index failures all end up here and are reported as an invalid
            // licence, keeping the cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Check the limited licence expiration
     *
     */
    private static void checkLicence()
    {
        // Check expiration date
        if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS))
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
