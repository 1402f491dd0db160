/*
 * Parses a structured entity whose result object is created by the grammar's object creator. The
 * parser instantiates the result, lets the start matcher inject into it, and consumes sub-fields
 * through the configured lexer blocks. It then matches the end and injects that too. When ordered,
 * blocks are drained one after another; otherwise a single OrLexerBlock tries them all at each
 * step, and validation forbids a lexer from appearing in more than one block. A pluggable listener
 * is called after the start, after each block, after the end and at the end of parsing. While a
 * block is consumed, its resolver also decides which matchers are excluded from the hierarchy.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.block.OrLexerBlock;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * A lexer for multi-fields entity (resulting type is not a primitive but an actual Object). <br/>
 * Any type is accepted provided it is accessible by the result creator. This lexer does not actually create
 * the result but delegates that to the {@link com.dalnevan.dsl.grammar.ObjectCreator}.
 * <p/><b>NOTE:</b> a multi-fields entity is built to have a start (head) and a end (tail) punctuation
 * characters or patterns, with optional sub-fields (blocks, refered to as lexer blocks). When {@link #ordered}
 * is set, blocks are resolved one after the other. Otherwise, when there are several blocks, they
 * are resolved with an {@link com.dalnevan.dsl.block.OrLexerBlock}.
 *
 *
 * @see Lexer
 * @see com.dalnevan.dsl.block.LexerBlock
 *
 */
public class ObjectLexer extends AbstractLexer {

    /** Serial UID. */
    private static final long serialVersionUID = -6879330237186589217L;

    /** the type (class) of the resulting value. */
    private Class<?> type;

    /** whether blocks are resolved one after the other, in declaration order. */
    private boolean ordered;

    /** the blocks (sub-fields) of the entity. */
    private List<LexerBlock> blocks;

    /** the type (class) of the lexer listener passed to the object lexer parser. */
    private Class<? extends ObjectLexerListener> objectLexerListenerClass;

    /**
     * Indicates if this rule is ordered.
     * @return the value of {@link #ordered}
     */
    @Override
    public boolean isOrdered()  {
        return ordered;
    }

