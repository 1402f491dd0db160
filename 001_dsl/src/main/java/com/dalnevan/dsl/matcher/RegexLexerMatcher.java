/*
 * Recognises a token with a regular expression that is fed one character at a time. RegexMatcher
 * appends each character to a buffer and rematches the compiled pattern against the whole buffer,
 * reporting a full, partial or failed match. An optional AdditionalValidator, instantiated when
 * its class is set, decides the result of full matches. Hash and equality depend only on the
 * normalised regex. The same static licence check runs when the class loads.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.AdditionalValidator;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class RegexLexerMatcher extends AbstractLeafLexerMatcher
{
    private static final long serialVersionUID = 6452220935184492697L;
    /**
     * Licence expiry in epoch milliseconds; 0 disables the expiry check.
     */
    private static long __LICENCE_ENDS;
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";

    static
    {
        __LICENCE_ENDS = 0;
        try
        {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            final boolean v = Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))));
            if (!v) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            final String[] l = LicenceHelper.LC1.split("\\|");
            if (!l[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(l[4]);
            if (!__LICENCE_VERSION.equals(l[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, l[1]));
            if (!l[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            checkLicence();
            LicenceHelper.printLicence(l);
        }
        catch (LicenceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Holds the regex after DslUtils.skipUnusefulSpaces, and setRegex keeps pattern compiled from
     * that same text.
     */
    private String regex;
    private Pattern pattern;
    /**
     * The validator class and its instance are set together, and the instance is what matching
     * uses.
     */
    private Class<AdditionalValidator<String>> additionalValidator;
    private AdditionalValidator<String> additionalValidatorInst;

    /**
     * Leaves pattern null, so setRegex must be called before any RegexMatcher receives a
     * character.
     */
    public RegexLexerMatcher()
    {
        super();
    }

    public RegexLexerMatcher(final String regex)
    {
        super();
        this.setRegex(regex);
    }

    public String getRegex()
    {
        return this.regex;
    }

    public void setRegex(final String regex)
    {
        // getRegex later returns this normalised text, not the argument as given.
        this.regex = DslUtils.skipUnusefulSpaces(regex);
        this.pattern = Pattern.compile(this.regex);
    }

    public Class<AdditionalValidator<String>> getAdditionalValidator()
    {
        return this.additionalValidator;
    }

    public void setAdditionalValidator(final Class<AdditionalValidator<String>> additionalValidator) throws UtilsException
    {
        // Each call creates a fresh validator instance, and null clears both the class and the
        // instance.
        if (additionalValidator == null) this.additionalValidatorInst = null;
        else this.additionalValidatorInst = MBeanUtils.newInstance(additionalValidator);
        this.additionalValidator = additionalValidator;
    }

    @Override
    public Matcher getMatcher(final LexerParser parser)
    {
        return new RegexMatcher(parser);
    }

    @Override
    protected int internalLeafHashCode()
    {
        // The validator is ignored here, so matchers with the same regex but different validators
        // compare equal.
        return MBeanUtils.computeHashCode(this.regex);
    }

    @Override
    protected boolean internalLeafEquals(final AbstractLeafLexerMatcher obj)
    {
        return MBeanUtils.eq(this.regex, ((RegexLexerMatcher) obj).regex);
    }

    protected class RegexMatcher extends AbstractGenericTextMatcher
    {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so after deserialisation it is null and is rebuilt lazily on the next
         * character.
         */
        private transient java.util.regex.Matcher regexMatcher = null;
        /**
         * Holds every character fed to this matcher so far; nothing here clears it.
         */
        private final StringBuilder characters = new StringBuilder();

        protected RegexMatcher(final LexerParser parser)
        {
            super(parser);
        }

        @Override
        protected MatchResult internalMatch(final char character) throws DslException
        {
            // The whole buffer is rematched after each character. With "ab+", "a" gives
            // PARTIAL_MATCHED, "ab" gives MATCHED, and "abc" gives NOT_MATCHED.
            if (this.regexMatcher == null) this.regexMatcher = RegexLexerMatcher.this.pattern.matcher(this.characters.append(character));
            else this.regexMatcher.reset(this.characters.append(character));
            // On a full match, the validator, if set, receives the parsing context and buffer text
            // and supplies the result.
            if (this.regexMatcher.matches()) if (RegexLexerMatcher.this.additionalValidatorInst == null) return MatchResult.MATCHED;
            else return RegexLexerMatcher.this.additionalValidatorInst.validate(this.getParsingContext(), this.characters.toString());
            // hitEnd means more input could still complete a match, so the token stays open.
            if (this.regexMatcher.hitEnd()) return MatchResult.PARTIAL_MATCHED;
            return MatchResult.NOT_MATCHED;
        }

        @Override
        protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(final MatchingPhase phase) throws DslException
        {
            // A regex offers no secondary auto-complete options.
            return new ArrayList<ParsingContext.AutoCompleteResult>();
        }

        @Override
        public LexerMatcher getLexerMatcher()
        {
            return RegexLexerMatcher.this;
        }
    }

    private static void checkLicence()
    {
        // Expiry is enforced only when the licence gave a positive end time.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
