package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Matcher dynamique permettant de matcher un caractère ou une chaine. Une partie d'un matcher dynamique peut être <em>START_MATCH</em> pour ré-intégrer le texte du parent d'une séquence
 *
 */
public class DynamicLexerMatcher extends AbstractLeafLexerMatcher {
    /** UID */
    private static final long serialVersionUID = 6452220935184492697L;

    /** Texte du parent */
    public static final String START_MATCH = "{{START_MATCH}}";

    /** Texte du parent, échappé pour une regex */
    private static final String ESCAPED_START_MATCH = "\\{\\{START_MATCH\\}\\}";

    /** Expression régulière de matching */
    private String regex;

    /** Pattern de matching */
    private String fixedPattern;

    /** Indique si la match est sensible à la casse */
    private boolean caseSensitive = false;

    /** Module sous licence */
    private static final String __MODULE_NAME = "DSL";

    /** Version de licence attendue */
    private static final String __LICENCE_VERSION = "2";

    /** Date de fin de licence (0 si aucune) */
    private static long __LICENCE_ENDS;

    /**
     * Vérification de la licence du module au chargement de la classe
     */
    static {
        // Any failure here aborts loading of the class with a LicenceException, so this matcher
        // cannot be used without a valid licence.
        __LICENCE_ENDS = 0L;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // The decrypted LC2 must equal the SHA-256 digest of LC1 in UTF-8.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // Fields of LC1: index 1 is the version, 2 the modules, and 4 the end time in
            // milliseconds. Missing fields become an invalid licence.
            final String[] ss = LicenceHelper.LC1.split("\\|");
            if (!ss[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(ss[4]);
            }
            if (!__LICENCE_VERSION.equals(ss[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
            }
            // The module name may be framed by ';' separators in the module list.
            if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(ss);
        } catch (final LicenceException e) {
            // Rethrown unchanged to keep its specific message.
            throw e;
        } catch (final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Obtient le pattern de matching.<br>
     * 
     * @return the regex
     */
    public String getRegex() {
        return this.regex;
    }

    /**
     * Initialise le pattern de matching.
     * 
     * @param regex the regex to set
     */
    public void setRegex(final String regex) {
        // Spaces deemed unnecessary by DslUtils are removed, so getRegex may not return the value
        // given.
        this.regex = DslUtils.skipUnusefulSpaces(regex);
    }

    /**
     * Obtient le pattern de matching.<br>
     * 
     * @return the pattern
     */
    public String getFixedPattern() {
        return this.fixedPattern;
    }

    /**
     * Initialise le pattern de matching.
     * 
     * @param pattern the pattern to set
     */
    public void setFixedPattern(final String pattern) {
        this.fixedPattern = pattern;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Matcher getMatcher(final LexerParser parser) throws DslException {
        AbstractGenericTextMatcher decorated;
        // A non-empty regex takes precedence, and fixedPattern is then ignored. Case sensitivity
        // applies only to the fixed pattern branch.
        if (StringUtils.isEmpty(this.regex)) {
            // The delegate is built anew on each call, since START_MATCH is replaced with the
            // parent's text as it stands at that time.
            final FixedLexerMatcher lexerMatcher = new FixedLexerMatcher(handle(parser, this.fixedPattern));
            lexerMatcher.setCaseSensitive(this.caseSensitive);
            lexerMatcher.setSkipSpacesBeforeMatch(isSkipSpacesBeforeMatch());
            decorated = (AbstractGenericTextMatcher) lexerMatcher.getMatcher(parser);
        } else {
            final RegexLexerMatcher lexerMatcher = new RegexLexerMatcher(handle(parser, this.regex));
            lexerMatcher.setSkipSpacesBeforeMatch(isSkipSpacesBeforeMatch());
            decorated = (AbstractGenericTextMatcher) lexerMatcher.getMatcher(parser);
        }
        // The wrapper reports this dynamic matcher as its lexer matcher, not the temporary one
        // built above.
        return new AbstractMatcherWrapper(decorated) {
            /** UID */
            private static final long serialVersionUID = 1L;

            @Override
            public LexerMatcher getLexerMatcher() {
                return DynamicLexerMatcher.this;
            }
        };
    }

    /**
     * Compile le pattern de matching
     * 
     * @param parser Parser utilisé
     * @param pattern Pattern de matching
     * @return Pattern résolu
     * @throws DslException en cas d'erreur
     */
    private String handle(final LexerParser parser, final String pattern) throws DslException {
        String result;
        try {
            // Every START_MATCH placeholder is replaced with the text matched by the start of the
            // sequence. In a regex this text is not quoted, so regex characters in it keep their
            // meaning.
            final String startText = parser.resolveStart().getMatchedText();
            // Le texte du parent est inséré tel quel, sans interprétation de '$' ou '\'
            result = pattern.replaceAll(ESCAPED_START_MATCH, startText == null ? null : java.util.regex.Matcher.quoteReplacement(startText));
        } catch (IOException e) {
            throw new DslException(new MessageInfo(DslMessages.DSL_IO), parser.getSource().getLineNumber(), parser.getSource().getColumnNumber(), e);
        }
        return result;
    }

    /**
     * Obtient indicateur disant si le matcher est sensible à la casse
     * 
     * @return the caseSensitive
     */
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    /**
     * Initialise indicateur disant si le matcher est sensible à la casse
     * 
     * @param caseSensitive the caseSensitive to set
     */
    public void setCaseSensitive(final boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int internalLeafHashCode() {
        // It mirrors internalLeafEquals by using the same three fields.
        return MBeanUtils.computeHashCode(this.regex) + MBeanUtils.computeHashCode(this.fixedPattern) + (this.caseSensitive ? 1 : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean internalLeafEquals(final AbstractLeafLexerMatcher anotherObj) {
        // The cast holds because internalEquals has already required identical classes.
        final DynamicLexerMatcher another = (DynamicLexerMatcher) anotherObj;
        return MBeanUtils.eq(this.regex, another.regex) && MBeanUtils.eq(this.fixedPattern, another.fixedPattern) && MBeanUtils.eq(this.caseSensitive, another.caseSensitive);
    }

    /**
     * Vérifie que la licence n'est pas expirée
     */
    private static void checkLicence() {
        // An end time of 0 means no expiry.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
