/*
 * Carries what a lexer handler produces for one lexer from handle to updateScheme: the rendering
 * data, the lexer, its resolved type, the anonymous flag and a scheme. Loading the class runs the
 * same embedded licence check as the handlers. That check tests the signature against the digest,
 * then the expiry, version and module fields, and throws LicenceException on any failure. The
 * fields are plain mutable state with no validation; DefaultLexerHandler.handle fills every field
 * except the scheme.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.lexer.Lexer;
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
 * Generic lexer handler parameters.
 */
public class LexerHandlerBean {

    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * An expiry of 0, the value when licence field 4 is blank, means the licence never expires.
     */
    private static long __LICENCE_ENDS = 0;

    static {    
        __LICENCE_ENDS = 0;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE,
                      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] licence;
            // The licence text is split on '|'. Field 4 is the optional expiry, field 1 is the
            // version and field 2 is the module list; fewer fields end in the invalid-licence
            // error.
            if (!(licence = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(licence);
        } catch (LicenceException t) {
            // A LicenceException keeps its own message; every other failure is reported as an
            // invalid licence.
            throw t;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    /**
     * Held as Object because it holds whatever RenderingDataBuilder.buildRenderingData returns for
     * this lexer.
     */
    private Object renderingData;
    
	/**
	 * updateScheme reads this lexer's documentation metadata, so the lexer must be set before the
	 * bean reaches updateScheme, or a NullPointerException follows.
	 */
	private Lexer lexer;
    
    /**
     * Set from lexer.resolveType(grammar) in DefaultLexerHandler.handle.
     */
    private Class<?> type;
	
    // flag indicating whether the lexer is anonymous
    private boolean anonymous;
    
    /**
     * DefaultLexerHandler.handle does not fill this field, so it stays null unless a caller sets
     * it.
     */
    private SyntaxicScheme scheme;
    
    /**@return the renderingData*/
	public Object getRenderingData() {
		return renderingData;
	}

	/**@param renderingData the renderingData to set*/
	public void setRenderingData(Object renderingData) {
		this.renderingData = renderingData;
	}
    
	/**@return the lexer*/
	public Lexer getLexer() {
		return lexer;
	}

	/**@param lexer the lexer to set*/
	public void setLexer(Lexer lexer) {
		this.lexer = lexer;
	}

	/**@return the type*/
	public Class<?> getType() {
		return type;
	}

	/**@param type the type to set*/
	public void setType(Class<?> type) {
		this.type = type;
	}

	/**@return the anonymous*/
	public boolean isAnonymous() {
		return anonymous;
	}

	/**@param anonymous the anonymous to set*/
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

    /**
     * @return the scheme
     */
    public SyntaxicScheme getScheme() {
        return scheme;
    }

    /**
     * @param scheme the scheme to set
     */
    public void setScheme(SyntaxicScheme scheme) {
        this.scheme = scheme;
    }

    private static void checkLicence() {
        // The test runs only when both conditions hold: an expiry was given, and the current time
        // is past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
