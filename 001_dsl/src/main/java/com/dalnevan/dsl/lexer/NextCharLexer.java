/*
 * Reads one token from the source. Leading spaces are skipped, the end of stream is an error, and
 * characters are then collected until the configured CharDetectorFactory reports a terminal
 * character. If the source runs out before detection, auto-completion is handled and the partial
 * text is returned without trying the end matcher. Otherwise, the terminal character is put back
 * when unread is true, and the end matcher is applied. A detector must be set before parsing,
 * because each parse calls detector.detector(). Loading the class runs a licence check that fails
 * initialisation on any mismatch.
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
import com.dalnevan.util.io.CharDetectorFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Reads the source stream until the configured {@link CharDetectorFactory} detects a terminal character.
 * By default the detected character is left in the stream.
 */
public class NextCharLexer extends AbstractLexer implements ParserAutoCompleter {
    /**
     * The SUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The auto complete configuration associated to parser.
     */
    private AutoCompleteConfiguration parserAutoCompleteConfiguration;

    /**
     * The detector factory used to detect the terminal character.
     */
    private CharDetectorFactory detector;

    /**
     * Indicates if the detected character is put back into the stream.
     */
    private boolean unread = true;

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

            // LC1 is accepted only when the RSA-decrypted LC2 equals the SHA-256 digest of its
            // UTF-8 bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Field 1 is the licence version, field 2 the module list and field 4 the expiry. A
            // missing field throws an index error that the last catch turns into an
            // invalid-licence failure.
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
            // Expiry is checked after version and module, and printLicence runs only when every
            // check has passed.
            checkLicence();
            LicenceHelper.printLicence(parts);
            // CHECKSTYLE:OFF: IllegalCatch
        } catch (final LicenceException t) {
            throw t;
            // CHECKSTYLE:ON: IllegalCatch
        } catch (final Exception t) {
            // Any other failure, such as a missing algorithm, a bad key or an unparsable expiry,
            // is reported as an invalid licence with the cause attached.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), t);
        }
    }

    /**
     * The default constructor.
     */
    public NextCharLexer() {
        // With a no-op start matcher, the token needs no leading marker and begins wherever
        // parsing stands.
        setStart(new NoopLexerMatcher());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOrdered() {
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
                    // Auto-completion is handled before the exception leaves the parser.
                    handleAutoCompletes();
                    throw new DslException(new MessageInfo(DslMessages.DSL_IO), getSource().getLineNumber(),
                        getSource().getColumnNumber());
                }
                // The read above only tests for end of stream; unread puts the character back so
                // that readUntil starts from it.
                getSource().unread();

                final StringBuilder result = new StringBuilder();
                // A false return means the source ended before the detector fired. In that case
                // the partial text is returned and the end matcher is not tried.
                if (!getSource().readUntil(result, detector.detector())) {
                    handleAutoCompletes();
                } else {
                    // For example, with input foo;bar and a detector for ';', unread set to true
                    // leaves ';' as the next character, while false consumes it.
                    if (unread) {
                        getSource().unread();
                    }
                    // Runs only after a terminal was detected, so the end matcher sees the source
                    // right after the token, or after the terminal when unread is false.
                    DslUtils.matchEnd(this);
                }
                return result.toString();
            }

            @Override
            public Lexer getLexer() {
                return NextCharLexer.this;
            }
        };
    }

    /**
     * The detector factory used to detect a terminal character/string.
     * 
     * @return the detector.
     */
    public CharDetectorFactory getDetector() {
        return this.detector;
    }

    /**
     * Sets the detector factory to detect the end of detection.
     * 
     * @param detector
     *        The detector.
     */
    public void setDetector(final CharDetectorFactory detector) {
        this.detector = detector;
    }

    /**
     * Tests if the detected character is put back into the stream.
     * 
     * @return true to let the detected character in the stream, false otherwise.
     */
    public boolean isUnread() {
        return this.unread;
    }

    /**
     * Defines if the detected character is put back into the stream.
     * 
     * @param unread
     *        true to let the detected character in the stream, false otherwise.
     */
    public void setUnread(final boolean unread) {
        // Defaults to true, and it is consulted only when the detector actually found a terminal
        // character.
        this.unread = unread;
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
        // An expiry of 0, the default, means there is no time limit.
        if (NextCharLexer.__LICENCE_ENDS > 0
            && System.currentTimeMillis() > NextCharLexer.__LICENCE_ENDS) {
            throw new LicenceException(
                new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
