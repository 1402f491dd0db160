/*
 * Draws a block that groups lexers by ID into a syntax scheme as one parallel group with a branch
 * per ID, and verifies a signed licence once when the class loads. The static check must pass
 * before any handler can be used, because a failure stops class initialization.
 * internalUpdateScheme reads the block from the bean and closes every parallel mode it opens.
 */
package com.dalnevan.dsl.doc.blockhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerIdsBlock;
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class LexerIdsBlockHandler extends DefaultLexerBlockHandler {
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
            // Decrypts the licence signature with the public key and compares it to the SHA-256
            // digest of the UTF-8 licence text; a mismatch rejects the licence.
            byte[] sign = cipher.doFinal(LicenceHelper.LC2);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(sign, hash)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] fields = LicenceHelper.LC1.split("\\|");
            // A blank field at index 4 leaves the expiry at 0, which checkLicence reads as no end
            // date.
            if (!fields[4].trim().isEmpty()) {
            	__LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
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
    protected void internalUpdateScheme(LexerBlockHandlerBean bean, SyntaxicScheme scheme) throws DslException {
        // Optional blocks get a skippable group, and the second flag allows repetition for
        // multiple unicity; an optional block with IDs A and B yields an empty branch plus
        // branches for A and B.
        scheme.openParallelMode(!bean.getLexerBlock().isMandatory(), (bean.getLexerBlock().getUnicity() == LexerUnicity.multiple));
        if (!bean.getLexerBlock().isMandatory()) {
            scheme.addEmptyElement();
        }
        
        for (String id : ((LexerIdsBlock) bean.getLexerBlock()).getLexerIdsSet()) {
            scheme.addLexerRefElement(id, bean.getLexerBlock().isMandatory());
        }
        scheme.closeMode();        
    }
	
    private static void checkLicence() {
    	if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    	}
    }
}
