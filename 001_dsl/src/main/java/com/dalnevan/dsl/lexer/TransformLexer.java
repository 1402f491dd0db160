/*
 * Parses with whichever lexer the configured block offers, then post-processes that result.
 * resolveStart lazily builds an "or" start matcher over every lexer the block resolves, optionally
 * wrapped to change its weight, and caches it as the start. setBlock clears that cache, and the
 * public setStart and setEnd are disabled, so the start always derives from the block. The parser
 * from getParser takes the sub-lexer parser the or matcher chose, runs it, and returns the result
 * unchanged, injected into a new instance of type, or converted to type. When parsing finishes,
 * the grammar's object creator is told through endOfParse.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.AbstractMatcherWrapper;
import com.dalnevan.dsl.matcher.ChangeWeightLexerMatcher;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.dsl.matcher.MatcherListener;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Parses a block and transforms the result according to a given type.
 * <p>
 * Without a type, the result of the block is returned as is. With a type, the result is injected into a new instance
 * of the type when the block is injectable, otherwise it is converted to the type.
 * <p>
 * {@code addToMatchWeight} is the weight added to the start matcher, when not zero.
 * <p>
 * {@code priority} and {@code matcherListenerClass} are given to the start matcher.
 */
public class TransformLexer extends AbstractLexer {

    private static final long serialVersionUID = 1202945673879272958L;

    private Class<?> type;

    private LexerBlock block;

    /**
     * Like priority and matcherListenerClass, this is read only when resolveStart builds the start
     * matcher, so later changes take effect only after setBlock clears the cached one.
     */
    private Integer addToMatchWeight;

    private LexerMatcher.Priority priority = LexerMatcher.Priority.normal;

    private Class<? extends MatcherListener> matcherListenerClass;

    private static final String moduleName = "DSL";
    
    private static final String licenceVersion = "2";
    
    // default no licence expiration
    private static long licenceEnds = 0;
    
