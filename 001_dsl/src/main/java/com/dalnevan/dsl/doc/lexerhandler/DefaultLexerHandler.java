/*
 * Builds the common bean that documents one lexer, and controls whether a lexer is written to the
 * syntax scheme; a static initializer stops the class from loading unless an embedded licence
 * passes its checks. The initializer decrypts LicenceHelper.LC2 with a fixed RSA public key and
 * compares the result with the SHA-256 digest of LicenceHelper.LC1, then splits LC1 on '|' to read
 * the expiry, version and module fields. handle gets its bean from getBeanInstance, so a subclass
 * that overrides that factory receives its own bean type with the common fields filled.
 * updateScheme skips ignored lexers and passes the rest to internalUpdateScheme, which subclasses
 * are expected to override.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.grammar.Grammar;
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

import javax.crypto.Cipher;

/**
 * Default lexer handler implementation.
 */
public class DefaultLexerHandler implements LexerHandler {

    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry instant in epoch milliseconds, read from licence field 4. A value of 0 means the
     * licence has no expiry, and checkLicence then never fails.
     */
    private static long __LICENCE_ENDS = 0;

    static {    
        __LICENCE_ENDS = 0;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE,
                      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // The decrypted signature must equal the digest of the UTF-8 licence text byte for
            // byte. Any mismatch rejects the licence before any of its fields is read.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] licence;
            // A blank field 4 leaves the expiry at 0. A non-numeric value makes parseLong throw,
            // and so does a licence with fewer than five fields, by an index error; the generic
            // catch below reports either one as an invalid licence.
            if (!(licence = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            // The pattern matches when field 2 contains the module name anywhere in its text, for
            // example in a semicolon-separated list.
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
    public LexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, 
				Grammar grammar, Lexer lexer, LexerParser parser, boolean anonymous) throws DslException {        
        // The bean comes from the overridable factory, so a subclass that calls super.handle can
        // cast the result to its own bean type.
        LexerHandlerBean lexerHandlerBean = getBeanInstance();
        
        lexerHandlerBean.setRenderingData(renderingDataBuilder.buildRenderingData(grammar, lexer, parser, anonymous));
        lexerHandlerBean.setLexer(lexer);
        lexerHandlerBean.setType(lexer.resolveType(grammar));
        lexerHandlerBean.setAnonymous(anonymous);
        
        return lexerHandlerBean;
    }
    
    /** {@inheritDoc} */
    public LexerHandlerBean getBeanInstance() {
	    return new LexerHandlerBean();
	}

	/** {@inheritDoc} */
    public final void updateScheme(LexerHandlerBean lexerHandlerBean, SyntaxicScheme scheme) throws DslException {
        // A lexer whose documentation metadata is marked ignore adds nothing to the scheme. A
        // lexer with no metadata at all is always rendered.
        if (lexerHandlerBean.getLexer().getDslDoc() != null && lexerHandlerBean.getLexer().getDslDoc().isIgnore()) {
            return;
        }
        internalUpdateScheme(lexerHandlerBean, scheme);
    }
    
    /**
     * Updates the scheme according to the lexer handler bean.
     * 
     * @param lexerHandlerBean       the lexer handler bean
     * @param scheme                 the document to update
     * @throws DslException          on scheme updating error
     */
    protected void internalUpdateScheme(LexerHandlerBean lexerHandlerBean, SyntaxicScheme scheme) throws DslException {
        // The base handler renders nothing itself. A lexer with no overriding handler fails here,
        // with the lexer's class name as the message.
        throw new UnsupportedOperationException(lexerHandlerBean.getLexer().getClass().getName());
    }

    private static void checkLicence() {
        // This is called only from the static initializer, so the date is tested once, when the
        // class loads.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    
}
