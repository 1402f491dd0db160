/*
 * Default MatcherListener that does nothing when a match begins or ends and accepts each match
 * with the matcher's own weight. Loading the class first runs a licence check, and any failure
 * there raises LicenceException, so the class cannot be used.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Listener par défaut.
 *
 */
public class DefaultMatcherListener implements MatcherListener {
    /** UID */
    private static final long serialVersionUID = 1L;

    /** Module sous licence */
    private static final String __MODULE_NAME = "DSL";

    /** Version de licence attendue */
    private static final String __LICENCE_VERSION = "2";

    /** Date de fin de licence (0 si aucune) */
    private static long __LICENCE_ENDS;

    /**
     * Vérification de la licence du module au chargement de la classe
     */
    static {
        // Starts at 0 so that a blank end field leaves no expiry for checkLicence.
        __LICENCE_ENDS = 0L;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // The licence is valid only if LC2, decrypted with the embedded RSA public key, equals
            // the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 fields are pipe-separated: index 1 is the version, 2 the module list, 4 the end
            // time in epoch milliseconds. With fewer than five fields the array access throws, and
            // that is rewrapped below as invalid.
            final String[] ss = LicenceHelper.LC1.split("\\|");
            if (!ss[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(ss[4]);
            }
            if (!__LICENCE_VERSION.equals(ss[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
            }
            // The semicolons are optional, so "DSL" found anywhere in the field passes, e.g.
            // "CORE;DSL".
            if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Must run after the end time is parsed, or it would always see 0.
            checkLicence();
            LicenceHelper.printLicence(ss);
        } catch (final LicenceException e) {
            // Rethrown unchanged so the version, module or expiry message is kept rather than
            // replaced by the generic invalid one.
            throw e;
        } catch (final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginMatch(final Matcher matcher) throws DslException {
        // Rien
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer validateMatch(final Matcher matcher) throws DslException {
        // No veto: the match is validated with the weight the matcher already carries.
        return matcher.getWeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endMatch(final Matcher matcher) throws DslException {
        // Rien
    }

    /**
     * Vérifie que la licence n'est pas expirée
     */
    private static void checkLicence() {
        // An end of 0 never expires; otherwise the licence expires once the current time passes
        // it.
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
