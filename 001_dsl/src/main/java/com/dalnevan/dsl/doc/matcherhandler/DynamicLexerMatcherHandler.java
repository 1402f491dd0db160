/*
 * Adds a dynamic lexer matcher to a syntax scheme as a single element, and verifies the same
 * signed licence at class load. The static block must succeed before internalUpdateScheme can run,
 * since a failed check stops class initialization.
 */
package com.dalnevan.dsl.doc.matcherhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.matcher.DynamicLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class DynamicLexerMatcherHandler extends DefaultLexerMatcherHandler {
    /* ============ Licence management ========== */
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;
    static {
    	final String LC2 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
        try {
        	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(LC2.toCharArray())));
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] sign = cipher.doFinal(LicenceHelper.LC2);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(sign, hash)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] fields = LicenceHelper.LC1.split("\\|");
            if (!fields[4].trim().isEmpty()) {
            	// A value above zero becomes an expiry in milliseconds that checkLicence compares
            	// against System.currentTimeMillis.
            	__LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            // Requires the module list at index 2 to contain the module name; a version mismatch
            // at index 1 is reported first.
            if (!fields[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(fields);
        } catch (LicenceException e) {
        	throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    @Override
    protected void internalUpdateScheme(LexerMatcherHandlerBean bean, SyntaxicScheme scheme) {
        DynamicLexerMatcher matcher = ((DynamicLexerMatcher) bean.getMatcher());
        // With no regex the fixed pattern is drawn instead, so the scheme shows exactly one of the
        // two, passing the same true flag in both branches.
        if (StringUtils.isEmpty(matcher.getRegex())) {
            scheme.addElement(matcher.getFixedPattern(), true);
        } else {
            scheme.addElement(matcher.getRegex(), true);
        }
    }
	
    private static void checkLicence() {
    	// An expiry of 0 means no end date; this check runs only from the static block, so it
    	// compares against the clock at class load.
    	if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    	}
    }
}
