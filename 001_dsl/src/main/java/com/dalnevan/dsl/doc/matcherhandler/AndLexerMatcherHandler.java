/*
 * Builds documentation data for an AndLexerMatcher and writes its syntax.
 * DefaultLexerMatcherHandler fills the common bean fields first. Each sub-matcher is then
 * documented by the handler registered for its runtime class, always in EMBED mode, and the
 * resulting beans are kept in the matchers' order. internalUpdateScheme walks those beans in the
 * same order and wraps them in a sequential mode only when there is more than one. Loading the
 * class runs the licence check in the static initializer, after the superclass's own check.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.AndLexerMatcher;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Implementation of {@link LexerMatcherHandler} for {@link AndLexerMatcher}
 */
public class AndLexerMatcherHandler extends DefaultLexerMatcherHandler
{
    /** Bean */
    public static class AndLexerMatcherHandlerBean extends LexerMatcherHandlerBean
    {
        /** Recursives handlers */
        List<LexerMatcherHandlerBean> subMatchers;

        /**
         * Return subMatchers.
         *
         * @return subMatchers
         */
        public List<LexerMatcherHandlerBean> getSubMatchers()
        {
            // Not null after handle, which always sets a list, though the list may be empty.
            return subMatchers;
        }

        /**
         * Define subMatchers.
         *
         * @param subMatchers the subMatchers to set
         */
        public void setSubMatchers(List<LexerMatcherHandlerBean> subMatchers)
        {
            this.subMatchers = subMatchers;
        }
    }

    @Override
    public AndLexerMatcherHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar, LexerMatcher matcher, LexerParser lexerParser, Mode mode) throws DslException
    {
        // The cast holds because the superclass creates the bean through the overridden
        // getBeanInstance.
        AndLexerMatcherHandlerBean result = (AndLexerMatcherHandlerBean)super.handle(renderingDataBuilder, grammar, matcher, lexerParser, mode);

        // Generate handlers for each sub matchers
        final AndLexerMatcher andLexerMatcher = (AndLexerMatcher)matcher;
        // Created even when the matcher has no sub-matchers, so internalUpdateScheme can call
        // size() without a null check.
        final List<LexerMatcherHandlerBean> subMatcherHandlers = new ArrayList<>();

        // A null matcher list gives an empty sub-bean list, not an error.
        if (andLexerMatcher.getMatchers() != null)
        {
            for (LexerMatcher lexerMatcher : andLexerMatcher.getMatchers())
            {
                // Sub-matchers are always handled in EMBED mode, whatever mode the parent
                // received.
                LexerMatcherHandlerBean subMatcherHandlerBean = DslDocGen.MATCHER_HANDLERS.getHandlerInstance(lexerMatcher.getClass()).handle(renderingDataBuilder, grammar, lexerMatcher, lexerParser, Mode.EMBED);
                // Appending keeps the source order, which internalUpdateScheme reproduces in the
                // scheme.
                subMatcherHandlers.add(subMatcherHandlerBean);
            }
        }
        result.setSubMatchers(subMatcherHandlers);

        return result;
    }

    @Override
    protected void internalUpdateScheme(LexerMatcherHandlerBean lexerMatcherHandlerBean, SyntaxicScheme syntaxicScheme) throws DslException
    {
        // Reached only through the final updateScheme, after the parent's own ignore check.
        final AndLexerMatcherHandlerBean andLexerMatcherHandlerBean = (AndLexerMatcherHandlerBean)lexerMatcherHandlerBean;

        // With 0 sub-beans nothing is written. With 1, the child writes directly. With, for
        // example, 3, the scheme gets open, three child updates, close.
        final List<LexerMatcherHandlerBean> subMatcherHandlers = andLexerMatcherHandlerBean.getSubMatchers();

        // If matchers list skipped or only one, don't open sequential mode
        if (subMatcherHandlers.size() > 1)
            syntaxicScheme.openSequentialMode();

        // Open sub blocks plus open sub blocks sub blocks ...
        for (LexerMatcherHandlerBean lexerMatcherHandler : subMatcherHandlers)
            DslDocGen.MATCHER_HANDLERS.getHandlerInstance(lexerMatcherHandler.getMatcher().getClass()).updateScheme(lexerMatcherHandler, syntaxicScheme);

        // One matcher don't close sequential
        if (subMatcherHandlers.size() > 1)
            syntaxicScheme.closeMode();
    }

    @Override
    public AndLexerMatcherHandlerBean getBeanInstance()
    {
        // A new bean per call; the superclass's handle fills it.
        return new AndLexerMatcherHandlerBean();
    }

    // ******************** STATICS

    /** Module name */
    private static final String __MODULE_NAME = "DSL";
    /** Licence version */
    private static final String __LICENCE_VERSION = "2";
    /** Limited licence date */
    private static long __LICENCE_ENDS;

    // Static block initializer !
    static
    {
        // Runs once on class initialization, after DefaultLexerMatcherHandler's static block,
        // because Java initializes a superclass first.
        try
        {
            // Decrypt license 2 with public key to check its integrity
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // The RSA public key is decoded from its Base64 X.509 encoding for decryption.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                                                               .toCharArray()))));

            // Integrity rule: decrypting LC2 must yield the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Get informations from license 1
            String[] licence = LicenceHelper.LC1.split("\\|");

            // Check if we have an end date
            if (!licence[4].trim().isEmpty())
            {
                // The end date is epoch milliseconds; a bad number or too few fields ends in the
                // generic catch.
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
                    
            // Check licence version
            if (!__LICENCE_VERSION.equals(licence[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));

            // Check module name 
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Placed after the date parse because it reads the stored end date.
            checkLicence();

            LicenceHelper.printLicence(licence);
        }
        catch (LicenceException e)
        {
            // Passed through so that its specific message survives.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is reported as an invalid licence, with the cause attached.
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
