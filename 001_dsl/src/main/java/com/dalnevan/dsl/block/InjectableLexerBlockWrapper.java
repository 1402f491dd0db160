/*
 * Wraps an InjectableLexerBlock and forwards every InjectableLexerBlock method to it. A subclass
 * can then override only getResolver, as AndLexerBlock does, while name, property, injection
 * strategy and lexer type still come from the wrapped block. Loading the class runs the same
 * licence check as the other block classes, failing with LicenceException on a bad signature, a
 * version other than "2", a missing "DSL" module or an expired date.
 */
package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerInjectionStrategy;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.property.IProperty;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class InjectableLexerBlockWrapper extends LexerBlockWrapper implements
    InjectableLexerBlock {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Module name looked for in the licence's module field.
	 */
	private static final String __MODULE_NAME = "DSL";
	private static final String __LICENCE_VERSION = "2";
	/**
	 * Expiry in epoch milliseconds; it stays 0 when the licence gives none.
	 */
	private static long __LICENCE_ENDS = 0;

	static {
		// Any failure other than LicenceException becomes an invalid-licence LicenceException, so
		// the class cannot initialise.
		try {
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
			// A licence string with fewer than five fields fails here and is reported as invalid
			// by the outer catch.
			if (!info[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(info[4]);
			}
			if (!__LICENCE_VERSION.equals(info[1])) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_VERSION, info[1]));
			}

			if (!info[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// Check licence expirée
			checkLicence();

			LicenceHelper.printLicence(info);
		} catch (LicenceException lEx) {
			throw lEx;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}

	}

	/**
     * Default constructor
     * @param wrapped block encapsulé
     */
    public InjectableLexerBlockWrapper(InjectableLexerBlock wrapped) {
        // Storage is left to LexerBlockWrapper; the parameter type ensures the stored block is
        // injectable.
        super(wrapped);
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.InjectableLexerBlock#getName()
     */
    @Override
    public String getName() {
        return getWrapped().getName();
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.InjectableLexerBlock#getProperty()
     */
    @Override
    public IProperty getProperty() {
        return getWrapped().getProperty();
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.InjectableLexerBlock#getInjectionStrategy()
     */
    @Override
    public LexerInjectionStrategy getInjectionStrategy() {
        return getWrapped().getInjectionStrategy();
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.InjectableLexerBlock#isInjectable()
     */
    @Override
    public boolean isInjectable() {
        return getWrapped().isInjectable();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalnevan.dsl.block.InjectableLexerBlock#resolveLexerType(com.dalnevan.dsl
     * .grammar.Grammar)
     */
    @Override
    public Class<?> resolveLexerType(Grammar grammar)
            throws DslException {
        return getWrapped().resolveLexerType(grammar);
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.LexerBlockWrapper#getWrapped()
     */
    @Override
    public InjectableLexerBlock getWrapped() {
        // The cast holds because the only constructor accepts an InjectableLexerBlock.
        return (InjectableLexerBlock) super.getWrapped();
    }

	/**
	 * Throws when a positive expiry lies in the past; a zero expiry never expires.
	 */
	private static void checkLicence() {
		// Check licence expirée
		if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
