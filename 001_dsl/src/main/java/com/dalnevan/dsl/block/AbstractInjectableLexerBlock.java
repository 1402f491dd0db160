/*
 * Abstract lexer block that can inject its result into a named target and can filter out candidate
 * lexers by id or by resolved type. setName compiles the name into an IProperty through
 * ConfigDiscovery, and isInjectable reports whether that property exists. The two exclude setters
 * parse delimiter-separated strings into sets. The inner resolver reads those sets each time it
 * filters lexers or tests a matcher. Because the resolver is an inner class, it reads the outer
 * block's current fields at call time and hands the outer block to the parser on injection. A
 * static initializer verifies a signed licence string before the class can be used.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerInjectionStrategy;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.commons.RuntimeUtilsException;
import com.dalnevan.util.property.IProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * The Class AbstractInjectableLexerBlock.
 */
public abstract class AbstractInjectableLexerBlock extends AbstractLexerBlock implements InjectableLexerBlock {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -8879625728058339923L;

    /** The name. */
    private String name;

    /** The lexer type exclude. */
    private String lexerTypeExclude;

    /** The lexer id exclude. */
    private String lexerIdExclude;

    /** The injection strategy. */
    private LexerInjectionStrategy injectionStrategy;

    /** The property. */
    protected IProperty property;

    /** The lexer type exclude set. */
    protected Set<Class<?>> lexerTypeExcludeSet;

    /** The lexer id exclude set. */
    protected Set<String> lexerIdExcludeSet;

    /** Module name in licence. */
    private static final String __MODULE_NAME = "DSL";

    /** Licence version expected. */
    private static final String __LICENCE_VERSION = "2";

    /** Licence end date. */
    private static long __LICENCE_ENDS = 0;

