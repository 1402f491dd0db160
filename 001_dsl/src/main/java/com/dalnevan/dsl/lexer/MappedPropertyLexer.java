/*
 * Parses an object into a key/value StandaloneEntry. On injection, it puts that key and value into
 * a Map held by a property of the parent result, rather than assigning the entry itself. Loading
 * the class first runs a licence check. LC2 is decrypted with an embedded RSA public key and must
 * equal the SHA-256 digest of LC1, and then the fields of LC1 are tested in turn. Any failure
 * escapes the static initializer as a LicenceException, so the class fails to initialise and
 * cannot be used.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertySource;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Lexer that create standalone entry to be easily added into a {@link Map}.
 */
public class MappedPropertyLexer extends ObjectLexer {
    /**
     * The SUID.
     */
    private static final long serialVersionUID = 1202945673879272958L;

    /** The module name. */
    private static final String __MODULE_NAME = "DSL";

    /** The licence version. */
    private static final String __LICENCE_VERSION = "2";

    /** The expiration date of license. */
    private static long __LICENCE_ENDS = 0;

    static {
        try {
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()));

            final Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(keySpec));

            // The licence fields are read only after this comparison succeeds, so altered licence
            // text is rejected before any of its values are used.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // The licence text is pipe-separated. With fewer than five fields, the index 4 access
            // throws, and the generic catch below reports that as an invalid licence.
            final String[] parts = LicenceHelper.LC1.split("\\|");
            // A blank expiry field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
            // expiry. A number with surrounding spaces fails parseLong and is also reported as
            // invalid.
            if (!parts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(parts[4]);
            }
            if (!__LICENCE_VERSION.equals(parts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, parts[1]));
            }
            // Both separators are optional in this pattern, so the check passes whenever the
            // module name appears anywhere in the field.
            if (!parts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(parts);
            // CHECKSTYLE:OFF: IllegalCatch
        } catch (final LicenceException t) {
            // Rethrown unchanged so the specific version, module or expiry message is kept;
            // without this catch, the broader one below would rewrap it as invalid.
            throw t;
            // CHECKSTYLE:ON: IllegalCatch
        } catch (final Exception t) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> resolveType(final Grammar grammar) {
        return Map.Entry.class;
    }

    @Override
    public LexerParser getParser(final LexerParser parent) throws DslException {
        return new ObjectLexerParser(parent) {
            private static final long serialVersionUID = 1L;

            // Reads the block's property from the parent result, casts it to Map and puts this
            // entry's key and value into it. A property holding a non-Map value ends in a
            // ClassCastException.
            @Override
            public void handleOtherInjectionStrategy(final InjectableLexerBlock block, final Object parentResult)
                throws UtilsException {
                ((Map) block.getProperty().get(new PropertySource(parentResult), true))
                    .put(((StandaloneEntry) getResult()).getKey(), ((StandaloneEntry) getResult()).getValue());
            }

            @Override
            protected Object instantiateResult() {
                return new StandaloneEntry();
            }

            @Override
            public Lexer getLexer() {
                return MappedPropertyLexer.this;
            }
        };
    }

    /**
     * The standalone entry class.
     */
    protected static class StandaloneEntry implements Map.Entry<Object, Object> {
        private Object key;
        private Object value;

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getKey() {
            return this.key;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValue() {
            return this.value;
        }

        /**
         * Sets the key.
         * 
         * @param key
         *        The key.
         */
        public void setKey(final Object key) {
            this.key = key;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object setValue(final Object value) {
            // Returns the value being replaced, which is null on the first call, as
            // Map.Entry.setValue specifies.
            final Object oldValue = this.value;
            this.value = value;
            return oldValue;
        }
    }

    /**
     * Checks licence against current time.
     */
    private static void checkLicence() {
        // Zero means no expiry was set. Otherwise, the licence lapses once the current time in
        // milliseconds passes the stored value.
        if (MappedPropertyLexer.__LICENCE_ENDS > 0
            && System.currentTimeMillis() > MappedPropertyLexer.__LICENCE_ENDS) {
            throw new LicenceException(
                new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
