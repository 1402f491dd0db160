package com.dalnevan.dsl.matcher;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Matcher générique pour parser des chaines.
 *
 */
public abstract class AbstractLeafLexerMatcher extends AbstractLexerMatcher {
    /** UID */
    private static final long serialVersionUID = 6452220935184492697L;

    /** Caractère autorisé en préfixe */
    private String previousChar;

    /** Regex de caractères autorisés en préfixe */
    private Pattern previousCharPattern;

    /** Caractère autorisé en suffixe */
    private String followingChar;

    /** Regex de caractères autorisés en suffixe */
    private Pattern followingCharPattern;

    /** Indicateur pour ne pas garder le texte correspondant */
    private boolean skipMatchText = true;

    /** Indicateur disant si les espaces avant le matching sont ignorées */
    private boolean skipSpacesBeforeMatch = true;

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
        // Any failure here aborts loading of the class with a LicenceException, so no leaf matcher
        // can exist without a valid licence.
        __LICENCE_ENDS = 0L;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // LC2 must decrypt, with the embedded public key, to the SHA-256 digest of the UTF-8
            // bytes of LC1; otherwise the licence is rejected.
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is '|'-separated. Index 1 is the version, 2 the module list, and 4 the end time
            // in milliseconds. Too few fields end up as an invalid licence through the generic
            // catch.
            final String[] ss = LicenceHelper.LC1.split("\\|");
            // A blank end field means the licence has no expiry date.
            if (!ss[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(ss[4]);
            }
            if (!__LICENCE_VERSION.equals(ss[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ss[1]));
            }
            // The module name may appear among ';'-separated entries.
            if (!ss[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Must follow the parsing of the end time, which it reads.
            checkLicence();
            LicenceHelper.printLicence(ss);
        } catch (final LicenceException e) {
            // Kept unwrapped so the specific licence message is preserved.
            throw e;
        } catch (final Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pattern getPreviousCharPattern() {
        return this.previousCharPattern;
    }

    /**
     * Obtient le caractère autorisé en préfixe
     * 
     * @return the previousChar
     */
    public String getPreviousChar() {
        return this.previousChar;
    }

    /**
     * Initialise le caractère autorisé en préfixe
     * 
     * @param previousChar the previousChar to set
     */
    public void setPreviousChar(final String previousChar) {
        // A null or empty value disables the prefix check by leaving the pattern null. Any other
        // value is compiled as a regex, so a bad expression throws here and not while matching.
        if (StringUtils.isEmpty(previousChar)) {
            this.previousCharPattern = null;
        } else {
            this.previousCharPattern = Pattern.compile(previousChar);
        }
        // The raw text is kept for equality and hashing; the compiled pattern is not.
        this.previousChar = previousChar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pattern getFollowingCharPattern() {
        return this.followingCharPattern;
    }

    /**
     * Obtient le caractère autorisé en suffixe
     * 
     * @return the followingChar
     */
    public String getFollowingChar() {
        return this.followingChar;
    }

    /**
     * Initialise le caractère autorisé en suffixe
     * 
     * @param followingChar the followingChar to set
     */
    public void setFollowingChar(final String followingChar) {
        // Same rule as the prefix: an empty value means no suffix check, and anything else must be
        // a valid regex.
        if (StringUtils.isEmpty(followingChar)) {
            this.followingCharPattern = null;
        } else {
            this.followingCharPattern = Pattern.compile(followingChar);
        }
        this.followingChar = followingChar;
    }

    /**
     * Teste si les caractères correspondant au matching sont supprimés
     * 
     * @return the skipMatchText
     */
    @Override
    public boolean isSkipMatchText() {
        return this.skipMatchText;
    }

    /**
     * Indique si les caractères correspondant au matching sont supprimés
     * 
     * @param skipMatchText the skipMatchText to set
     */
    public void setSkipMatchText(final boolean skipMatchText) {
        this.skipMatchText = skipMatchText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSkipSpacesBeforeMatch() {
        return this.skipSpacesBeforeMatch;
    }

    /**
     * Indique si les espaces avant le matching sont ignorées
     * 
     * @param skipSpacesBeforeMatch the skipSpacesBeforeMatch to set
     */
    public void setSkipSpacesBeforeMatch(final boolean skipSpacesBeforeMatch) {
        this.skipSpacesBeforeMatch = skipSpacesBeforeMatch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int internalHashCode() {
        // Must stay consistent with internalEquals: it uses the same four fields plus the subclass
        // part.
        return MBeanUtils.computeHashCode(this.previousChar) + MBeanUtils.computeHashCode(this.followingChar) + (this.skipSpacesBeforeMatch ? 63 : 3) + (this.skipMatchText ? 31 : 1)
                + internalLeafHashCode();
    }

    /**
     * Cumule le hashcode des champs spécifiques
     * 
     * @return Hashcode
     */
    protected abstract int internalLeafHashCode();

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean internalEquals(final AbstractLexerMatcher anotherObj) {
        if (anotherObj == null) {
            return false;
        }
        if (this == anotherObj) {
            return true;
        }
        // Exact class equality is required, so a subclass instance never equals its parent even
        // with equal fields. It also guarantees the cast in internalLeafEquals.
        if (!anotherObj.getClass().equals(getClass())) {
            return false;
        }
        final AbstractLeafLexerMatcher another = (AbstractLeafLexerMatcher) anotherObj;
        // The compiled patterns are not compared; they follow from previousChar and followingChar.
        return another.skipMatchText == this.skipMatchText && another.skipSpacesBeforeMatch == this.skipSpacesBeforeMatch && MBeanUtils.eq(another.previousChar, this.previousChar)
                && MBeanUtils.eq(another.followingChar, this.followingChar) && internalLeafEquals(another);
    }

    /**
     * Compare les champs spécifiques
     * 
     * @param anotherObj Objet à comparer
     * @return Indicateur d'égalité
     */
    protected abstract boolean internalLeafEquals(final AbstractLeafLexerMatcher anotherObj);

    /**
     * Vérifie que la licence n'est pas expirée
     */
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
