/*
 * Base resolver that counts how often its block has been consumed and uses that count to limit
 * further matches and to choose the safe flag. resolveLexers returns no candidates once the
 * maximum is reached and otherwise defers to the subclass's internalResolveLexers. identify passes
 * those candidates to DslUtils.identify, and identifyAndConsume increments the count only when a
 * lexer parser is found. The one-argument identify variants take the safe flag from
 * isMinConsommationReached. That flag becomes true as soon as the block is optional or has been
 * consumed once.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerUnicity;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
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

import javax.crypto.Cipher;

/**
 * The Class AbstractLexerBlockResolver.
 */
public abstract class AbstractLexerBlockResolver implements LexerBlockResolver {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The consumed. */
    private int consumed;

    /** Module name in licence. */
    private static final String __MODULE_NAME = "DSL";

    /** Licence version expected. */
    private static final String __LICENCE_VERSION = "2";

    /** Licence end date. */
    private static long __LICENCE_ENDS = 0;

    static {
        // Same signed licence check as in AbstractInjectableLexerBlock. It runs when this class
        // initializes, which Java does before any subclass resolver is created.
        try {
            final Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = null;
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            cipherRSA.init(Cipher.DECRYPT_MODE, publicKey);
            if (!Arrays.equals(cipherRSA.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            final String[] elts = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!elts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(elts[4]);
            }

            if (!__LICENCE_VERSION.equals(elts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
            }

            if (!elts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(elts);
        } catch (LicenceException r) {
            throw r;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#resolveLexers(com.dalnevan.dsl.grammar.Grammar)
     */
    @Override
    public List<Lexer> resolveLexers(final Grammar a_grammar) throws DslException {
        // Returns a new empty list each time rather than a shared one, so callers that remove
        // entries, such as the injectable resolver, never alter a common instance.
        if (this.isMaxConsommationReached()) {
            return new ArrayList<Lexer>(0);
        } else {
            return internalResolveLexers(a_grammar);
        }
    }

    /**
     * Internal resolve lexers.
     *
     * @param a_grammar the a_grammar
     * @return the list
     * @throws DslException the dsl exception
     */
    protected abstract List<Lexer> internalResolveLexers(Grammar a_grammar) throws DslException;

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#identify(com.dalnevan.dsl.lexer.LexerParser)
     */
    @Override
    public LexerParser identify(final LexerParser a_parentLexerParser) throws IOException, DslException {
        return this.identify(a_parentLexerParser, computeSafeMode());
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#identify(com.dalnevan.dsl.lexer.LexerParser, boolean)
     */
    @Override
    public LexerParser identify(final LexerParser a_parentLexerParser, final boolean a_safe) throws IOException,
            DslException {
        // Candidates are re-resolved from the parent parser's grammar on every call, so the
        // consumption count at call time decides whether any are offered.
        return DslUtils.identify(a_parentLexerParser, this.resolveLexers(a_parentLexerParser.getGrammar()), a_safe);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#identifyAndConsume(com.dalnevan.dsl.lexer.LexerParser)
     */
    @Override
    public LexerParser identifyAndConsume(final LexerParser a_parentLexerParser) throws IOException, DslException {
        return this.identifyAndConsume(a_parentLexerParser, computeSafeMode());
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#identifyAndConsume(com.dalnevan.dsl.lexer.LexerParser, boolean)
     */
    @Override
    public LexerParser identifyAndConsume(final LexerParser a_parentLexerParser, final boolean a_safe)
            throws IOException, DslException {
        final LexerParser lexerParser = this.identify(a_parentLexerParser, a_safe);
        // A null result means nothing matched, and the count is left unchanged.
        if (lexerParser != null) {
            this.consume(lexerParser);
        }
        return lexerParser;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#consume(com.dalnevan.dsl.lexer.LexerParser)
     */
    @Override
    public void consume(final LexerParser a_lexerParser) throws DslException {
        // Only the counter changes and the parser argument is ignored; isHasBeenConsumed, the min
        // and max checks, and resolveLexers all depend on this increment.
        this.consumed++;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#isHasBeenConsumed()
     */
    @Override
    public boolean isHasBeenConsumed() {
        return this.consumed > 0 ? true : false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#isMinConsommationReached()
     */
    @Override
    public boolean isMinConsommationReached() {
        // Trace: a mandatory block with count 0 gives false, an optional block with count 0 gives
        // true, and any block with count 1 or more gives true.
        return this.consumed > 0 ? true : this.getBlock().isMandatory() ? false : true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.LexerBlockResolver#isMaxConsommationReached()
     */
    @Override
    public boolean isMaxConsommationReached() {
        // True only when the count is at least 1 and the block's unicity is unique. A non-unique
        // block never reaches the maximum, so it can be matched repeatedly.
        return this.consumed > 0 ? this.getBlock().getUnicity() == LexerUnicity.unique ? true : false : false;
    }

    /**
     * Compute safe mode.
     *
     * @return true, if successful
     */
    protected boolean computeSafeMode() {
        // Overriding this changes the flag for both one-argument methods; for example, a mandatory
        // block not yet consumed gets false.
        return this.isMinConsommationReached();
    }

    /**
     * Check licence.
     */
    private static void checkLicence() {
        // Same expiry rule as the other copies: 0 means no end time.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
