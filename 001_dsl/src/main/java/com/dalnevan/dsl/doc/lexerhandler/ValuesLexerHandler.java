/*
 * Produces documentation data for a ValuesLexer. It follows the same flow as the single-value
 * handler and reuses ValueLexerHandler's bean type instead of declaring its own. The superclass
 * fills the start/end part. The lexer's LexerBlock is documented by the block handler registered
 * for its runtime class, and updateContentScheme passes that stored sub-bean back to the same
 * handler to extend the SyntaxicScheme. Class loading runs a licence check that aborts
 * initialization on failure.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ValuesLexer;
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
 * Implementation of {@link LexerHandler} for {@link ValuesLexer}
 */
public class ValuesLexerHandler extends StartEndLexerHandler
{
    @Override
    public ValueLexerHandler.ValueLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean anonymous) throws DslException
    {
        // The cast succeeds because getBeanInstance here returns a ValueLexerHandlerBean.
        ValueLexerHandler.ValueLexerHandlerBean result = (ValueLexerHandler.ValueLexerHandlerBean)super.handle(renderingDataBuilder, grammar, lexer, lexerParser, anonymous);

        // Any lexer other than a ValuesLexer fails with a ClassCastException.
        LexerBlock lexerBlock = ((ValuesLexer)lexer).getBlock();
        // The inner block's bean is built and stored in one step; updateContentScheme depends on
        // it being set.
        result.setLexerBlock(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lexerBlock.getClass()).handle(renderingDataBuilder, grammar, lexerBlock, lexerParser));

        return result;
    }

    @Override
    public void updateContentScheme(StartEndLexerHandlerBean startEndLexerHandlerBean, SyntaxicScheme syntaxicScheme) throws DslException
    {
        // Expects a bean filled by handle; if its lexer block is null, the next line throws.
        ValueLexerHandler.ValueLexerHandlerBean valueLexerHandlerBean = (ValueLexerHandler.ValueLexerHandlerBean)startEndLexerHandlerBean;
        // The lookup uses the block class stored in the sub-bean, so the handler that writes the
        // scheme is the one that built that sub-bean.
        DslDocGen.BLOCK_HANDLERS.getHandlerInstance(valueLexerHandlerBean.getLexerBlock().getLexerBlock().getClass())
                                .updateScheme(valueLexerHandlerBean.getLexerBlock(), syntaxicScheme);
    }

    /** {@inheritDoc} */
    @Override
    public ValueLexerHandler.ValueLexerHandlerBean getBeanInstance()
    {
        // A fresh instance of the single-value bean, so both lexer handlers share one bean shape.
        return new ValueLexerHandler.ValueLexerHandlerBean();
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
        // Executed once at class initialization; a thrown exception prevents the class from being
        // used.
        try
        {
            // Decrypt license 2 with public key to check its integrity
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Builds the RSA public key from its Base64 X.509 form for decryption.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                                                               .toCharArray()))));

            // The licence is accepted only when the decrypted LC2 bytes equal the SHA-256 digest
            // of LC1 in UTF-8.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Get informations from license 1
            String[] licence = LicenceHelper.LC1.split("\\|");

            // Check if we have an end date
            if (!licence[4].trim().isEmpty())
            {
                // Epoch milliseconds taken from the fifth field; invalid numbers or missing fields
                // are reported through the generic catch below.
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
                    
            // Check licence version
            if (!__LICENCE_VERSION.equals(licence[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));

            // Check module name 
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Must follow the parse above, since it compares the stored end date with the current
            // time.
            checkLicence();

            LicenceHelper.printLicence(licence);
        }
        catch (LicenceException e)
        {
            // Keeps the specific licence message instead of wrapping it.
            throw e;
        }
        catch (Exception e)
        {
            // All other failures, such as cipher, key or parse errors, become an invalid-licence
            // error with the cause kept.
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