    /**
     * Switches both validate and handleBlocks between sequential and aggregated block handling.
     */
    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Resulting type is defined by {@link #type}.
     * @see com.dalnevan.dsl.lexer.Lexer#resolveType(Grammar)
     */
    @Override
    public Class<?> resolveType(Grammar grammar) {
        // May be null if setType was never called; the value is passed unchanged to the object
        // creator's newInstance.
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public List<LexerBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<LexerBlock> blocks) {
        // The list is stored by reference, so later changes by the caller are seen by validation
        // and by parsers.
        this.blocks = blocks;
    }

    public Class<? extends ObjectLexerListener> getObjectLexerListenerClass() {
        return objectLexerListenerClass;
    }

    public void setObjectLexerListenerClass(Class<? extends ObjectLexerListener> objectLexerListenerClass ) {
        this.objectLexerListenerClass = objectLexerListenerClass;
    }

    /**
     * Validates lexer definition wrapped by the parent grammar. <br/>
     * &nbsp;&nbsp;&nbsp;- item 1: a lexer can't be assigned to several blocks<br/>
     * @throws com.dalnevan.dsl.DslException
     */
    @Override
    public void validate(Grammar grammar) throws DslException {
        // Only unordered lexers are checked, because in that mode all blocks are merged into one
        // OrLexerBlock.
        if(!ordered) {
            // do not accept a lexer defined on several blocks, in un-ordered lexers
            HashMap<Lexer, LexerBlock> map = new HashMap<Lexer, LexerBlock>();
            // A null block list leaves nothing to check.
            if(blocks != null) {
                for (LexerBlock lexerBlock : blocks) {
                    for (Lexer lexer : lexerBlock.getResolver(grammar).resolveLexers(grammar)) {
                        if(map.containsKey(lexer)) {
                            // The message carries the duplicated lexer's id first and this object
                            // lexer's id second.
                            throw new DslException(new MessageInfo(DslMessages.DSL_VAL_LEXER_ASSIGNED_TO_SEVERAL_BLOCKS, lexer.getId(), getId()));
                        } else {
                            map.put(lexer, lexerBlock);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * Object lexer parser injects the start into the created result, then resolves blocks,
     * then matches and injects the end.
     *
     * @param parent The hierarchical parent.
     * @return The generated parser.
     * @throws com.dalnevan.dsl.DslException
     */
    @Override
    public LexerParser getParser(LexerParser parent) throws DslException {
        // A new parser is created on every call, and each one sets up its own listener in its
        // constructor.
        return new ObjectLexerParser(parent);
    }

    /**
     * An inner class, so every parser reads the type, ordered flag, blocks and listener class of
     * the lexer that created it.
     */
    protected class ObjectLexerParser extends AbstractLexerParser {

        private static final long serialVersionUID = 1L;

        /**
         * Non-null only while handleBlock is running, so that isExcludedFromHierarchy can apply
         * the current block's exclusions to nested parsing.
         */
        private LexerBlockResolver currentlyParsing = null;

        private ObjectLexerListener listener;

        protected ObjectLexerParser(LexerParser parent) throws DslException {
            super(parent);
            try {
                // With no listener class configured, the shared stateless default is used.
                // Otherwise a new instance is made for each parser, so listener state is not
                // shared between parses.
                if(objectLexerListenerClass == null) {
                    this.listener = DefaultObjectLexerListener.INSTANCE;
                } else {
                    this.listener = MBeanUtils.newInstance(objectLexerListenerClass);
                }
            } catch (UtilsException e) {
                // Listener creation failures are reported at the current source position.
                throw new DslException(e, getSource().getLineNumber(), getSource().getColumnNumber());
            }
        }

        /**
         * {@inheritDoc}
         * Overriden here to implement the particular behavior described in ObjectLexer documentation or super class.
         */
        @Override
        protected Object internalParse() throws DslException, IOException {
            try {
                // The result is created before the head is handled, so that the start matcher has
                // an object to inject into.
                Object object = instantiateResult();

                // handle head
                resolveStart().injectResult(object);

                // The listener sees the object after start injection and before any block has been
                // consumed.
                listener.afterStartMatch(this, resolveStart(), object);

                // handle blocks
                if(blocks != null && !blocks.isEmpty()) {
                    // With a null or empty block list, block handling is skipped entirely, so no
                    // mandatory-block check runs.
                    handleBlocks(object);
                }

                // if end was found, then handle tail
                DslUtils.matchEnd(this);

                // The end is injected and afterEndMatch is called only when this lexer has an end
                // matcher; atEnd below is called in every successful parse.
                if(resolveEnd() != null) {
                    resolveEnd().injectResult(object);
                    listener.afterEndMatch(this, resolveEnd(), object);
                }

                listener.atEnd(this, object);

                return object;
            } catch (DslException e) {
                // Caught first and rethrown unchanged, so a DslException keeps its own position.
                // Only UtilsException is wrapped with the current source position.
                throw e;
            } catch (UtilsException e) {
                throw new DslException(e, getSource().getLineNumber(), getSource().getColumnNumber());
            }
        }

        /**
         * Handles blocks: try to consume blocks while they match.
         * @param object The object to inject result to.
         * @throws UtilsException
         * @throws IOException
         */
        protected void handleBlocks(Object object) throws IOException, UtilsException {
            // blocks : get strategy depending on parent's definition, and handle them
            if(!ordered && blocks.size() != 1) {
                // all the same: use an OR block to handle them
                OrLexerBlock aggregator = new OrLexerBlock(blocks);
                // handleBlock keeps calling the aggregate until it identifies nothing, so every
                // block is tried at each step instead of in sequence. With unordered blocks A and
                // B, the input A B A is consumed in a single loop.
                handleBlock(object, aggregator);
            } else {
                // handle blocks one after the other
                for (LexerBlock block : blocks) {
                    // Ordered, or just one block: each block is drained in turn. Once the loop
                    // moves to the next block, earlier blocks are not tried again, so with ordered
                    // A then B the input A B A stops before the second A.
                    handleBlock(object, block);
                }
            }
        }

        private void handleBlock(Object object, LexerBlock block) throws IOException, UtilsException {
            // The resolver is obtained again for each call and kept in the field so its exclusions
            // apply while its sub-parsers run.
            currentlyParsing = block.getResolver(getGrammar());
            // attempt to resolve anything
            LexerParser identifiedParser = currentlyParsing.identifyAndConsume(this);
            // Each pass identifies a sub-parser and consumes its start, parses it, injects its
            // result into the object and notifies the listener. It stops when the resolver returns
            // null.
            while(identifiedParser != null) {
                identifiedParser.parse();
                currentlyParsing.inject(object, identifiedParser);
                listener.afterBlock(identifiedParser, block, object);
                identifiedParser = currentlyParsing.identifyAndConsume(this);
            }
            // The resolver's minimum-count rule is checked only after nothing more matches. The
            // error names this lexer's id, not the block.
            if(!currentlyParsing.isMinConsommationReached()) {
                throw new DslException(new MessageInfo(DslMessages.DSL_MANDATORY_BLOCK_NOT_FOUND, getLexer().getId()));
            }
            // Cleared so the finished block's exclusions no longer affect matching.
            currentlyParsing = null;
        }

        @Override
        protected void afterParse() throws DslException, IOException {
            try {
                // The fully built result is handed back to the object creator for its end-of-parse
                // step; creator failures are given the current source position.
                getGrammar().getObjectCreator().endOfParse(getResult(), this);
            } catch (UtilsException e) {
                throw new DslException(e, getSource().getLineNumber(), getSource().getColumnNumber());
            }
        }

        /**
         * Creates a blank instance of result type.
         * @return Newly created instance.
         */
        protected Object instantiateResult() throws UtilsException {
            // The object creator decides how the type is instantiated; this parser is passed so
            // the creator can read parsing context.
            return getGrammar().getObjectCreator().newInstance(type, this);
        }

        @Override
        public Lexer getLexer() {
            return ObjectLexer.this;
        }

        @Override
        public boolean isExcludedFromHierarchy(Matcher matcher) throws DslException {
            // A matcher is excluded when the inherited check excludes it or when the block being
            // consumed excludes it. Outside handleBlock, only the inherited check applies.
            if(super.isExcludedFromHierarchy(matcher)) {
                return true;
            }
            if(currentlyParsing != null && currentlyParsing.isExcluded(matcher)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Interface allowing listening to the ObjectLexer parsing process.
     */
    public static interface ObjectLexerListener extends Serializable {
        /**
         * Invoked after end of identifying the start.
         * @param parser
         * @param startMatcher The matcher that identified it.
         * @param object The partially constructed object.
         * @throws DslException
         */
        void afterStartMatch(LexerParser parser, Matcher startMatcher, Object object) throws DslException, IOException;
        /**
         * Invoked after a block was resolved and injected.
         * @param subParser The currently active parser, processed by the resolver, and householding the parsed result.
         * @param lexerBlock The block.
         * @param object The partially constructed object.
         * @throws DslException
         */
        void afterBlock(LexerParser subParser, LexerBlock lexerBlock, Object object) throws DslException, IOException;
        /**
         * Invoked after end of identifying the end.
         * @param parser The calling parser.
         * @param endMatcher The matcher that identified it.
         * @param object The completely constructed object.
         * @throws DslException
         */
        void afterEndMatch(LexerParser parser, Matcher endMatcher, Object object) throws DslException, IOException;
        /**
         * Invoked at end of parsing.
         * @param parser The calling parser
         * @param object The completely constructed object.
         * @throws DslException
         */
        void atEnd(LexerParser parser, Object object) throws DslException, IOException;
    }

    /**
     * Default listener, does nothing but just as a place holder.
     */
    public static class DefaultObjectLexerListener implements ObjectLexerListener {
        private static final long serialVersionUID = 1L;
        /**
         * The default listener has no state, so this one instance serves every parser that has no
         * listener class configured.
         */
        public static final DefaultObjectLexerListener INSTANCE = new DefaultObjectLexerListener();
        /**
         * {@inheritDoc}
         */
        @Override
        public void afterStartMatch(LexerParser parser, Matcher startMatcher, Object object) throws DslException, IOException {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void afterBlock(LexerParser subParser, LexerBlock lexerBlock, Object object) throws DslException, IOException {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void afterEndMatch(LexerParser parser, Matcher endMatcher, Object object) throws DslException, IOException {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void atEnd(LexerParser parser, Object object) throws DslException, IOException {
        }
    }

    // Licence verification, run once at class loading.
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    private static long __LICENCE_ENDS = 0;
    static{
        try{
             // The licence check is repeated here, so it runs when this class is initialised as
             // well. The RSA-decrypted LC2 must equal the SHA-256 digest of LC1 in UTF-8.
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
             // Field 4, when not blank, is parsed as a long end time in milliseconds. Field 1 must
             // be the licence version, and field 2 must match the pattern built around the module
             // name. Missing fields raise an index error, which is reported as an invalid licence.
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
                 // Kept separate from the generic catch so that version, module and expiry errors
                 // are not rewrapped as invalid-licence errors.
                 throw e;
         }catch (Exception e) {
                 throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
         }
     }
     private static void checkLicence() {
         // A value of 0 for the end disables the expiry test; the test is made only during static
         // initialisation.
         if(__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
             throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
         }
     }
}
