/*
 * A leaf lexer matcher whose matchers report a match of the configured weight without reading any
 * input, and which offers no auto-complete options. Loading the class first runs a licence check:
 * an RSA public key decrypts LicenceHelper.LC2, and the result must equal the SHA-256 digest of
 * LC1. The pipe-separated fields of LC1 then supply the expiry, the version and the module list.
 * Any failed check aborts class initialisation with a LicenceException. Equality and hash codes
 * depend only on the weight.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * lexer matcher that does nothing. always return a matched.
 */
public class NoopLexerMatcher extends AbstractLeafLexerMatcher
{
	/**
	 * uid
	 */
    private static final long serialVersionUID = -4645356692836262745L;

    // license check
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry in epoch milliseconds; it stays 0, meaning no end date, when field 4 is blank.
     */
    private static long __LICENCE_ENDS = 0;
    static
    {
    	try
    	{
    		Cipher cipher;
    		(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init
    		(
    			Cipher.DECRYPT_MODE,
    			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))
    		);
    		// LC2 must decrypt to exactly the UTF-8 SHA-256 digest of LC1, so any change to the
    		// LC1 text fails here.
    		if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
   			String[] licence;
    		if(!(licence = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(licence[4]);
    		if(!__LICENCE_VERSION.equals(licence[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,licence[1]));
    		// Field 2 must contain the module name "DSL" somewhere, optionally next to semicolons.
    		if(!licence[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));

    		checkLicence();//initial check
    		LicenceHelper.printLicence(licence);//log
    	}
    	catch(LicenceException e)
    	{
    		// Rethrown as is so the specific version, module or expiry message reaches the caller
    		// unwrapped.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		// Other failures, such as a missing key algorithm, an LC1 with fewer than five fields
    		// or a non-numeric expiry, are reported as an invalid licence.
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);
    	}
    }

    /**
     * Stays 0 when the no-argument constructor is used and setWeight is never called.
     */
    private int weight;

    /**
     * constructor should used by reflection
     */
    public NoopLexerMatcher()
    {
    }

    /**
     * constructor
     * 
     * @param weight weight of matcher.
     */
    public NoopLexerMatcher(int weight)
    {
        this.weight = weight;
    }

    @Override
	public Matcher getMatcher(LexerParser parser)
    {
        return new AbstractMatcher(parser)
        {
			/**
			 * uid
			 */
            private static final long serialVersionUID = 1L;

			protected int internalMatch(MatchingPhase phase, boolean unread) throws IOException
            {
                // The result ignores phase and unread, so a weight of 3 always yields 3.
                return weight;
            }

            public void injectResult(Object rootObject)
            {
            }

            public LexerMatcher getLexerMatcher()
            {
                return NoopLexerMatcher.this;
            }

            @Override
            protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase)
            {
                // A fresh empty list each call, in line with isAutoCompletePossible returning
                // false.
                return new ArrayList<ParsingContext.AutoCompleteResult>();
            }

            @Override
            public boolean isAutoCompletePossible()
            {
                return false;
            }
        };
    }

    /**
     * getter
     * 
     * @return weight.
     */
    public int getWeight()
    {
        return weight;
    }

    /**
     * setter
     * 
     * @param weight weight.
     */
    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    @Override
    protected int internalLeafHashCode()
    {
        return weight;
    }

    @Override
    protected boolean internalLeafEquals(AbstractLeafLexerMatcher obj)
    {
        // Two instances are equal when their weights are equal, matching internalLeafHashCode.
        if(weight == ((NoopLexerMatcher) obj).weight) return true;
        return false;
    }

    // check if the product is licensed
    private static void checkLicence()
    {
    	// Checks the current wall-clock time, and only when an expiry was set.
    	if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
