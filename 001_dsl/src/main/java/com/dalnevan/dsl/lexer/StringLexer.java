/*
 * Reads a quoted text literal from the parsed source and returns its content as a String, with
 * escape sequences resolved. The constructor installs a start matcher that fires on either quote
 * character. The parser made by getParser then reads the opening quote, collects characters up to
 * the same quote, and unescapes them. Loading the class first runs a signed licence check, and any
 * failure there stops the class from initialising.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.ParserAutoCompleter;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.io.FixedCharsDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Lexer that matches a string, i.e. something between ' or ".
 * <p>
 * The result is always a {@link String}.
 */
public class StringLexer extends AbstractLexer implements ParserAutoCompleter {

    private static final long serialVersionUID = 1L;

    private AutoCompleteConfiguration parserAutoCompleteConfiguration;

    private static final String moduleName = "DSL";
    
    private static final String licenceVersion = "2";
    
    // default no licence expiration
    private static long licenceEnds = 0;
    
    static {
        try {
            // Runs once when the class loads: LC2, decrypted with the embedded RSA public key,
            // must equal the SHA-256 digest of LC1's UTF-8 bytes, so any change to LC1 makes this
            // comparison fail.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray())));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), 
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            
            // LC1 is split on '|' and read by position: field 1 is the version, field 2 the module
            // list, and field 4 an expiry in epoch milliseconds, where blank means none; a missing
            // field or a non-numeric expiry ends up as an invalid-licence error below.
            String[] lc1Parts = LicenceHelper.LC1.split("\\|");
            if (!lc1Parts[4].trim().isEmpty())
                licenceEnds = Long.parseLong(lc1Parts[4]);
            
            if (!licenceVersion.equals(lc1Parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc1Parts[1]));
            if (!lc1Parts[2].matches(".*\\;?" + moduleName + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
            checkLicence();
            LicenceHelper.printLicence(lc1Parts);
        } catch (LicenceException e) {
            // Because this is a static initializer, any exception leaving it keeps the class from
            // initialising.
            throw e;
        } catch (Exception e) {
            // Other failures, such as crypto or parsing errors, are reported as an invalid licence
            // with the cause kept.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }    

    /**
     * Constructor.
     */
    public StringLexer() {

        // Either quote starts the literal; internalParse reads that quote itself, so the matcher
        // is told not to skip its matched text.
        RegexLexerMatcher m = new RegexLexerMatcher("['\"]");
        m.setSkipMatchText(false);
        setStart(m);

    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    @Override
    public Class<?> resolveType(Grammar grammar) {
        return String.class;
    }

    @Override
    public LexerParser getParser(LexerParser parentParser) {

        return new AbstractLexerParser(parentParser) {

            private static final long serialVersionUID = 1L;

            @Override
            protected Object internalParse() throws DslException, IOException {

                DslUtils.skipSpaces(getSource(), false);

                int i = getSource().read();
                // End of input before any delimiter: auto-completes are handled first, then an I/O
                // error is raised at the current position.
                if (i < 0) {
                    handleAutoCompletes();
                    throw new DslException(new MessageInfo(DslMessages.DSL_IO), getSource().getLineNumber(),
                            getSource().getColumnNumber());
                }
                // The delimiter read here is the only character that closes the literal, so "it's"
                // keeps its apostrophe.
                char charDel = (char) i;
                if (charDel != '"' && charDel != '\'')
                    throw new DslException(
                            new MessageInfo(DslMessages.DSL_UNEXP_EXP, Character.valueOf(charDel), "\", '"),
                            getSource().getLineNumber(), getSource().getColumnNumber());

                StringBuilder builder = new StringBuilder();
                // Backslash is given to the detector as its escape character, so \" inside a
                // double-quoted literal does not end it.
                FixedCharsDetector charsDetector = new FixedCharsDetector(Character.valueOf('\\'), false,
                        new char[] { charDel });
                // A false result means the input ran out before the closing delimiter; the error
                // names the delimiter that was expected.
                if (!getSource().readUntil(builder, charsDetector)) {
                    handleAutoCompletes();
                    throw new DslException(new MessageInfo(DslMessages.DSL_EXP_CHAR, Character.valueOf(charDel)),
                            getSource().getLineNumber(), getSource().getColumnNumber());
                }

                // Backslash sequences stay in the raw text until this point, where unescapeJava
                // resolves them.
                return StringUtils.unescapeJava(builder.toString());

            }

            @Override
            public Lexer getLexer() {
                return StringLexer.this;
            }

        };
    }

    @Override
    public AutoCompleteConfiguration getParserAutoCompleteConfiguration() {
        return parserAutoCompleteConfiguration;
    }

    @Override
    public void setParserAutoCompleteConfiguration(AutoCompleteConfiguration autoCompleteConfiguration) {

        this.parserAutoCompleteConfiguration = autoCompleteConfiguration;
    }

    /**
     * Only the static block calls this, so expiry is checked once, at class load; licenceEnds 0
     * means no expiry, otherwise any current time later than it fails.
     */
    private static void checkLicence() {
        if (licenceEnds > 0 && System.currentTimeMillis() > licenceEnds)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }

}
