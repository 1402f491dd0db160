package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Groups several lexers, referenced by their IDs.
 * All the referenced lexers must resolve to the same type.
 */
public class LexerIdsBlock extends AbstractInjectableLexerBlock {
    /** <code>serialVersionUID</code> */
    private static final long serialVersionUID = -8879625728058339923L;
    /** Le log. */
    private static final Log LOG = LogFactory.getLog(LexerIdsBlock.class.getName());
    
    /** 
     * Identifiers of the lexers.
     */
    private Set<String> lexerIds;

    /**
     * Name on toString
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + getName() + " - " + lexerIds + "]";
    }
    
    /**
     * Gets the getLexerIdsSet.
     * @return the getLexerIdsSet.
     */
    public Set<String> getLexerIdsSet() {
        return lexerIds;
    }
    
    /**
     * Sets the setLexerIdsSet.
     * @param value the setLexerIdsSet to set.
     */
    public void setLexerIdsSet(Set<String> value) {
        this.lexerIds = value;
    }
    
    /**
     * Sets the identifiers from a string separated by ;
     * @param ids
     */
    public void setLexerIds(String ids) {
        // The string is split on ";" with no trimming, so "a; b" keeps " b" with its leading
        // space. A repeated ID collapses into one entry, and iteration order is not kept. A null
        // string throws NullPointerException.
        this.lexerIds = new HashSet<String>(Arrays.asList(ids.split(";")));
    }

    /**
     * Resolves the type shared by all the referenced lexers.
     * If some lexers resolve to different types, raises an exception
     */
    @Override
    public Class<?> resolveLexerType(Grammar grammar) throws DslException {
        // The first ID fixes the expected type, and every later ID must match it. With an empty
        // set this returns null. An ID that does not resolve to a lexer fails here with a
        // DslException, unlike in the resolver, which skips such IDs.
        Class<?> ancestor = null;
        for (String id : lexerIds) {
            final Lexer lexer = grammar.getLexerFromId(id);
            if (lexer == null) {
                throw new DslException(new MessageInfo(DslMessages.DSL_INJECTABLE_BLOCK_TYPE_NULL, id));
            }
            if (ancestor == null) {
                ancestor = lexer.resolveType(grammar);
            } else if (!MBeanUtils.eq(ancestor, lexer.resolveType(grammar))) {
                // Types differ
                throw new DslException(new MessageInfo(DslMessages.DSL_INJECTABLE_BLOCK_TYPE_NULL, lexerIds.toString()));
            }
        }
        // The result is null only when the set of IDs is empty.
        return ancestor;
    }

    @Override
    public LexerBlockResolver getResolver(Grammar grammar) throws DslException {
        return new LexerIdsBlockResolver(grammar);
    }
    
    /**
     * This is an inner class, so it reads lexerIds from the enclosing block at construction time.
     * Later changes to the IDs are not seen by a resolver that already exists.
     */
    public class LexerIdsBlockResolver extends AbstractInjectableLexerBlockResolver {
        /** <code>serialVersionUID</code> */
        private static final long serialVersionUID = 1L;
        
        /** The list of resolved lexers from this block. */
        private final List<Lexer> resolved;
        
        /**
         * Resolution happens once, eagerly, in the constructor. A type mismatch therefore fails
         * when getResolver is called, not on later lookups.
         */
        public LexerIdsBlockResolver(Grammar grammar) throws DslException {
            super();
            this.resolved = new ArrayList<Lexer>(lexerIds.size());
            
            // Resolves the lexers, checking they all resolve to the same type.
            // Unresolvable IDs are skipped with a warning.
            Class<?> ancestor = null;
            for (String id : lexerIds) {
                // Unlike resolveLexerType, a missing lexer here is logged and left out rather than
                // failing. The resolved list can therefore be shorter than lexerIds, or empty.
                Lexer lxr = grammar.getLexerFromId(id); 
                if (lxr != null) {
                    if (ancestor == null) {
                        ancestor = lxr.resolveType(grammar);
                    } else if (!MBeanUtils.eq(ancestor, lxr.resolveType(grammar))) {
                        // Types differ
                        throw new DslException(new MessageInfo(DslMessages.DSL_INJECTABLE_BLOCK_TYPE_NULL, lexerIds.toString()));
                    }
                    // The lexer is added only after it passes the type check, so the list holds
                    // lexers of a single type.
                    this.resolved.add(lxr);
                } else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Lexer could not be resolved from ID: " + id);
                    }
                }
            }
        }

        /**
         * @see com.dalnevan.dsl.block.AbstractInjectableLexerBlock.AbstractInjectableLexerBlockResolver#internalResolveLexers(com.dalnevan.dsl.grammar.Grammar)
         */
        @Override
        protected List<Lexer> internalResolveLexers(Grammar grammar) throws DslException {
            // This returns the same list on every call, so callers share it.
            return this.resolved;                    
        }
        
    }

    @Override
    public int hashCode() {
        // Combines this with super.hashCode() so that blocks equal under equals() also get the
        // same hash.
        return super.hashCode() + MBeanUtils.computeHashCode(lexerIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // super.equals is evaluated first, so the cast only runs once that succeeds.
        if (super.equals(obj) && MBeanUtils.eq(this.lexerIds, ((LexerIdsBlock) obj).lexerIds)) {
            return true;
        }
        return false;
    }
    
    /* ============ Licence management ========== */
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * The value 0 means no expiry. It is set only when field 4 of the licence text is non-blank,
     * and it is read as epoch milliseconds by checkLicence.
     */
    private static long __LICENCE_ENDS = 0;
    static {
    	// This is a Base64, X.509-encoded RSA public key used to verify the licence signature.
    	final String LC2 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==";
        try {
        	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(LC2.toCharArray())));
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decrypting the signature with the public key yields the digest that was signed. It
            // must equal the SHA-256 digest of LC1's UTF-8 bytes.
            byte[] sign = cipher.doFinal(LicenceHelper.LC2);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
            if (!Arrays.equals(sign, hash)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // The licence text is split on "|" into fields. Index 1 holds the version, index 2 the
            // module list, and index 4 the expiry. If there are fewer than 5 fields, the lookup
            // throws, and that is reported as an invalid licence.
            String[] fields = LicenceHelper.LC1.split("\\|");
            if (!fields[4].trim().isEmpty()) {
            	__LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            // The optional ";" around the name means any substring match passes, so a name that
            // merely contains "DSL" is also accepted.
            if (!fields[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // This must run after __LICENCE_ENDS is assigned above, or expiry would never be seen.
            checkLicence();
            LicenceHelper.printLicence(fields);
        } catch (LicenceException e) {
        	// Rethrown unchanged so the specific licence message is kept rather than replaced by
        	// the generic one below.
        	throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    private static void checkLicence() {
    	// A non-positive end date disables the expiry check.
    	if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    	}
    }

}