    static {
        try {
            // Runs once at class load: LC2, decrypted with the embedded RSA public key, must equal
            // the SHA-256 digest of LC1 in UTF-8, or the licence is invalid.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray())));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), 
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            
            // LC1 fields by '|' position: 1 is the version, 2 the modules and 4 the expiry in
            // epoch milliseconds, or blank for none; a missing or malformed field becomes an
            // invalid-licence error.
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
            // Any exception leaving this static initializer keeps the class from initialising.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    public LexerBlock getBlock() {
        return block;
    }

    public void setBlock(LexerBlock block) {
        this.block = block;
        // Clearing goes through super because the overridden setters throw; the cleared start
        // makes resolveStart rebuild the or matcher for the new block.
        super.setStart(null);
        super.setEnd(null);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public Class<?> resolveType(Grammar grammar) throws DslException {

        // An explicit type wins; otherwise validate guarantees that the block is injectable before
        // the cast below.
        if (type != null)
            return type;
        validate(grammar);
        return ((InjectableLexerBlock) block).resolveLexerType(grammar);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void validate(Grammar grammar) throws DslException {
        if (block == null)
            throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, getId()));
        // Without a type, the result type must come from an injectable block, because resolveType
        // casts to one.
        if (type == null)
            if (!(block instanceof InjectableLexerBlock))
                throw new DslException(new MessageInfo(DslMessages.DSL_INJECTABLE_BLOCK_TYPE_NULL, getId()));
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public LexerMatcher resolveStart(LexerParser lexerParser) throws DslException {

        // Returns the matcher cached by an earlier call.
        if (super.getStart() != null)
            return super.getStart();

        try {
            LexerBlockResolver resolver = block.getResolver(lexerParser.getGrammar());
            // An empty list means no lexer can begin this one, so there is nothing to build the or
            // matcher from.
            List subLexers = resolver.resolveLexers(lexerParser.getGrammar());
            if (subLexers.isEmpty())
                throw new DslException(new MessageInfo(DslMessages.DSL_START_UNRESOLVED, getId()));

            OrLexerMatcher orLexerMatcher = new OrLexerMatcher();
            orLexerMatcher.setSubLexers(subLexers);
            orLexerMatcher.setPriority(priority);
            orLexerMatcher.setListenerClass(matcherListenerClass);

            LexerMatcher result = orLexerMatcher;
            // Null and 0 both leave the or matcher unwrapped; for example, 3 wraps it so that 3 is
            // added to its weight.
            if (addToMatchWeight != null && addToMatchWeight.intValue() != 0)
                result = new ChangeWeightLexerMatcher(orLexerMatcher, addToMatchWeight.intValue());

            // Cached through super, which bypasses the throwing setStart override.
            super.setStart(result);
            return result;
        } catch (UtilsException e) {
            throw new DslException(e);
        }

    }

    @Override
    /**
     * Will throw {@link UnsupportedOperationException}.
     */
    public void setStart(LexerMatcher start) {
        // The start is always derived from the block in resolveStart, so it cannot be set
        // directly.
        throw new UnsupportedOperationException("TransformLexer#setStart");
    }

    @Override
    /**
     * Will throw {@link UnsupportedOperationException}.
     */
    public void setEnd(LexerMatcher end) {
        throw new UnsupportedOperationException("TransformLexer#setEnd");
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public LexerParser getParser(LexerParser parentParser) throws DslException {

        return new AbstractLexerParser(parentParser) {

            private static final long serialVersionUID = 1L;

            // Created with each parser, so a block must be set before getParser is called.
            private final LexerBlockResolver resolver = TransformLexer.this.block.getResolver(parentParser.getGrammar());

            @Override
            @SuppressWarnings("synthetic-access")
            protected Object internalParse() throws DslException, IOException {

                // The or matcher has already picked a sub-lexer when this runs, and that lexer's
                // parser is reused.
                LexerParser parser = getOrMatcher().getMatchedMatcher().getLexerParser();

                try {

                    parser.parse();

                    Object res = parser.getResult();
                    // No type means the result passes through untouched; an injectable block gets
                    // a new type instance; anything else goes through ConvertUtils.
                    if (TransformLexer.this.type == null)
                        return res;
                    else if (TransformLexer.this.block instanceof InjectableLexerBlock
                            && ((InjectableLexerBlock) TransformLexer.this.block).isInjectable()) {
                        // create & inject
                        res = getGrammar().getObjectCreator().newInstance(TransformLexer.this.type, this);
                        // The new instance and the sub-parser are handed to the block's resolver
                        // for injection.
                        resolver.inject(res, parser);
                        return res;
                    } else
                        return ConvertUtils.getDefaultInstance().convert(TransformLexer.this.type, res);
                } catch (DslException e) {
                    // Rethrown as is, keeping its own message and position.
                    throw e;
                } catch (UtilsException e) {
                    // Creation and conversion errors are placed at the start matcher's start mark,
                    // where the transformed text began.
                    int mark = resolveStart().getStartMark();
                    throw new DslException(e, Integer.valueOf(getSource().getLineNumberAtMark(mark)),
                            Integer.valueOf(getSource().getColumnNumberAtMark(resolveStart().getStartMark())));
                } catch (RuntimeException e) {
                    // Any other unchecked exception becomes a DslException with a RUNTIME_EXC code
                    // at that position, keeping the cause.
                    int mark = resolveStart().getStartMark();
                    throw new DslException(new MessageInfo(
                            new MessageCode.DynamicMessageCode("RUNTIME_EXC", "Unexpected Runtime Exception.")),
                            Integer.valueOf(getSource().getLineNumberAtMark(mark)),
                            Integer.valueOf(getSource().getColumnNumberAtMark(resolveStart().getStartMark())), e);
                }
            }

            /**
             * Returns the or matcher of the start matcher, unwrapping it when the start matcher is a wrapper.
             * 
             * @return The or matcher.
             * @throws DslException If the start matcher cannot be resolved.
             */
            private OrLexerMatcher.OrMatcher getOrMatcher() throws DslException {
                // resolveStart is either an OrMatcher itself or a wrapper around one when a
                // non-zero weight was added; any other shape fails the cast.
                return resolveStart() instanceof OrLexerMatcher.OrMatcher ? (OrLexerMatcher.OrMatcher) resolveStart()
                        : (OrLexerMatcher.OrMatcher) ((AbstractMatcherWrapper) resolveStart()).getWrapped();
            }

            @Override
            @SuppressWarnings("synthetic-access")
            protected void afterParse() throws DslException, IOException {
                try {
                    // Lets the object creator finish the result after parsing; its errors are
                    // reported at the current source position.
                    getGrammar().getObjectCreator().endOfParse(getResult(), this);
                } catch (UtilsException e) {
                    throw new DslException(e, Integer.valueOf(getSource().getLineNumber()),
                            Integer.valueOf(getSource().getColumnNumber()));
                }
            }

            @Override
            public Lexer getLexer() {
                return TransformLexer.this;
            }

            @Override
            public boolean isExcludedFromHierarchy(Matcher matcher) throws DslException {

                // A matcher is excluded when the inherited rules exclude it or when the block's
                // resolver does.
                if (super.isExcludedFromHierarchy(matcher))
                    return true;
                if (resolver.isExcluded(matcher))
                    return true;
                return false;
            }

        };
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Integer getAddToMatchWeight() {
        return addToMatchWeight;
    }

    public void setAddToMatchWeight(Integer addToMatchWeight) {
        this.addToMatchWeight = addToMatchWeight;
    }

    public LexerMatcher.Priority getPriority() {
        return priority;
    }

    public void setPriority(LexerMatcher.Priority priority) {
        this.priority = priority;
    }

    public Class<? extends MatcherListener> getMatcherListenerClass() {
        return matcherListenerClass;
    }

    public void setMatcherListenerClass(Class<? extends MatcherListener> matcherListenerClass) {
        this.matcherListenerClass = matcherListenerClass;
    }

    private static void checkLicence() {
        // Only the static block calls this, so expiry is checked once, at class load; licenceEnds
        // 0 means no expiry.
        if (licenceEnds > 0 && System.currentTimeMillis() > licenceEnds)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }

}
