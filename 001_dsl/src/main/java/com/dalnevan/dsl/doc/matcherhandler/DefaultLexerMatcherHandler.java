/*
 * Base handler for lexer matchers. handle fills a bean with rendering data, the matcher and the
 * mode; the bean comes from the overridable getBeanInstance, so subclasses receive their own bean
 * type. updateScheme is final: it skips any matcher whose DslDoc is marked ignore and otherwise
 * calls internalUpdateScheme. That method throws here unless a subclass overrides it. The static
 * licence check runs before any subclass's own, because a superclass is initialized first.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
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
 * Default implementation of {@link LexerMatcherHandler} for {@link LexerMatcher}
 */
public class DefaultLexerMatcherHandler implements LexerMatcherHandler
{
    /** Module name */
    private static final String __MODULE_NAME = "DSL";
    /** Licence version */
    private static final String __LICENCE_VERSION = "2";
    /** Limited licence date */
    private static long __LICENCE_ENDS;

    // Static block initializer !
    static
    {
        // Class-initialization work; an exception here leaves this class and every subclass
        // unusable.
        try
        {
            // Decrypt license 2 with public key to check its integrity
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Decodes the RSA public key from Base64 X.509 form and sets the cipher to decrypt.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                                                               .toCharArray()))));

            // The decrypted LC2 must match the SHA-256 digest of LC1 in UTF-8 byte for byte, or
            // the licence is rejected.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Get informations from license 1
            String[] licence = LicenceHelper.LC1.split("\\|");

            // Check if we have an end date
            if (!licence[4].trim().isEmpty())
            {
                // Stored as epoch milliseconds; fields that are missing or not numbers fall to the
                // generic catch.
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
                    
            // Check licence version
            if (!__LICENCE_VERSION.equals(licence[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));

            // Check module name 
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Must come after the date is parsed; an end date of zero means no limit.
            checkLicence();

            LicenceHelper.printLicence(licence);
        }
        catch (LicenceException e)
        {
            // Rethrown as it is, to keep its specific message.
            throw e;
        }
        catch (Exception e)
        {
            // Wraps any other failure as an invalid licence, with the cause kept.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public LexerMatcherHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar, LexerMatcher matcher, LexerParser lexerParser, Mode mode) throws DslException
    {
        // Calls the virtual getBeanInstance, which is what lets subclasses safely cast
        // super.handle's result to their own bean class.
        LexerMatcherHandlerBean result = getBeanInstance();
        // Rendering data is built from the same grammar, matcher, parser and mode that are stored
        // on the bean.
        result.setRenderingData(renderingDataBuilder.buildRenderingData(grammar, matcher, lexerParser, mode));
        result.setMatcher(matcher);
        result.setMode(mode);

        return result;
    }

    @Override
    public LexerMatcherHandlerBean getBeanInstance()
    {
        return new LexerMatcherHandlerBean();
    }

    /**
     * Being final, this ignore rule applies to every subclass; they change behaviour only through
     * internalUpdateScheme.
     */
    @Override
    public final void updateScheme(LexerMatcherHandlerBean lexerMatcherHandlerBean, SyntaxicScheme syntaxicScheme) throws DslException
    {
        // If block set ignore don't match change scheme
        if ((lexerMatcherHandlerBean.getMatcher().getDslDoc() != null) && lexerMatcherHandlerBean.getMatcher().getDslDoc().isIgnore())
            return;

        // Reached when the matcher has no DslDoc, or has one not marked ignore.
        internalUpdateScheme(lexerMatcherHandlerBean, syntaxicScheme);
    }

    /**
     * Internal implementation of {@link #updateScheme(LexerMatcherHandlerBean, SyntaxicScheme)}
     * 
     * @param lexerMatcherHandlerBean Actual handler
     * @param syntaxicScheme Actual schem
     * @throws DslException On error
     */
    protected void internalUpdateScheme(LexerMatcherHandlerBean lexerMatcherHandlerBean, SyntaxicScheme syntaxicScheme) throws DslException
    {
        // A matcher class whose handler lacks an override passes handle but fails here, with the
        // matcher's class name as the message.
        throw new UnsupportedOperationException(lexerMatcherHandlerBean.getMatcher().getClass().getName());
    }

    // ******************** STATIC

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
