/*
 * Reads a token that must match a Java regular expression. Without a block, the parser grows a
 * buffer one character at a time. Each time the whole buffer matches and the optional validator
 * accepts it, a mark is recorded. The parser then rewinds and rereads up to the last mark, so the
 * longest accepted prefix wins. With a block, the block's resolver parses the token, its string
 * form must fully match the pattern, and the result keeps the block's type. The class runs the
 * same signed-licence check at initialisation.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.grammar.AdditionalValidator;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.MatchResult;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * A lexer that accepts Java regular expressions (see {@link Pattern}) to indentify blocks.
 * For instance :
 *<ul><li>
 * {@code [a-zA-Z]*} will match any string composed of letters (upper and lower case).</li>
 * <li>{@code [a-zA-Z\s]*} will match any string composed of letters (upper and lower case) and spaces.</li>
 * <li>{@code [\+\-]{0,1}[0-9]*} will match any string composed of an optional sign '+' or '-', followed by any digit.</li>
 * <li>{@code [\+\-]{0,1}[0-9]+} will match the same but will mandate at least one digit.</li>
 * </ul>
 *
 * <p/>When {@link #block} is {@code null}, the parser reads the input char after char and keeps the longest
 * string matching the pattern that is also accepted by the {@link #additionalValidator}, if any.<br/>
 * When {@link #block} is defined, identification is delegated to the block and the resulting token
 * must match the pattern.
 * <br/>Default resulting class is {@link String}.
 *
 *
 * @see Lexer
 * @see Pattern
 *
 */
public class RegexLexer extends AbstractLexer {

    /** Serial UID. */
    private static final long serialVersionUID = -6303696719924207426L;

    /** the java-regex pattern that must be matched */
    private String regex;

    /** the compiled java-regex pattern that must be matched */
    private Pattern pattern;

    /** the lexer to match against - if null, the parser takes the whole buffer char after char */
    private InjectableLexerBlock block;

    /** an additional attribute for dynamic verification */
    private Class<AdditionalValidator<String>> additionalValidator;

    /** an additional attribute for dynamic verification */
    private AdditionalValidator<String> additionalValidatorInst;

    /**
     * Indicates if this rule is ordered.
     * @return false
     */
    @Override
    public boolean isOrdered()  {
        return false;
    }

    public String getRegex() {
        return regex;
    }

    /**
     * Set the regex pattern.
     * @param regex
     */
    public void setRegex(String regex) {
        // The pattern is compiled at once, so an invalid regex fails here with a
        // PatternSyntaxException, and a null regex with a NullPointerException, rather than later
        // during parsing.
        this.regex = regex;
        this.pattern = Pattern.compile(regex);
    }

    public InjectableLexerBlock getBlock() {
        return block;
    }

    public void setBlock(LexerBlock block) {
        // The cast means any block that is not an InjectableLexerBlock fails here with a
        // ClassCastException; null is accepted and selects the buffer-based parsing.
        this.block = (InjectableLexerBlock)block;
    }

    public Class<AdditionalValidator<String>> getAdditionalValidator() {
        return additionalValidator;
    }

    public void setAdditionalValidator(Class<AdditionalValidator<String>> additionalValidator) throws UtilsException {
        // The validator is instantiated once, here, and that single instance is shared by every
        // parser of this lexer; passing null clears both the class and the instance.
        if(additionalValidator == null) {
            this.additionalValidatorInst = null;
        } else {
            this.additionalValidatorInst = MBeanUtils.newInstance(additionalValidator);
        }
        this.additionalValidator = additionalValidator;
    }

    /**
     * Resulting type is always String here (if no block) or the type supported by the block.
     * @see com.dalnevan.dsl.lexer.Lexer#resolveType(com.dalnevan.dsl.grammar.Grammar)
     */
    @Override
    public Class<?> resolveType(Grammar grammar) throws DslException {
        if(block == null) {
            return String.class;
        }
        // With a block, the declared type follows the block's lexer, so a non-String result is
        // possible.
        return block.resolveLexerType(grammar);
    }

