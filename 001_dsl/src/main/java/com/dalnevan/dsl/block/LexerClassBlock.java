/*
 * Injectable lexer block bound to one Lexer instance, set through setLexer, with the lexer class
 * kept alongside it for display and equality. Its type comes from that lexer resolving against the
 * grammar. Each call to getResolver builds a new resolver that offers just that lexer, filtered by
 * the id and type excludes inherited from AbstractInjectableLexerBlock. Initializing this class
 * first initializes its superclasses, so their licence checks run before this class's own copy.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The Class LexerClassBlock.
 */
public class LexerClassBlock extends AbstractInjectableLexerBlock {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -8879625728058339923L;

    /** The lexer class. */
    private Class<Lexer> lexerClass;

    /** The lexer. */
    // Resolved
    private Lexer lexer;

    /** Module name in licence. */
    private static final String __MODULE_NAME = "DSL";

    /** Licence version expected. */
    private static final String __LICENCE_VERSION = "2";

    /** Licence end date. */
    private static long __LICENCE_ENDS = 0;

    static {
        // Repeats the superclass licence check; a failure here still stops this class from
        // initializing even when the superclass check passed.
        try {
            final Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = null;
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            cipherRSA.init(Cipher.DECRYPT_MODE, publicKey);
            if (!Arrays.equals(cipherRSA.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            final String[] elts = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!elts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(elts[4]);
            }

            if (!__LICENCE_VERSION.equals(elts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
            }

            if (!elts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(elts);
        } catch (LicenceException r) {
            throw r;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Name and class are joined with no separator. For example, name "kw" and class a.B give
        // "LexerClassBlock[kwclass a.B]" because Class.toString adds the "class " prefix, and a
        // null field prints "null".
        return this.getClass().getSimpleName() + '[' + getName() + this.lexerClass + ']';
    }

    /**
     * Gets the lexer class.
     *
     * @return the lexerClass
     */
    public Class<Lexer> getLexerClass() {
        return lexerClass;
    }

    /**
     * Sets the lexer class.
     *
     * @param lexerClass the new lexer class
     */
    public void setLexerClass(final Class<Lexer> lexerClass) {
        this.lexerClass = lexerClass;
    }

    /**
     * Gets the lexer.
     *
     * @return the lexer
     */
    public Lexer getLexer() {
        return this.lexer;
    }

    /**
     * Sets the lexer.
     *
     * @param a_lexer the lexer to set
     */
    public void setLexer(final Lexer a_lexer) {
        this.lexer = a_lexer;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.AbstractLexerBlock#resolveLexerType(com.dalnevan.dsl.grammar.Grammar)
     */
    @Override
    public Class<?> resolveLexerType(final Grammar grammar) throws DslException {
        // Uses the lexer instance, not lexerClass, so setLexer must have been called before the
        // type is resolved.
        return this.lexer.resolveType(grammar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LexerBlockResolver getResolver(final Grammar grammar) throws DslException {
        // Each call gets a new resolver with a consumption count of 0; the grammar argument is not
        // used here.
        return new LexerClassBlockResolver();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.AbstractInjectableLexerBlock#hashCode()
     */
    @Override
    public int hashCode() {
        // Adds the lexer class and instance to the inherited hash, matching the two extra fields
        // compared in equals.
        return super.hashCode() + MBeanUtils.computeHashCode(lexerClass) + MBeanUtils.computeHashCode(lexer);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.AbstractInjectableLexerBlock#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // The cast is reached only after super.equals returns true; both the class and the lexer
        // instance must then match through MBeanUtils.eq.
        if (super.equals(obj) && MBeanUtils.eq(lexerClass, ((LexerClassBlock) obj).lexerClass)
                && MBeanUtils.eq(lexer, ((LexerClassBlock) obj).lexer)) {
            return true;
        }

        return false;
    }

    /**
     * The Class LexerClassBlockResolver.
     *
     * @see com.dalnevan.dsl.block.LexerBlockResolver
     */
    public class LexerClassBlockResolver extends AbstractInjectableLexerBlockResolver {

        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 1L;

        /** The resolved. */
        private final List<Lexer> resolved;

        /**
         * Instantiates a new lexer class block resolver.
         */
        public LexerClassBlockResolver() {
            // Captures the outer lexer at construction, so a later setLexer does not change an
            // existing resolver's list.
            this.resolved = new ArrayList<>(1);
            this.resolved.add(lexer);
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.dalnevan.dsl.block.AbstractLexerBlockResolver#internalResolveLexers(com.dalnevan.dsl.grammar.Grammar)
         */
        @Override
        protected List<Lexer> internalResolveLexers(final Grammar a_grammar) throws DslException {
            // Returns the stored list itself, so a lexer removed by the inherited exclusion filter
            // stays removed and every later call yields an empty list.
            return this.resolved;
        }
    }

    /**
     * Check licence.
     */
    private static void checkLicence() {
        // Compares the end time with the system clock once, when this class initializes.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
