/*
 * Combines child lexer matchers as alternatives. The inner OrMatcher tries every computed child at
 * the current input and keeps the one that matched the most. It then forwards result injection,
 * parse reset, skip-text and char-pattern queries to that winner, while auto-completion draws on
 * all children. Loading the class first runs a static licence check that can stop class
 * initialisation with a LicenceException. The class adds no state of its own to hash or equality.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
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

public class OrLexerMatcher extends AbstractCombineLexerMatcher
{
    private static final long serialVersionUID = -4645356692836262745L;
    /**
     * Licence expiry as epoch milliseconds read from the licence record; 0 means no expiry is
     * enforced.
     */
    private static long __LICENCE_ENDS;
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";

    /**
     * Runs once when the class is initialised; any failure becomes a LicenceException, so the
     * class cannot be loaded without a licence that covers the DSL module.
     */
    static
    {
        __LICENCE_ENDS = 0;
        try
        {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // LC1 is accepted only when LC2, decrypted with the embedded RSA public key, equals
            // the SHA-256 digest of LC1's UTF-8 bytes.
            final boolean v = Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))));
            if (!v) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            // Pipe-separated fields: index 1 is the licence version, index 2 the module list, and
            // index 4 the optional expiry; fewer than five fields throws an index exception,
            // reported as an invalid licence.
            final String[] l = LicenceHelper.LC1.split("\\|");
            // A blank expiry field leaves the expiry at 0, so checkLicence never expires it.
            if (!l[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(l[4]);
            if (!__LICENCE_VERSION.equals(l[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, l[1]));
            // The optional semicolons make this a substring test, so a module field such as
            // "CORE;DSL" passes.
            if (!l[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            checkLicence();
            LicenceHelper.printLicence(l);
        }
        catch (LicenceException e)
        {
            // Rethrown as is so the specific version, module or expiry message is not replaced by
            // the generic invalid one.
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public Matcher getMatcher(final LexerParser parser) throws DslException
    {
        return new OrMatcher(parser);
    }

    public class OrMatcher extends AbstractCombineLexerMatcher.AbstractCombineMatcher
    {
        private static final long serialVersionUID = 1L;
        /**
         * Child chosen by the last internalMatch; null when no child returned more than -1.
         */
        private Matcher matchedMatcher;

        public OrMatcher(final LexerParser parser) throws DslException
        {
            super(parser);
        }

        @Override
        protected int internalMatch(final MatchingPhase phase, final boolean unread) throws IOException, DslException
        {
            // Starting at -1 means a child must return at least 0 to be chosen; with results 3, 5,
            // 5 the second child wins, because a tie keeps the earlier one.
            int maxMatched = -1;
            Matcher maxMatcher = null;
            if (!this.computedMatchers.isEmpty()) for (final Matcher matcher : this.computedMatchers)
            {
                int matched;
                // Every child is called with unread true; this method's own unread argument is not
                // passed on.
                if ((matched = matcher.match(phase, true)) > maxMatched)
                {
                    maxMatched = matched;
                    maxMatcher = matcher;
                }
            }
            this.matchedMatcher = maxMatcher;
            // Only the winner is moved to the end of its match, so parsing continues after the
            // winner's text.
            if (this.matchedMatcher != null) this.matchedMatcher.toEndOfMatch();
            return maxMatched;
        }

        @Override
        public void injectResult(final Object object) throws DslException
        {
            if (this.matchedMatcher != null) this.matchedMatcher.injectResult(object);
        }

        @Override
        public void toBeginParse()
        {
            // isMatched returns a Boolean that may be null, so it is checked before unboxing.
            if (this.isMatched() != null && this.isMatched()) this.matchedMatcher.toBeginParse();
        }

        @Override
        protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(final MatchingPhase phase) throws IOException, DslException
        {
            final List<ParsingContext.AutoCompleteResult> results = new ArrayList<ParsingContext.AutoCompleteResult>();
            // Options from all children are concatenated in child order, and duplicates are kept.
            for (final Matcher matcher : this.computedMatchers) results.addAll(matcher.getAutoCompleteOptions(phase));
            return results;
        }

        @Override
        public boolean isAutoCompletePossible() throws DslException
        {
            for (final Matcher matcher : this.computedMatchers) if (matcher.isAutoCompletePossible()) return true;
            return false;
        }

        @Override
        public OrLexerMatcher getLexerMatcher()
        {
            return OrLexerMatcher.this;
        }

        public Matcher getMatchedMatcher()
        {
            return this.matchedMatcher;
        }

        @Override
        public boolean isSkipMatchText()
        {
            if (this.isMatched() != null && this.isMatched()) return this.matchedMatcher.isSkipMatchText();
            return false;
        }

        @Override
        public Pattern getPreviousCharPattern()
        {
            // Before a match, a pattern is reported only if all children agree. For example,
            // children with p, p, q give null. This path reads index 0, so at least one child is
            // required.
            if (this.isMatched() != null && this.isMatched()) return this.matchedMatcher.getPreviousCharPattern();
            Pattern result = this.computedMatchers.get(0).getPreviousCharPattern();
            for (int i = 1; i < this.computedMatchers.size(); i++) if (!MBeanUtils.eq(result, this.computedMatchers.get(i).getPreviousCharPattern())) return null;
            return result;
        }

        @Override
        public Pattern getFollowingCharPattern()
        {
            if (this.isMatched() != null && this.isMatched()) return this.matchedMatcher.getFollowingCharPattern();
            Pattern result = this.computedMatchers.get(0).getFollowingCharPattern();
            for (int i = 1; i < this.computedMatchers.size(); i++) if (!MBeanUtils.eq(result, this.computedMatchers.get(i).getFollowingCharPattern())) return null;
            return result;
        }

        @Override
        public CharPatternMatchResult getPreviousCharPatternMatchResult()
        {
            if (this.isMatched() != null && this.isMatched()) return this.matchedMatcher.getPreviousCharPatternMatchResult();
            // No match result exists until this matcher has matched.
            return null;
        }

        @Override
        public CharPatternMatchResult getFollowingCharPatternMatchResult()
        {
            if (this.isMatched() != null && this.isMatched()) return this.matchedMatcher.getFollowingCharPatternMatchResult();
            return null;
        }
    }

    @Override
    protected int internalCombineHashCode()
    {
        return 0;
    }

    @Override
    protected boolean internalCombineEquals(final AbstractCombineLexerMatcher obj)
    {
        return true;
    }

    private static void checkLicence()
    {
        // Expiry is enforced only when a positive end time was read from the licence.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
