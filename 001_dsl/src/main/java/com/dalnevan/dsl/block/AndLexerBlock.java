/*
 * Defines a lexer block that matches a sequence of injectable sub-blocks in list order and gathers
 * what each one parses into a map, which its resolver then copies as properties onto the target
 * object. Loading the class runs a licence check on a signed licence string, covering its
 * signature, version, module list and expiry, and throws LicenceException if any of these fails.
 * At resolution time the resolver builds one ordered ObjectLexer. Its start matcher is an OR over
 * the first sub-block's lexers, and its blocks are wrappers around every sub-block. Each wrapper
 * puts its sub-result into the shared map under the sub-block's name, and the resolver's own
 * inject then applies that map entry by entry.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertyUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class AndLexerBlock extends AbstractLexerBlock {
    /**
     * UID
     */
    private static final long serialVersionUID = -5879812304630187095L;
    // blocks
    private List<LexerBlock> blocks;

    /**
     * Module name that must appear in the third pipe-separated field of the licence string, or
     * class loading fails.
     */
    private static final String __MODULE_NAME = "DSL";
    /**
     * Expected licence format version, compared with the second pipe-separated field.
     */
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry in epoch milliseconds, read from the fifth field; it stays 0 when that field is
     * blank, which checkLicence treats as no expiry.
     */
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs once at class initialisation. Any exception other than LicenceException is wrapped
        // as an invalid-licence LicenceException, so a failure here stops the class from being
        // used at all.
        try {
            // The signature step decrypts LicenceHelper.LC2 with the embedded RSA public key. The
            // result must equal, byte for byte, the SHA-256 digest of the UTF-8 bytes of
            // LicenceHelper.LC1.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                    Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generatePublic(publicKeySpec));

            // Déchiffrement pour le controle
            byte[] bdec = cipher.doFinal(LicenceHelper.LC2);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            if (!Arrays.equals(
                    bdec,
                    sha256.digest(LicenceHelper.LC1.getBytes(Charset
                            .forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_INVALID));
            }

            // Parse info licence
            String[] info = LicenceHelper.LC1.split("\\|");
            // If LC1 splits into fewer than five fields, this index throws and the outer catch
            // reports an invalid licence.
            if (!info[4].trim().isEmpty()) {
                // A non-numeric expiry field throws NumberFormatException, which is also turned
                // into an invalid-licence error.
                __LICENCE_ENDS = Long.parseLong(info[4]);
            }
            if (!__LICENCE_VERSION.equals(info[1])) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_VERSION, info[1]));
            }

            // The semicolons in the pattern are optional, so any field containing the module name
            // matches. For example, "CORE;DSL;WEB" passes.
            if (!info[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(
                        Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Check licence expirée
            checkLicence();

            // Reached only after the signature, version, module and expiry checks have all passed.
            LicenceHelper.printLicence(info);
        } catch (LicenceException lEx) {
            // Rethrown unchanged so the specific version, module or expiry message is not replaced
            // by the generic invalid-licence one.
            throw lEx;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(
                    Messages.MRE_LICENCE_INVALID), e);
        }

    }

    /**
     * Default constructor
     */
    public AndLexerBlock() {
        super();
    }

    /**
     * Constructor with block array
     * @param blocks values
     */
    public AndLexerBlock(List<LexerBlock> blocks) {
        // The list is kept by reference, so later changes to the caller's list are seen by this
        // block and by resolvers created afterwards.
        this();
        this.blocks = blocks;
    }

    public List<LexerBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<LexerBlock> blocks) {
        this.blocks = blocks;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalnevan.dsl.block.LexerBlock#getResolver(com.dalnevan.dsl.grammar.Grammar)
     */
    @Override
    public LexerBlockResolver getResolver(Grammar grammar) throws DslException {
        // Each call builds a new resolver with its own ObjectLexer and random id, from the blocks
        // list as it is at that moment.
        return new AndBlockResolver(grammar);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Adds MBeanUtils.computeHashCodeNoOrder over the sub-blocks to the superclass hash, in
        // step with the collection comparison used in equals.
        return super.hashCode() + MBeanUtils.computeHashCodeNoOrder(getBlocks());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two blocks are equal when the superclass comparison holds and MBeanUtils finds both
        // sub-block lists equivalent.
        if (super.equals(obj)
                && MBeanUtils.isCollectionsEquivalent(getBlocks(),
                        ((AndLexerBlock) obj).getBlocks())) {
            return true;
        }
        return false;
    }

    /**
     * Resolver that compiles the sub-blocks into a single ordered ObjectLexer producing a HashMap.
     * The consume/isExcluded pair depends on the parser field, which consume sets.
     */
    protected class AndBlockResolver
            extends AbstractLexerBlockResolver {
        /**
         * UID
         */
        private static final long serialVersionUID = 1L;
        // Lexer uniq & ordonné :
        private final ObjectLexer lexer = new ObjectLexer();

        // parent
        LexerParser parser;

        /**
         * Constructor
         * @param grammar grammar
         * @throws DslException si pb compilation
         */
        protected AndBlockResolver(Grammar grammar)
                throws DslException {
            // Init l'objectLexer
            lexer.setId("AND-LEXER-BLOCK-" + UUID.randomUUID().toString());
            // Ordered so the sub-blocks are matched in list order. The lexer is marked non-root
            // because it only runs inside a parent parse.
            lexer.setOrdered(true);
            lexer.setRoot(false);
            // HashMap is the result type: every wrapper's inject puts entries into it, and this
            // resolver's inject casts parser.getResult() back to it.
            lexer.setType(HashMap.class);
            // Init start
            List<Lexer> lexers = blocks.get(0).getResolver(grammar)
                    .resolveLexers(grammar);
            // The first sub-block decides where the sequence can start. blocks must therefore be
            // non-empty, and if that block resolves to no lexers the AND block cannot be entered
            // and construction fails.
            if (lexers.isEmpty()) {
                throw new DslException(new MessageInfo(
                        DslMessages.DSL_START_UNRESOLVED, "AND-LEXER-BLOCK"));
            }
            // The start matcher is an OR over the first block's lexers. Its OrMatcher's
            // toBeginParse rewinds whichever sub-matcher matched back to the start of its match,
            // so the ordered lexer can re-read the first block from its beginning.
            OrLexerMatcher orLexerMatcher = new OrLexerMatcher() {
                /**
                 * UID
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public Matcher getMatcher(LexerParser parser)
                        throws DslException {
                    return new OrMatcher(parser) {
                        /**
                         * UID
                         */
                        private static final long serialVersionUID = 1L;

                        // Rewinds to the start of the current match, if any
                        @Override
                        public void toBeginParse() {
                            // isMatched is a Boolean that may be null before any attempt, so it is
                            // null-checked before unboxing; with no match nothing is rewound.
                            if (isMatched() != null && isMatched()) {
                                getMatchedMatcher().toStartOfMatch();
                            }
                        }
                    };
                }
            };
            orLexerMatcher.setSubLexers(lexers);
            lexer.setStart(orLexerMatcher);
            // test block injectable donc initialisé
            List<LexerBlock> injectables = new ArrayList<LexerBlock>(
                    blocks.size());
            // Every sub-block must implement InjectableLexerBlock. The first one that does not
            // aborts construction with AND_LEXER_BLOCK_NOT_INJECTABLE.
            for (final LexerBlock block : blocks) {
                if (block instanceof InjectableLexerBlock == false) {
                    throw new DslException(new MessageInfo(
                            new MessageCode.DynamicMessageCode(
                                    "AND_LEXER_BLOCK_NOT_INJECTABLE",
                                    "AndLexerBlock only supports injectable sub-blocks for the moment.")));
                }
                // Each sub-block is wrapped so that its resolver's inject writes into the shared
                // result map rather than setting a property on an object.
                injectables.add(new InjectableLexerBlockWrapper(
                        (InjectableLexerBlock) block) {
                    /**
                     * UID
                     */
                    private static final long serialVersionUID = 1L;

                    /*
                     * (non-Javadoc)
                     * @see
                     * com.dalnevan.dsl.block.InjectableLexerBlockWrapper#getResolver
                     * (com.dalnevan.dsl.grammar.Grammar)
                     */
                    @Override
                    public LexerBlockResolver getResolver(Grammar grammar)
                            throws DslException {
                        // Passing this as the block makes getBlock on the resolver return the
                        // injectable wrapper, which is what the inject override casts and reads.
                        return new LexerBlockResolverWrapper(this, getWrapped()
                                .getResolver(grammar)) {
                            /**
                             * UID
                             */
                            private static final long serialVersionUID = 1L;

                            /*
                             * (non-Javadoc)
                             * @see com.dalnevan.dsl.block.LexerBlockResolverWrapper
                             * #inject(java.lang.Object,
                             * com.dalnevan.dsl.lexer.LexerParser)
                             */
                            @Override
                            public void inject(Object obj, LexerParser parser)
                                    throws UtilsException {
                                // Only sub-blocks with a property definition leave an entry. The
                                // value is the sub-parser's result, keyed by the sub-block name;
                                // for example, name "port" with result 8080 gives port=8080.
                                if (((InjectableLexerBlock) getBlock())
                                        .getProperty() != null) {
                                    // Place les objects comme propriété dans un
                                    // object map
                                    ((Map<String, Object>) obj).put(
                                            ((InjectableLexerBlock) getBlock())
                                                    .getName(),
                                            parser.getResult());
                                }
                            }
                        };
                    }
                });
            }
            // The wrappers keep the same order as blocks, which the ordered lexer relies on.
            lexer.setBlocks(injectables);
        }

        /*
         * (non-Javadoc)
         * @see com.dalnevan.dsl.block.AbstractLexerBlockResolver#
         * internalResolveLexers(com.dalnevan.dsl.grammar.Grammar)
         */
        @Override
        protected List<Lexer> internalResolveLexers(Grammar grammar)
                throws DslException {
            // Returns a new one-element list holding the lexer built in the constructor, so
            // repeated calls always yield that same lexer.
            List<Lexer> lexers = new ArrayList<Lexer>(1);
            lexers.add(lexer);
            return lexers;
        }

        /*
         * (non-Javadoc)
         * @see com.dalnevan.dsl.block.AbstractLexerBlockResolver#inject(java.lang.Object,
         * com.dalnevan.dsl.lexer.LexerParser)
         */
        @Override
        public void inject(Object obj, LexerParser parser)
                throws UtilsException {
            // Result is a map of property name to value
            for (Map.Entry<String, Object> entry : ((HashMap<String, Object>) parser
                    .getResult()).entrySet()) {
                // Each collected entry becomes a named property on obj; for example, {port=8080}
                // leads to PropertyUtils.set(obj, "port", 8080). HashMap iteration order is
                // unspecified.
                PropertyUtils.set(obj, entry.getKey(), entry.getValue());
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlockResolver#consume(com.dalnevan.dsl.
         * lexer.LexerParser)
         */
        @Override
        public void consume(LexerParser parser)
                throws DslException {
            // The parser is saved before delegating because isExcluded needs it, so consume must
            // run before isExcluded.
            this.parser = parser;
            super.consume(parser);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlockResolver#isExcluded(com.dalnevan
         * .dsl.matcher.Matcher)
         */
        @Override
        public boolean isExcluded(Matcher matcher)
                throws DslException {
            // Exclusion is decided by the hierarchy of the parser saved in consume.
            return parser.isExcludedFromHierarchy(matcher);
        }

        /*
         * (non-Javadoc)
         * @see com.dalnevan.dsl.block.LexerBlockResolver#getBlock()
         */
        @Override
        public LexerBlock getBlock() {
            // Reports the enclosing AndLexerBlock, not a sub-block.
            return AndLexerBlock.this;
        }
    }

    private static void checkLicence() {

        // An expiry of 0 means no limit. Otherwise it throws once the current time is past the
        // stored millisecond value; it is only called from the static initialiser.
        if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
            throw new LicenceException(new MessageInfo(
                    Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