    /**
     * {@inheritDoc}
     * @throws DslException
     */
    @Override
    public LexerParser getParser(LexerParser parent) throws DslException {
        return new AbstractLexerParser(parent) {

            private static final long serialVersionUID = 1L;

            // Resolved once, when the parser is created, using the parent's grammar; null selects
            // the buffer-based path.
            private final LexerBlockResolver resolver = block == null ? null : block.getResolver(parent.getGrammar());

            @Override
            protected Object internalParse() throws DslException, IOException {
                DslUtils.skipSpaces(getSource(), false);

                if(resolver == null) {
                    // create local string buffer and matcher
                    StringBuilder buffer = new StringBuilder();
                    // The matcher reads the StringBuilder directly and is reset after each append
                    // so it sees the new length.
                    Matcher matcher = pattern.matcher(buffer);

                    // attempts to resolve anything
                    int read;
                    int mark = -1;
                    boolean hasResolved = false;
                    while((read = getSource().read()) != -1) {
                        buffer.append((char)read);
                        matcher = matcher.reset(buffer);
                        // On a full match, the validator decides. MATCHED records a mark and keeps
                        // reading for a longer match. NOT_MATCHED stops. Any other result
                        // continues reading without marking. Example: pattern [0-9]+ and input
                        // "12a": "1" and "12" are marked, "12a" fails with no hit on end, the loop
                        // stops, and "12" is returned.
                        if(matcher.matches()) {
                            hasResolved = true;
                            MatchResult internalAdditionalResult = additionalValidatorInst == null ? MatchResult.MATCHED : additionalValidatorInst.validate(getParsingContext(), buffer.toString());
                            if(internalAdditionalResult == MatchResult.MATCHED) {
                                mark = getSource().putMark();
                                continue;
                            } else if (internalAdditionalResult == MatchResult.NOT_MATCHED) {
                                break;
                            }
                        } else if(matcher.hitEnd()) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    if(mark > 0) {
                        // The source is rewound to where parsing began and spaces are skipped
                        // again. Reading then stops at the last accepted mark, so characters read
                        // past it are given back to the source.
                        toStartOfParse();
                        // skip spaces again (now we really are at start)
                        DslUtils.skipSpaces(getSource(), false);
                        return new String(getSource().readUntilMark(mark));
                    }
                    // The end-of-input error is raised only when nothing ever matched and the
                    // input ran out while a match was still possible. Example: pattern "ab" with
                    // input "a" then end of input. Every other failure reports the buffer as
                    // unexpected text.
                    if(!hasResolved && matcher.hitEnd()) {
                        throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_EOF), getSource().getLineNumber(), getSource().getColumnNumber());
                    } else {
                        throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP, buffer.toString()), getSource().getLineNumber(), getSource().getColumnNumber());
                    }
                } else {
                    LexerParser lexerParser = resolver.identifyAndConsume(this, false);
                    lexerParser.parse();
                    Object result = lexerParser.getResult();
                    // A null result is tested as the empty string, so a pattern that accepts ""
                    // lets a null result through, and null is returned.
                    String strValue = result == null ? "" : result.toString();
                    if(!pattern.matcher(strValue).matches()) {
                        throw new DslException(new MessageInfo(DslMessages.DSL_UNEXP_CHAR, result), getSource().getLineNumber(), getSource().getColumnNumber());
                    }
                    return result;
                }
            }

            @Override
            public Lexer getLexer() {
                return RegexLexer.this;
            }

            @Override
            public boolean isExcludedFromHierarchy(com.dalnevan.dsl.matcher.Matcher matcher) throws DslException {
                if(super.isExcludedFromHierarchy(matcher)) {
                    return true;
                }
                // Equivalent to resolver != null && resolver.isExcluded(matcher): block exclusions
                // apply only when a block is configured.
                return !(resolver == null || !resolver.isExcluded(matcher));
            }
        };
    }

    // Licence verification, run once at class loading.
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;
    static{
        try{
             // The licence check is repeated for this class's initialisation. LC2 is decrypted
             // with the embedded public key and compared with the SHA-256 digest of LC1's UTF-8
             // bytes.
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
             // The fields of LC1 are split on '|'. Field 4 is an optional end time in
             // milliseconds, field 1 a required version and field 2 a list that must fit the
             // module pattern. Any parse or index error is caught below and reported as an invalid
             // licence.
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
                 // Licence errors pass through unchanged, so their specific message survives;
                 // other exceptions become an invalid-licence error with the cause attached.
                 throw e;
         }catch (Exception e) {
                 throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
         }
     }
     private static void checkLicence() {
         // Zero means no end time. Otherwise, the licence counts as expired once the current time
         // in milliseconds is later than that end.
         if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
             throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
         }
     }
}
