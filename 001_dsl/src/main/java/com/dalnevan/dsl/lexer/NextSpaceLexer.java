/*
 * Reads one whitespace-delimited token as a String. Leading spaces are skipped, the end of stream
 * is an error, and characters are collected until WhitespaceCharDetector reports whitespace. That
 * whitespace is always put back into the stream. If the source ends before any whitespace,
 * auto-completion is handled and the partial token is returned without trying the end matcher. It
 * behaves like NextCharLexer with a fixed whitespace detector and unread always on. Loading the
 * class runs the shared licence check and fails initialisation on any mismatch.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.ParserAutoCompleter;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.NoopLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.io.WhitespaceCharDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Reads the source stream until the next whitespace character, which is left in the stream.
 */
public class NextSpaceLexer extends AbstractLexer implements ParserAutoCompleter {
    /**
     * The SUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The auto complete configuration associated to parser.
     */
    private AutoCompleteConfiguration parserAutoCompleteConfiguration;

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

            // The signature check compares the RSA-decrypted LC2 with the SHA-256 digest of the
            // UTF-8 bytes of LC1.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Field 4, the expiry, is passed to parseLong untrimmed, so a padded number fails
            // there and is reported as an invalid licence; field 1 must equal the licence version.
            final String[] parts = LicenceHelper.LC1.split("\\|");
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
            // Licence failures pass through unchanged, and only other exceptions are wrapped
            // below.
            throw t;
            // CHECKSTYLE:ON: IllegalCatch
        } catch (final Exception t) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), t);
        }
    }

    /**
     * The default constructor.
     */
    public NextSpaceLexer() {
        // A no-op start matcher lets the token begin at the current position.
        setStart(new NoopLexerMatcher());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOrdered() {
        // The grammar does not use this lexer's child order.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> resolveType(final Grammar grammar) {
        return String.class;
    }

    @Override
    public LexerParser getParser(final LexerParser parent) {
        return new AbstractLexerParser(parent) {
            private static final long serialVersionUID = 1L;

            @Override
            protected Object internalParse() throws DslException, IOException {
                DslUtils.skipSpaces(getSource(), false);

                // Fails on end of stream.
                if (getSource().read() < 0) {
                    // Auto-completion runs before the exception is thrown at end of input.
                    handleAutoCompletes();
                    throw new DslException(new MessageInfo(DslMessages.DSL_IO), getSource().getLineNumber(),
                        getSource().getColumnNumber());
                }
                // Puts back the character that was read only to test for end of stream.
                getSource().unread();

                final StringBuilder result = new StringBuilder();
                // A false return means the source ended before any whitespace. The partial token,
                // for example abc at the very end of the input, is then returned without matching
                // the end.
                if (!getSource().readUntil(result, WhitespaceCharDetector.WHITE_SPACE_DETECTOR)) {
                    handleAutoCompletes();
                } else {
                    // The whitespace that stopped the read is returned to the stream, so for input
                    // abc def the next read starts at the space.
                    getSource().unread();
                    DslUtils.matchEnd(this);
                }
                return result.toString();
            }

            @Override
            public Lexer getLexer() {
                return NextSpaceLexer.this;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AutoCompleteConfiguration getParserAutoCompleteConfiguration() {
        return this.parserAutoCompleteConfiguration;
    }

    /**
     * Associates parser auto complete configuration.
     * 
     * @param autoCompleteConfiguration
     *        The parser auto complete configuration associated to parser.
     */
    @Override
    public void setParserAutoCompleteConfiguration(final AutoCompleteConfiguration autoCompleteConfiguration) {
        this.parserAutoCompleteConfiguration = autoCompleteConfiguration;
    }

    /**
     * Checks licence against current time.
     */
    private static void checkLicence() {
        // Expiry is enforced only when a positive millisecond time was parsed from the licence.
        if (NextSpaceLexer.__LICENCE_ENDS > 0
            && System.currentTimeMillis() > NextSpaceLexer.__LICENCE_ENDS) {
            throw new LicenceException(
                new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
