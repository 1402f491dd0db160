/*
 * Parses a region of the source with a configured block, then treats the text of that result as
 * fresh input and parses it again with the grammar's lexer for a configured type. The parser built
 * by getParser consumes the block and its end matcher on the outer source. It then swaps in a
 * ParsingContext over a StringReader by overriding getParsingContext, so that the second parse
 * reads only that text. Errors from the second parse are shifted back onto outer line and column
 * numbers before being rethrown. A block must be set before resolveType, validate or getParser are
 * used.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMatchException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Parses a whole block, then parses the text of its result again.
 * <p>
 * The first parsing is done by the {@link #setBlock(LexerBlock) block}, the text of its result is then parsed with the
 * lexer of the configured type.
 * <p>
 * This lexer doesn't support auto-complete.
 */
public class SubParseLexer extends AbstractLexer {

    private static final long serialVersionUID = -3499725629506905334L;

    private static final Log LOG = LogFactory.getLog(AbstractLexerParser.class.getName());

    private InjectableLexerBlock block;

    private Class<?> type;
    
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
            // epoch milliseconds, or blank for none.
            String[] lc1Parts = LicenceHelper.LC1.split("\\|");
            if (!lc1Parts[4].trim().isEmpty())
                licenceEnds = Long.parseLong(lc1Parts[4]);
            
            if (!licenceVersion.equals(lc1Parts[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lc1Parts[1]));
            // Passes whenever field 2 contains the module name, for example "A;DSL" or just "DSL".
            if (!lc1Parts[2].matches(".*\\;?" + moduleName + "\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, moduleName));
            checkLicence();
            LicenceHelper.printLicence(lc1Parts);
        } catch (LicenceException e) {
            // Any exception leaving this static initializer keeps the class from initialising;
            // non-licence ones are wrapped as an invalid licence.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    public InjectableLexerBlock getBlock() {
        return block;
    }

    public void setBlock(LexerBlock block) {
        // The cast happens here, so a block that is not an InjectableLexerBlock fails with
        // ClassCastException at configuration time.
        this.block = (InjectableLexerBlock) block;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        // Used only in subParse, to look up the lexer for the second parse; validate checks only
        // the block.
        this.type = type;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public Class<?> resolveType(Grammar grammar) throws DslException {

        if (block == null)
            throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, getId()));
        // The result type is taken from the block's resolveLexerType, not from type.
        return block.resolveLexerType(grammar);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void validate(Grammar grammar) throws DslException {
        if (block == null)
            throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NULL_BLOCK, getId()));
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public LexerParser getParser(LexerParser parentParser) throws DslException {
        return new AbstractLexerParser(parentParser) {

            private static final long serialVersionUID = 1L;

            // Built together with the parser, so getParser needs a non-null block; validate
            // reports a missing block as DSL_VAL_NULL_BLOCK before that.
            private final LexerBlockResolver resolver = SubParseLexer.this.block.getResolver(parentParser.getGrammar());

            /**
             * The new parsing context in the case of sub-parsing.
             */
            private ParsingContext newPc;

            @Override
            protected Object internalParse() throws DslException, IOException {

                // First pass: the resolver picks and consumes the block's lexer on the outer
                // source, and its result is turned into text with toString.
                LexerParser parser = resolver.identifyAndConsume(this, false);
                parser.parse();

                String s = parser.getResult().toString();
                // The end is matched here, while the outer source is still the current one, before
                // subParse switches the context.
                DslUtils.matchEnd(this);

                Object result = subParse(parser, s);

                // The sub-parse result, not the block's text, is injected into the start matcher
                // and, when there is one, the end matcher.
                resolveStart().injectResult(result);
                if (resolveEnd() != null)
                    resolveEnd().injectResult(result);
                return result;
            }

            /**
             * Sub-parses the given string.
             * 
             * @param subParser Parser of the block the string comes from, used to locate errors.
             * @param textToParse String to parse.
             * @return Result parsed.
             * @throws IOException If an I/O exception occurs.
             * @throws DslException If there are syntactic problems.
             */
            private Object subParse(LexerParser subParser, String textToParse) throws IOException, DslException {

                if (LOG.isDebugEnabled())
                    LOG.debug("Sub Parsing: " + textToParse);
                try {
                    AdvancedReader stringReader = new AdvancedReader(new StringReader(textToParse));
                    // Until the finally clause, getParsingContext returns this context, so
                    // identify and the resolved parser read from the string; the grammar stays the
                    // same.
                    newPc = new ParsingContext(getParsingContext().getGrammar(), stringReader);
                    LexerParser resolvedParser = DslUtils.identify(this,
                            getGrammar().getLexerFromType(SubParseLexer.this.type, null, null), false);
                    resolvedParser.parse();

                    return resolvedParser.getResult();
                } catch (DslMatchException e) {

                    int line = super.getSource().getLineNumberAtMark(subParser.getParseStartMark());
                    int col = super.getSource().getColumnNumberAtMark(subParser.getParseStartMark());
                    // The message, with its parameters, and the cause are carried into the new
                    // exception, which keeps the match-failure type; only the position is shifted.
                    throw new DslMatchException(e.getMessageInfo(), e.getLine()
                            .intValue()
                            + line - 1,
                            e.getLine().intValue() == 1 ? e.getColumn().intValue() + col - 1 : e.getColumn()
                                    .intValue(), e);
                } catch (DslException e) {

                    // Same shift for every other DSL error; one without a position keeps none.
                    int line = super.getSource().getLineNumberAtMark(subParser.getParseStartMark());
                    int col = super.getSource().getColumnNumberAtMark(subParser.getParseStartMark());
                    throw new DslException(e.getMessageInfo(), e.getLine() == null ? null : Integer.valueOf(e.getLine()
                            .intValue()
                            + line - 1),
                            e.getLine() == null || e.getLine().intValue() != 1 ? e.getColumn() : Integer.valueOf(e.getColumn()
                                    .intValue() + col - 1), e);
                } finally {
                    // Cleared even on failure, so later calls on this parser see the outer context
                    // again.
                    newPc = null;
                }
            }

            @Override
            public ParsingContext getParsingContext() {
                // Non-null only while subParse is running.
                if (newPc != null)
                    return newPc;
                return super.getParsingContext();
            }

            @Override
            public Lexer getLexer() {
                return SubParseLexer.this;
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
    
    private static void checkLicence() {
        if (licenceEnds > 0 && System.currentTimeMillis() > licenceEnds)
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }

}