    static {
        // Any exception leaving this static block fails class initialization, so the JVM reports
        // an ExceptionInInitializerError and the class cannot be used; LicenceException must be
        // unchecked for these throws to compile in an initializer.
        try {
            final Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = null;
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Builds an RSA public key from the embedded Base64 X.509 encoding; the decryption
            // below uses it on LC2.
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            cipherRSA.init(Cipher.DECRYPT_MODE, publicKey);
            // The licence is accepted only if decrypting LC2 with this key yields exactly the
            // SHA-256 digest of LC1's UTF-8 bytes, so any change to LC1 makes the arrays differ.
            if (!Arrays.equals(cipherRSA.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is pipe-separated, and this block reads field 1 as the version, field 2 as the
            // module list and field 4 as the end time. Since String.split drops trailing empty
            // strings, a blank last field only reaches index 4 if it holds whitespace. A missing
            // index fails through the generic catch as an invalid licence.
            final String[] elts = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!elts[4].trim().isEmpty()) {
                // A blank field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
                // expiry; otherwise the value is read as epoch milliseconds, and non-numeric text
                // fails as an invalid licence.
                __LICENCE_ENDS = Long.parseLong(elts[4]);
            }

            // The version must equal "2" exactly, with no trimming.
            if (!__LICENCE_VERSION.equals(elts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
            }

            // The semicolons are optional and the pattern is wrapped in .*, so the test passes
            // whenever the field contains DSL, e.g. "CORE;DSL;X" or just "DSL".
            if (!elts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Runs after parsing because it depends on __LICENCE_ENDS having been set.
            checkLicence();

            LicenceHelper.printLicence(elts);
        } catch (LicenceException r) {
            // Rethrown unchanged so the specific version, module or expiry message survives
            // instead of being replaced by the generic one below.
            throw r;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     * @throws UtilsException the utils exception
     */
    public void setName(final String name) throws UtilsException {
        // The name is stored before compiling, so a UtilsException from compile leaves the new
        // name paired with the previous property.
        this.name = name;
        if (this.name == null) {
            // With no property, isInjectable returns false.
            this.property = null;
        } else {
            this.property = ConfigDiscovery.getPropertyCompiler().compile(this.name);
        }
    }

    /**
     * Gets the property.
     *
     * @return the property
     */
    @Override
    public IProperty getProperty() {
        return this.property;
    }

    /**
     * Gets the injection strategy.
     *
     * @return the injectionStrategy
     */
    @Override
    public LexerInjectionStrategy getInjectionStrategy() {
        return injectionStrategy;
    }

    /**
     * Sets the injection strategy.
     *
     * @param injectionStrategy the injectionStrategy to set
     */
    public void setInjectionStrategy(final LexerInjectionStrategy injectionStrategy) {
        this.injectionStrategy = injectionStrategy;
    }

    /**
     * Gets the lexer type exclude.
     *
     * @return the lexerTypeExclude
     */
    public String getLexerTypeExclude() {
        return lexerTypeExclude;
    }

    /**
     * Gets the lexer id exclude.
     *
     * @return the lexerIdExclude
     */
    public String getLexerIdExclude() {
        return lexerIdExclude;
    }

    /**
     * Sets the lexer type exclude.
     *
     * @param lexerTypeExclude the lexerTypeExclude to set
     */
    public void setLexerTypeExclude(final String lexerTypeExclude) {
        this.lexerTypeExclude = lexerTypeExclude;
        if (StringUtils.isEmpty(this.lexerTypeExclude)) {
            this.lexerTypeExcludeSet = null;
        } else {
            // Splits on any of ; , : or |, so "a.B,c.D" yields two class names.
            final String[] classesStr = this.lexerTypeExclude.split("[;,:|]"); //$NON-NLS-1$
            // The set is assigned before the loop, so if a class fails to load, this field keeps
            // the classes loaded up to that point.
            this.lexerTypeExcludeSet = new HashSet<>();
            try {
                for (int i = 0; i < classesStr.length; i++) {
                    this.lexerTypeExcludeSet.add(MBeanUtils.forName(classesStr[i], true));
                }
            } catch (UtilsException e) {
                // The setter declares no checked exception, so a load failure surfaces as the
                // unchecked RuntimeUtilsException.
                throw new RuntimeUtilsException(e);
            }
        }
    }

    /**
     * Sets the lexer id exclude.
     *
     * @param lexerIdExclude the lexerIdExclude to set
     */
    public void setLexerIdExclude(final String lexerIdExclude) {
        this.lexerIdExclude = lexerIdExclude;
        if (StringUtils.isEmpty(this.lexerIdExclude)) {
            this.lexerIdExcludeSet = null;
        } else {
            // Ids stay plain strings with no trimming: "a;b|a" gives {a, b}, while " b" stays
            // distinct from "b".
            final String[] idsStr = this.lexerIdExclude.split("[;,:|]"); //$NON-NLS-1$
            this.lexerIdExcludeSet = new HashSet<>();
            for (int i = 0; i < idsStr.length; i++) {
                this.lexerIdExcludeSet.add(idsStr[i]);
            }
        }
    }

    /**
     * Checks if is injectable.
     *
     * @return true, if is injectable
     */
    @Override
    public boolean isInjectable() {
        // True exactly when the last setName call received a non-null name that compiled.
        if (this.property != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.AbstractLexerBlock#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only the four configured inputs on top of the superclass hash. The property and
        // the exclude sets are derived from those inputs, which keeps this consistent with equals.
        return super.hashCode() + MBeanUtils.computeHashCode(name) + MBeanUtils.computeHashCode(lexerTypeExclude)
                + MBeanUtils.computeHashCode(lexerIdExclude) + MBeanUtils.computeHashCode(injectionStrategy);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalnevan.dsl.block.AbstractLexerBlock#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // The casts run only after super.equals returns true, because && stops at the first false;
        // only the raw setter inputs are compared.
        if (super.equals(obj) && MBeanUtils.eq(name, ((AbstractInjectableLexerBlock) obj).name)
                && MBeanUtils.eq(lexerIdExclude, ((AbstractInjectableLexerBlock) obj).lexerIdExclude)
                && MBeanUtils.eq(lexerTypeExclude, ((AbstractInjectableLexerBlock) obj).lexerTypeExclude)
                && MBeanUtils.eq(injectionStrategy, ((AbstractInjectableLexerBlock) obj).injectionStrategy)) {
            return true;
        }

        return false;
    }

    /**
     * The Class AbstractInjectableLexerBlockResolver.
     *
     * @see com.dalnevan.dsl.block.LexerBlockResolver
     */
    protected abstract class AbstractInjectableLexerBlockResolver extends AbstractLexerBlockResolver {

        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 1L;

        /**
         * {@inheritDoc}
         * 
         * @see com.dalnevan.dsl.block.LexerBlockResolver#inject(java.lang.Object,
         *      com.dalnevan.dsl.lexer.LexerParser)
         */
        @Override
        public void inject(final Object object, final LexerParser parser) throws UtilsException {
            // Passes the enclosing block, not this resolver, to the parser along with the object
            // to inject.
            parser.injectResult(getBlock(), object);
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.dalnevan.dsl.block.LexerBlockResolver#resolveLexers(com.dalnevan.dsl.grammar.Grammar)
         */
        @Override
        public List<Lexer> resolveLexers(final Grammar grammar) throws DslException {
            // The base list is empty once a unique block has been consumed; otherwise the loop
            // removes each lexer that is excluded by id or by resolved type.
            final List<Lexer> lexers = super.resolveLexers(grammar);

            Lexer lexer;
            for (Iterator<Lexer> iter = lexers.iterator(); iter.hasNext();) {
                lexer = iter.next();
                if (idExcluded(lexer) || DslUtils.isTypeExcluded(lexerTypeExcludeSet, lexer.resolveType(grammar))) {
                    // Removal mutates the list returned by super. When internalResolveLexers hands
                    // back a stored list, as LexerClassBlockResolver does, the removal persists
                    // across calls.
                    iter.remove();
                }
            }

            return lexers;
        }

        /**
         * Id excluded.
         *
         * @param lexer the lexer
         * @return true, if successful
         */
        private boolean idExcluded(final Lexer lexer) {
            // A null set means no id exclude was configured, so nothing is excluded by id.
            return lexerIdExcludeSet != null ? lexerIdExcludeSet.contains(lexer.getId()) : false;
        }

        /**
         * Checks if is excluded.
         *
         * @param matcher the matcher
         * @return true, if is excluded
         * @throws DslException the dsl exception
         */
        @Override
        public boolean isExcluded(final Matcher matcher) throws DslException {
            // Applies the same id and type tests as resolveLexers, but to the lexer behind an
            // existing matcher, resolving its type against the matcher's grammar.
            return (lexerIdExcludeSet != null ? lexerIdExcludeSet.contains(matcher.getLexerParser().getLexer().getId()) : false)
                    || DslUtils.isTypeExcluded(lexerTypeExcludeSet, matcher.getLexerParser().getLexer()
                            .resolveType(matcher.getGrammar()));
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.dalnevan.dsl.block.AbstractLexerBlockResolver#getBlock()
         */
        @Override
        public InjectableLexerBlock getBlock() {
            // Returns the outer block; the inherited consumption checks call isMandatory and
            // getUnicity on it.
            return AbstractInjectableLexerBlock.this;
        }
    }

    /**
     * Check licence.
     */
    private static void checkLicence() {
        // An end time of 0 means no expiry; otherwise the check fails once the clock passes it. It
        // is called only from the static block, so it runs once, at class initialization.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
