/*
 * Parses plain text. The end matcher finds where the text stops, and then everything from the
 * start of the parse up to that point is re-read and returned as a trimmed String. On injection,
 * the text is injected first, followed by whatever the start and end matchers hold. Loading the
 * class runs the same licence check as the other lexers here, and initialisation fails with a
 * LicenceException when the signature, version, module or expiry does not match.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Reads the source until the end matcher and returns the read text trimmed.
 */
public class MatcherLexer extends AbstractLexer {
    /**
     * The SUID.
     */
    private static final long serialVersionUID = -3499725629506905334L;

    /** The module name. */
    private static final String __MODULE_NAME = "DSL";

    /** The licence version. */
    private static final String __LICENCE_VERSION = "2";

    /** The expiration date of license. */
    private static long __LICENCE_ENDS = 0;

    static {
        try {
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));

            final Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(keySpec));

            // Decrypting LC2 with the embedded public key must reproduce the SHA-256 digest of
            // LC1; otherwise the licence text is rejected before it is split.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            final String[] parts = LicenceHelper.LC1.split("\\|");
            // Field 4 holds the expiry in milliseconds. When it is blank, __LICENCE_ENDS stays 0
            // and checkLicence never rejects on time.
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!__LICENCE_VERSION.equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(parts);
            // CHECKSTYLE:OFF: IllegalCatch
        } catch (final LicenceException t) {
            // Keeps the specific licence message. The broader catch below covers algorithm, key,
            // cipher and number failures, and also an index error from too few fields.
            throw t;
            // CHECKSTYLE:ON: IllegalCatch
        } catch (final Exception t) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOrdered() {
        // The grammar does not follow the order of this lexer's children.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> resolveType(final Grammar grammar) throws DslException {
        return String.class;
    }

    @Override
    public LexerParser getParser(final LexerParser parent) {
        return new AbstractLexerParser(parent) {
            private static final long serialVersionUID = 1L;

            @Override
            protected Object internalParse() throws DslException, IOException {
                // The end matcher runs first so the position reached afterwards bounds the text;
                // putMark records that position for the re-read.
                DslUtils.matchEnd(this);

                final int endMark = getSource().putMark();

                // Rewinds to the start of the parse to read the text up to the mark.
                toStartOfParse();

                char[] content = null;
                // Reads from the start of the parse up to the recorded mark. A null read makes the
                // whole parse yield null instead of a string.
                if ((content = getSource().readUntilMark(endMark)) == null) {
                    return null;
                }

                // Surrounding whitespace is removed; for example, a read of "  name \n" gives
                // "name".
                return new String(content).trim();
            }

            @Override
            public void injectResult(final InjectableLexerBlock block, final Object parentResult)
                throws UtilsException {
                // The parsed text is injected first, so the start and end matcher results reach
                // the parent after it.
                super.injectResult(block, parentResult);

                // Also injects the start and end matcher results.
                if (resolveStart() != null) {
                    resolveStart().injectResult(parentResult);
                }
                if (resolveEnd() != null) {
                    resolveEnd().injectResult(parentResult);
                }
            }

            @Override
            public Lexer getLexer() {
                return MatcherLexer.this;
            }
        };
    }

    /**
     * Checks licence against current time.
     */
    private static void checkLicence() {
        // A stored expiry of 0 disables this check. Any positive value is compared with the
        // current time in milliseconds.
        if (MatcherLexer.__LICENCE_ENDS > 0
            && System.currentTimeMillis() > MatcherLexer.__LICENCE_ENDS) {
            throw new LicenceException(
                new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
