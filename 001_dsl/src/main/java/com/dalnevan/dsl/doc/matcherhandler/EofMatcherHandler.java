/*
 * Writes the syntax for the end-of-input matcher: each call adds one fixed "EOF" element to the
 * scheme. Bean creation and handle come unchanged from DefaultLexerMatcherHandler, so only the
 * scheme step differs. Loading the class runs the licence check, after the superclass's own check.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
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
 * Implementation of {@link LexerMatcherHandler} for {@link EofMatcher}
 */
public class EofMatcherHandler extends DefaultLexerMatcherHandler
{
    /**
     * Reached only through the superclass's final updateScheme, so ignored matchers never get
     * here.
     */
    @Override
    protected void internalUpdateScheme(LexerMatcherHandlerBean lexerMatcherHandlerBean, SyntaxicScheme syntaxicScheme)
    {
        // Ignores the bean and its mode, writing the same element on every call.
        syntaxicScheme.addElement("EOF", true);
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
        // Runs once at class initialization, after DefaultLexerMatcherHandler's static block.
        try
        {
            // Decrypt license 2 with public key to check its integrity
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // The RSA public key comes from its Base64 X.509 encoding and is used to decrypt.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                                                                               .toCharArray()))));

            // Rejects the licence unless decrypting LC2 gives the SHA-256 digest of LC1's UTF-8
            // bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

            // Get informations from license 1
            String[] licence = LicenceHelper.LC1.split("\\|");

            // Check if we have an end date
            if (!licence[4].trim().isEmpty())
            {
                // Epoch milliseconds read from the fifth field; parse or index errors are handled
                // by the generic catch.
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
                    
            // Check licence version
            if (!__LICENCE_VERSION.equals(licence[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));

            // Check module name 
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));

            // Depends on the end date parsed above; zero means no expiry.
            checkLicence();

            // Reached only after every check has passed.
            LicenceHelper.printLicence(licence);
        }
        catch (LicenceException e)
        {
            // Keeps the specific licence message unchanged.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is reported as an invalid licence, keeping the cause.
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
