/*
 * Documents a lexer whose content runs up to the next white space. For that content it writes one
 * fixed placeholder element into the scheme, overriding the content step of StartEndLexerHandler.
 * The start and end handling, and the building of the bean, are inherited unchanged. Like the
 * other handlers, the class checks the embedded licence when it loads and throws LicenceException
 * if the signature, version, module or expiry test fails.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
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
 * Next white space lexer handler implementation.
 */
public class NextSpaceLexerHandler extends StartEndLexerHandler {

    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Epoch-millisecond expiry from licence field 4; it stays 0 when that field is blank, meaning
     * no expiry.
     */
    private static long __LICENCE_ENDS = 0;

    static {    
        __LICENCE_ENDS = 0;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE,
                      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // The RSA-decrypted LC2 must match the SHA-256 digest of LC1, or loading stops with an
            // invalid-licence error.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] licence;
            // A non-numeric or missing field 4 makes this throw, and the catch below turns that
            // into an invalid-licence error.
            if (!(licence = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            // The check passes when licence field 2 contains the module name anywhere.
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(licence);
        } catch (LicenceException t) {
            throw t;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /** {@inheritDoc} */
    public void updateContentScheme(StartEndLexerHandlerBean slexerHandlerBean, SyntaxicScheme scheme) throws DslException {
        // The bean is not consulted, so every lexer of this kind renders the same placeholder
        // text.
        scheme.addElement("<<Any character except white spaces>>", true);
    }

    private static void checkLicence() {
        // Runs once at class load; it throws only when a non-zero expiry lies in the past.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
    
}
