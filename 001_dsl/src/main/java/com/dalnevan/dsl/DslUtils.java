package com.dalnevan.dsl;

import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.io.AdvancedReader;
import com.dalnevan.util.io.WhitespaceCharDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * This class is used as holder of static methods used to parse formated
 * streams.
 * 
 */
public final class DslUtils {

    /**
     * The logger
     */
    private static final Log LOG = LogFactory.getLog(DslUtils.class.getName());

    /**
     * The module name to provide for licence verification
     */
    private static final String __MODULE_NAME = "DSL";

    /**
     * The licence revision to use to detect lesser compatibility for licence
     */
    private static final String __LICENCE_VERSION = "2";

    /**
     * The ending date of the licence, when known
     */
    private static long __LICENCE_ENDS;

    static {
        // Zero means no expiry. It stays zero unless the licence text carries an end value.
        __LICENCE_ENDS = 0;
        try {
            final Cipher cec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cec.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                    "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
            // The decrypted signature must equal the SHA-256 digest of the UTF-8 licence text. Any
            // change to that text, even to the whitespace, fails this check.
            if (!Arrays.equals(cec.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The text is pipe-separated. Field 1 is the licence revision, field 2 the module list
            // and field 4 the end time. A text with fewer than five fields throws here, and the
            // catch below turns that into the invalid-licence error.
            final String[] parts = LicenceHelper.LC1.split("\\|");
            if (!parts[4].trim().isEmpty()) {
                // Parsed without a trim, even though the emptiness test above trims. Surrounding
                // spaces around a number therefore raise NumberFormatException, which is reported
                // as an invalid licence.
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!__LICENCE_VERSION.equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            // The separators on either side are optional in this pattern. It therefore matches any
            // entry containing the module name as a substring, not only an exact entry.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // This runs only after the end time has been read above. Running it earlier would
            // always see zero and skip the expiry check.
            checkLicence();
            LicenceHelper.printLicence(parts);
        } catch (final LicenceException le) {
            // Rethrown as is so the specific licence message is kept. Otherwise the generic
            // handler below would wrap it as an invalid licence.
            throw le;
        } catch (final Exception ue) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ue);
        }

    }

    /**
     * Do not allow instantiation of this class
     */
    private DslUtils() {
    }

    /**
     * Clean spaces in an String. The text is trimmed, then each tabulation,
     * line break or other whitespace character is transformed into a space.
     * 
     * @param text The text to clean.
     * @return The cleaned text. Never <code>null</code> except when the given
     *         text is <code>null</code>. May be empty.
     */
    public static final String skipUnusefulSpaces(String text) {
        final String result;
        if (text == null) {
            result = null;
        } else {
            // The reassignment only changes the local copy, never the caller's string.
            text = text.trim();
            if (text.length() == 0) {
                result = "";
            } else {
                // Only single characters are replaced, and runs are not collapsed. For example,
                // "a\t\nb" becomes "a  b", with two spaces.
                result = text.replaceAll("\\s", " ");
            }
        }
        return result;
    }

    /**
     * Ignore spaces.
     * 
     * @param source The source to read.
     * @param continueContext <code>true</code> if skipped characters should be
     *            cleared from the source.
     * @return The number of spaces skipped.
     * @throws IOException An error occurred.
     */
    public static int skipSpaces(final AdvancedReader source, final boolean continueContext) throws IOException {
        int count = 0;
        int read;
        // -1 marks the end of the stream. Stopping there leaves nothing to unread.
        while ((read = source.read()) != -1) {
            if (!Character.isWhitespace(read)) {
                // The first non-whitespace character is pushed back, so the next read starts on
                // it.
                source.unread(1);
                break;
            }
            count++;
            if (continueContext) {
                // Only whitespace that was consumed is cleared. The pushed-back character is kept.
                source.clearLast(1);
            }
        }
        return count;
    }

    /**
     * Checks that given type is not excluded.
     * 
     * @param excludedTypes Excluded types. May be <code>null</code> or empty.
     * @param resolvedType Type to check.
     * @return <code>true</code> if at least a parent or the type is excluded,
     *         <code>false</code> either.
     */
    public static boolean isTypeExcluded(final Set<Class<?>> excludedTypes, final Class<?> resolvedType) {
        final boolean result;
        if (excludedTypes == null || excludedTypes.isEmpty()) {
            result = false;
        } else {
            // The exact lookup in the set is tried first, before the linear scan over assignable
            // types.
            result = excludedTypes.contains(resolvedType) || isParentTypeExcluded(excludedTypes, resolvedType);
        }
        return result;
    }

    /**
     * Find the lexer containing a matching starting point. This method is based
     * on several considerations. It first searches for the most complete
     * matching start term. If several terms provide complete match, then the
     * one with the highest priority will be kept. If several terms are
     * equivalent (same number of match characters, and same priority), then a
     * parsing exception will be thrown.
     * 
     * @param parser The current parsing context.
     * @param candidates The lexers to test.
     * @param continueContext If <code>true</code> and the situation does not
     *            allow a match, then the context should not be changed.
     *            Otherwise, an exception is thrown..
     * @return The result of the lexing. <code>null</code> when nothing matched
     *         and <code>continueContext</code> is <code>true</code>.
     * @exception IOException The stream could not be read.
     * @exception DslException The starting of the term was not found.
     */
    public static LexerParser identify(final LexerParser parser, final Collection<Lexer> candidates,
            final boolean continueContext) throws IOException, DslException {
        int matchLength = -1;
        LexerParser bestFound = null;
        Matcher bestMatcher = null;
        // Every candidate is tried from this same position. The mark is restored after each one.
        final int marked = parser.getSource().putMark();
        for (final Lexer candidate : candidates) {
            // Leading whitespace is never part of a start term, so it is skipped before matching.
            // The rewind below restores it, so it is skipped again for each candidate.
            skipSpaces(parser.getSource(), false);
            final LexerParser currentParser = candidate.getParser(parser);
            final Matcher currentMatcher = currentParser.resolveStart();
            // A matcher that is already open higher up, or that is excluded, is skipped. This
            // prevents a lexer from re-entering itself at the same position.
            if (!(parser.getParsingContext().isAlreadyInHierarchy(currentMatcher) || parser.getParsingContext()
                    .isExcluded(currentMatcher))) {
                final int currentLength = currentMatcher.match(MatchingPhase.START, true);
                if (currentLength >= 0) {
                    // This test comes before the replacement test below. Two candidates with the
                    // same length and the same priority are rejected even when a later candidate
                    // would beat both. It cannot be reached before a best match exists, because
                    // the initial length of -1 never equals a valid length.
                    if (currentLength == matchLength
                            && currentMatcher.getLexerMatcher().getPriority() == bestMatcher.getLexerMatcher().getPriority()) {
                        // We have an ambiguity
                        throw new DslMatchException(new MessageInfo(DslMessages.DSL_START_WITH_SAME_WEIGHT, bestFound
                                .getLexer().getId(), candidate.getId()), parser.getSource().getLineNumber(), parser
                                .getSource().getColumnNumber());
                    }
                    // A longer match always wins. Priority only breaks ties between matches of the
                    // same length. For example, lengths 3 and 5 keep the length-5 candidate
                    // whatever their priorities are.
                    if (currentLength > matchLength
                            || (currentLength == matchLength && currentMatcher.getLexerMatcher().getPriority()
                                    .hasPriorityOn(bestMatcher.getLexerMatcher().getPriority()))) {
                        matchLength = currentLength;
                        bestFound = currentParser;
                        bestMatcher = currentMatcher;
                    }
                }
            }
            // Rewinding after each candidate keeps each trial independent. The winner is moved
            // forward again by toEndOfMatch below.
            parser.getSource().returnToMark(marked);
        }
        if (bestFound == null) {
            // Rewind and throw an exception or not
            parser.getSource().returnToMark(marked);
            if (!continueContext) {
                // Read next terms just to get them in exception message.
                final StringBuilder terms = new StringBuilder();
                final int current = parser.getSource().putMark();
                skipSpaces(parser.getSource(), false);
                final int firstLine = parser.getSource().getLineNumber();
                final int firstCol = parser.getSource().getColumnNumber();
                int read;
                // Characters that are already cached are included, so the message shows what the
                // candidates saw.
                while ((read = parser.getSource().readFromCache()) != -1) {
                    terms.append((char) read);
                }
                // Construct exception details
                parser.getSource().readUntil(terms, WhitespaceCharDetector.WHITE_SPACE_DETECTOR);
                // The position is restored before throwing, so the caller can still report or
                // recover at this point.
                parser.getSource().returnToMark(current);
                throw new DslMatchException(new MessageInfo(DslMessages.DSL_UNEXP, terms), firstLine, firstCol);
            }
        } else {
            // Store the matcher
            bestMatcher.toEndOfMatch();
            // Recording the completed match is what lets the hierarchy check above reject a nested
            // use of this matcher.
            parser.getParsingContext().pushCompletedMatch(bestMatcher);
        }
        return bestFound;
    }

    /**
     * Check end of match for a term.
     * 
     * @param parser The parser associated to the content to verify.
     * @exception IOException The input could not be read properly.
     * @exception DslException The content does not match the ending texts.
     * @see LexerParser#getParsingContext()
     */
    public static void matchEnd(final LexerParser parser) throws IOException, DslException {
        // Without a continueContext flag, a missing end always throws.
        matchEnd(parser, false);
    }

    /**
     * Check end of match for a term.
     * 
     * @param parser The parser associated to the content to verify.
     * @param continueContext If <code>true</code> and the situation does not
     *            allow a match, then the context should not be changed.
     *            Otherwise, an exception is thrown..
     * @return <code>true</code> if match ended properly
     * @exception IOException The input could not be read properly.
     * @exception DslException The content does not match the ending texts.
     * @see LexerParser#getParsingContext()
     */
    public static boolean matchEnd(final LexerParser parser, final boolean continueContext) throws IOException, DslException {
        // A null end matcher means this lexer has no closing text, so the match is accepted
        // without reading anything.
        final Matcher endMatcher = parser.resolveEnd();
        final boolean result;
        // First, try to find the closing
        if (endMatcher != null) {
            // Unlike identify, whitespace is not skipped first. Any skipping is left to the
            // matcher.
            final int matchLength = endMatcher.match(MatchingPhase.END, true);
            if (matchLength >= 0) {
                // Matched. Validate
                endMatcher.toEndOfMatch();
                parser.getParsingContext().pushCompletedMatch(endMatcher);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Matched end for lexer " + parser.getLexer().getId() + '.');
                }
                result = true;
            } else {
                // Not matched.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Match end failed for lexer " + parser.getLexer().getId() + '.');
                }
                if (!continueContext) {
                    // Unexpected
                    final StringBuilder terms = new StringBuilder();
                    // Only the next whitespace-delimited word is read, to show in the message. The
                    // source is then rewound.
                    final int current = parser.getSource().putMark();
                    skipSpaces(parser.getSource(), false);
                    parser.getSource().readUntil(terms, WhitespaceCharDetector.WHITE_SPACE_DETECTOR);
                    parser.getSource().returnToMark(current);
                    // The position is taken after the rewind, so it points at the unmatched text.
                    throw new DslMatchException(new MessageInfo(DslMessages.DSL_UNEXP, terms), parser.getSource()
                            .getLineNumber(), parser.getSource().getColumnNumber());
                }
                // With continueContext, a failed end leaves the source where it was and reports
                // false.
                result = false;
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Parser for lexer " + parser.getLexer().getId() + " has not ending match.");
            }
            result = true;
        }
        return result;
    }

    /**
     * Check whether a parent type is excluded. This method walks through
     * excluded types to detect one the given type is assignable to.
     * 
     * @param excludedTypes Excluded types. Never <code>null</code>.
     * @param resolvedType Type to check.
     * @return <code>true</code> if at least a parent is excluded,
     *         <code>false</code> either.
     */
    private static boolean isParentTypeExcluded(final Set<Class<?>> excludedTypes, final Class<?> resolvedType) {
        boolean result = false;
        for (final Class<?> excluded : excludedTypes) {
            // isAssignableFrom also covers interfaces and the type itself. An exclusion of Object
            // therefore excludes every type.
            if (excluded.isAssignableFrom(resolvedType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check licence is not expired. An exception is thrown when an expiration
     * date is provided in the licence and the current date is after it. This
     * method has no effect when no expiracy was found.
     */
    private static void checkLicence() {
        // Dates are expressed in milliseconds
        if (__LICENCE_ENDS > 0) {
            // The end value is compared with the wall clock in milliseconds since the epoch, so a
            // wrongly set system clock changes the outcome.
            if (System.currentTimeMillis() > __LICENCE_ENDS) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
        }
    }
}
