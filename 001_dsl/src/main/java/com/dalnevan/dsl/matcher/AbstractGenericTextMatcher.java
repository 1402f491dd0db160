/*
 * Finds the longest prefix of the parser's source that a subclass accepts, feeding it one
 * character at a time through internalMatch. Every full match drops a mark and the scan goes on;
 * at the end the source is rewound to the last mark, so trailing characters are given back. The
 * autoCompletePossible flag records whether the last scan ran into end of input. Loading the class
 * runs the same licence check as the other matcher bases.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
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
import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class AbstractGenericTextMatcher extends AbstractGenericMatcher {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts true; each scan sets it false on its first character and true again if the source
	 * runs out.
	 */
	private boolean autoCompletePossible=true;
	
	/**
	 * @param parser
	 */
	public AbstractGenericTextMatcher(LexerParser parser) {
		super(parser);
	}

	/**
	 * Reads characters while the match is partial and keeps the longest full match.
	 * @param mp
	 * @param unread
	 * @return the length of the longest match, or -1 if none.
	 * @throws IOException 
	 * @throws DslException 
	 */
	protected int internalGenericMatch(MatchingPhase mp,boolean unread) throws IOException, DslException {
		// l is the length of the longest full match, pos its mark, read the count of characters
		// given to internalMatch, hasFound whether a non-space character was seen.
		int r, l=-1, pos=-1, read = 0; boolean hasFound=false;
		char c; MatchResult result=MatchResult.PARTIAL_MATCHED;
		while (result==MatchResult.PARTIAL_MATCHED) {
			// Input that ends while the match is still partial counts as no match, but leaves
			// auto-complete possible.
			if ((r=parser.getSource().read())<0) {
				result=MatchResult.NOT_MATCHED;
				autoCompletePossible=true;
				break;
			}
			autoCompletePossible=false;
			c=(char)r;
			// After a space, the spaces that follow are skipped once a real character was seen or
			// the matcher asks for it; skipped characters are not counted in read, so l may be
			// shorter than the text consumed.
			if (Character.isWhitespace(c))
				{ if (hasFound || this.getLexerMatcher().isSkipSpacesBeforeMatch()) DslUtils.skipSpaces(parser.getSource(),false); }
			else hasFound=true;	
			read++;
			// A full match is turned back into PARTIAL_MATCHED so a longer match can still win;
			// e.g. with "ab" and "abcd" accepted and input "abcx", the mark is set after "ab", 'x'
			// fails, and 2 is returned.
			if ((result=internalMatch(c))==MatchResult.MATCHED) {
				pos=parser.getSource().putMark(); l=read;
				result=MatchResult.PARTIAL_MATCHED;
			}
		}
		// Rewinds the source past the characters read after the longest match.
		if (pos>0)  {
			//A mark exists at the end of the longest match, so go back to it
			result=MatchResult.MATCHED;
			parser.getSource().returnToMark(pos);
		}
		// MATCHED only survives through the mark branch, so without a mark the result is always
		// -1.
		return result==MatchResult.MATCHED?l:-1 ;
	}

	public boolean isAutoCompletePossible() throws DslException {
		return autoCompletePossible;
	}	
	
	/**
	 * Check for a match.
	 * @param c
	 * @return
	 * @throws DslException 
	 */
	protected abstract MatchResult internalMatch(char c) throws DslException;	

	public void injectResult(Object target) {
	}

	/** Module name*/
	private static final String __MODULE_NAME="DSL";

	/** Licence version.*/
	private static final String __LICENCE_VERSION="2";
	
	/** Licence ends.*/
	private static long __LICENCE_ENDS=0l;

	static {
		Cipher c; String[] licences;

		try {
			c=Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE,KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); 
			// The RSA-decrypted LC2 must equal the SHA-256 digest of the UTF-8 bytes of LC1;
			// otherwise the licence is invalid.
			if (!Arrays.equals(c.doFinal(LicenceHelper.LC2),MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			else if (!(licences=LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) 
				__LICENCE_ENDS=Long.parseLong(licences[4]);
			// Fields of LC1 split on '|': index 1 must be the version, index 2 must list the
			// module, and a non-blank index 4 is the end time.
			if (!__LICENCE_VERSION.equals(licences[1])) 
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,licences[1]));			
			else if (!licences[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			checkLicence();
			LicenceHelper.printLicence(licences);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),e);
		}
	}
	
	/**
	 * Licence check.
	 */
	private static void checkLicence() {
		// An end time of zero means no expiry; otherwise it is compared with the current time in
		// milliseconds.
		if (__LICENCE_ENDS>0l && System.currentTimeMillis()>__LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); 
	}
}
