/*
 * Recognises a configurable set of literal words as a null value. The words are kept in a set
 * filled from a semicolon-separated string. Validation rejects an empty set and any word holding a
 * space character. The start matcher is built lazily as an OR over one fixed matcher per word. The
 * parser it returns adds no parsing of its own and always yields null, with NullType as the
 * declared result type. A static block checks a signed licence once, when the class is
 * initialised, and fails that initialisation with a LicenceException if the check does not pass.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.FixedLexerMatcher;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.lang.model.type.NullType;

/**
 * A lexer to read 'null'.<br/>
 * <br/> Default resulting class is NullType.
 *
 *
 * @see Lexer
 *
 */
public class NullLexer extends AbstractLexer {
    /** Serial UID. */
    private static final long serialVersionUID = 4248433978730195802L;

    /**
     * A HashSet, so duplicate words collapse and the order of words in the OR matcher and in
     * getNullValues is not the order in which they were given.
     */
    private final HashSet<String> nullValues = new HashSet<String>();

    /**
     * Indicates if this rule is ordered.
     * @return false
     */
    @Override
    public boolean isOrdered()  {
        return false;
    }

    /**
     * Resulting type is always NullType here.
     * @see Lexer#resolveType(Grammar)
     */
    @Override
    public Class<?> resolveType(Grammar grammar) {
        return NullType.class;
    }

    /**
     * {@inheritDoc}
     * @throws DslException
     */
    @Override
    public LexerMatcher resolveStart(LexerParser lexerParser) throws DslException {
        // Built only on the first call and cached in the superclass; words set later through
        // setNullValues do not change a start that was already built.
        if(super.getStart() == null) {
            List<LexerMatcher> matchers = new ArrayList<LexerMatcher>(nullValues.size());
            for (String nullValue : nullValues) {
                FixedLexerMatcher matcher = new FixedLexerMatcher(nullValue);
                // The regex class \W (a non-word character) is given as the required following
                // character, so a word is not taken as the prefix of a longer identifier.
                matcher.setFollowingChar("\\W");
                matchers.add(matcher);
            }
            OrLexerMatcher or = new OrLexerMatcher();
            or.setMatchers(matchers);
            super.setStart(or);
        }
        return super.getStart();
    }

    /**
     * Replaces the whole set rather than adding to it; a null or empty string leaves the set
     * empty, which validate then rejects. Example: "null;NULL;nil" gives three words, and "null;"
     * gives one, because String.split drops trailing empty strings.
     */
    public void setNullValues(String nullValues) {
        this.nullValues.clear();
        if(nullValues == null || StringUtils.isEmpty(nullValues)) {
            return;
        }
        this.nullValues.addAll(Arrays.asList(nullValues.split(";")));
    }

    /**
     * Rebuilds a semicolon-separated string from the set; as the set is unordered, the words may
     * come back in a different order from the one given to setNullValues.
     */
    public String getNullValues() {
        return StringUtils.concat(this.nullValues, "", ";", "");
    }

    /**
     * Validates lexer definition wrapped by the parent grammar. <br/>
     * &nbsp;&nbsp;&nbsp;- item 1: a null lexer must have registered at least one null value<br/>
     * &nbsp;&nbsp;&nbsp;- item 2: no item on the null values list can contain a space character<br/>
     * @throws DslException
     */
    @Override
    public void validate(Grammar grammar) throws DslException {
        if(this.nullValues.isEmpty()) {
            throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_VALUES), null, null);
        }
        for (String nullValue : nullValues) {
            for(int i = 0; i<nullValue.length(); i++) {
                // Character.isSpaceChar tests Unicode space separators, so tabs and line breaks
                // are not reported by this check.
                if(Character.isSpaceChar(nullValue.charAt(i))) {
                    throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_VALUES_SPACE, nullValue), null, null);
                }
            }
        }
    }

    @Override
    public LexerParser getParser(LexerParser parent) {
        return new AbstractLexerParser(parent) {

            private static final long serialVersionUID = 1L;

            @Override
            protected Object internalParse() throws DslException, IOException {
                // The word itself is recognised by the start matcher; this parser adds nothing,
                // and its result is always null.
                return null;
            }

            @Override
            public Lexer getLexer() {
                return NullLexer.this;
            }
        };
    }

    // Licence verification, run once at class loading.
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;
    static{
        try{
            // The embedded RSA public key decrypts LC2, and the result must equal the SHA-256
            // digest of LC1's UTF-8 bytes; otherwise the licence is reported invalid.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(
                            Base64.decode(
                                     "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()
                            ))
            );
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] cipherResult = cipher.doFinal(LicenceHelper.LC2);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if(!Arrays.equals(cipherResult, digest)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is read as '|'-separated fields: field 4, when not blank, is an end instant
            // compared with currentTimeMillis; field 1 must equal __LICENCE_VERSION; field 2 must
            // match a pattern built around the module name. With fewer than five fields the
            // indexing throws, and the generic catch turns that into an invalid-licence error.
            String[] licenceInfo = LicenceHelper.LC1.split("\\|");
            if(!licenceInfo[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licenceInfo[4]);
            }
            if(!__LICENCE_VERSION.equals(licenceInfo[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licenceInfo[1]));
            }
            if(!licenceInfo[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(licenceInfo);
        }catch(LicenceException e) {
                // Rethrown as is, so licence errors keep their own message instead of being
                // wrapped as invalid.
                throw e;
        }catch (Exception e) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    private static void checkLicence() {
        // A zero end means no expiry. The check runs only from the static block, so it happens
        // once per class initialisation.
        if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
