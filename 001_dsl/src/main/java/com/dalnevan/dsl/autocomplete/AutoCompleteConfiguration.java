package com.dalnevan.dsl.autocomplete;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertyUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The Class AutoCompleteConfiguration.
 */
public class AutoCompleteConfiguration implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The group. */
    private String group;

    /** The override automatic options. */
    private String overrideAutomaticOptions;

    /** The override automatic options label. */
    private String overrideAutomaticOptionsLabel;

    /** The disable automatic options. */
    private boolean disableAutomaticOptions;

    /** The auto completes. */
    private List<AutoComplete> autoCompletes;

    /** The auto complete generator. */
    private Class<? extends AutoCompleteGenerator> autoCompleteGenerator;

    /** The auto complete generator properties. */
    private Map<String, String> autoCompleteGeneratorProperties;

    /** Module name in licence. */
    private static final String __MODULE_NAME = "DSL";

    /** Licence version expected. */
    private static final String __LICENCE_VERSION = "2";

    /** Licence end date. */
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs once when the class is loaded. Any failure here stops the class from initialising,
        // so no instance can be built while the licence data is rejected.
        try {
            final Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = null;
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The embedded key is an X.509-encoded RSA public key. It can only decrypt values
            // produced with the matching private key.
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
            cipherRSA.init(Cipher.DECRYPT_MODE, publicKey);
            // LC2 must decrypt to exactly the SHA-256 digest of LC1's UTF-8 bytes. Changing any
            // character of LC1 makes the arrays differ and the licence invalid.
            if (!Arrays.equals(cipherRSA.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is pipe-separated. Index 1 holds the version, index 2 the module list and index
            // 4 the end time. Fewer than five fields raises an index error, which is reported
            // below as an invalid licence.
            final String[] elts = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as no
            // expiry.
            if (!elts[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(elts[4]);
            }

            // The version must equal "2" exactly. No trimming is done.
            if (!__LICENCE_VERSION.equals(elts[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, elts[1]));
            }

            // The semicolons are optional in the pattern, so this is effectively a substring test.
            // "XDSLY" would match as well as "A;DSL;B".
            if (!elts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Must run after the end time is parsed above. Otherwise it always sees 0 and never
            // fails.
            checkLicence();

            LicenceHelper.printLicence(elts);
        } catch (LicenceException r) {
            throw r;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /**
     * Gets the group.
     *
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * Sets the group.
     *
     * @param group the group to set
     */
    public void setGroup(final String group) {
        this.group = group;
    }

    /**
     * Gets the override automatic options.
     *
     * @return the overrideAutomaticOptions
     */
    public String getOverrideAutomaticOptions() {
        return overrideAutomaticOptions;
    }

    /**
     * Sets the override automatic options.
     *
     * @param overrideAutomaticOptions the overrideAutomaticOptions to set
     */
    public void setOverrideAutomaticOptions(final String overrideAutomaticOptions) {
        this.overrideAutomaticOptions = overrideAutomaticOptions;
    }

    /**
     * Gets the override automatic options label.
     *
     * @return the overrideAutomaticOptionsLabel
     */
    public String getOverrideAutomaticOptionsLabel() {
        return overrideAutomaticOptionsLabel;
    }

    /**
     * Sets the override automatic options label.
     *
     * @param overrideAutomaticOptionsLabel the overrideAutomaticOptionsLabel to set
     */
    public void setOverrideAutomaticOptionsLabel(final String overrideAutomaticOptionsLabel) {
        this.overrideAutomaticOptionsLabel = overrideAutomaticOptionsLabel;
    }

    /**
     * Checks if is disable automatic options.
     *
     * @return the disableAutomaticOptions
     */
    public boolean isDisableAutomaticOptions() {
        return disableAutomaticOptions;
    }

    /**
     * Sets the disable automatic options.
     *
     * @param disableAutomaticOptions the disableAutomaticOptions to set
     */
    public void setDisableAutomaticOptions(final boolean disableAutomaticOptions) {
        this.disableAutomaticOptions = disableAutomaticOptions;
    }

    /**
     * Gets the auto completes.
     *
     * @return the autoCompletes
     */
    public List<AutoComplete> getAutoCompletes() {
        return autoCompletes;
    }

    /**
     * Sets the auto completes.
     *
     * @param autoCompletes the autoCompletes to set
     */
    public void setAutoCompletes(final List<AutoComplete> autoCompletes) {
        this.autoCompletes = autoCompletes;
    }

    /**
     * Gets the auto complete generator.
     *
     * @return the autoCompleteGenerator
     */
    public Class<? extends AutoCompleteGenerator> getAutoCompleteGenerator() {
        return autoCompleteGenerator;
    }

    /**
     * Sets the auto complete generator.
     *
     * @param autoCompleteGenerator the autoCompleteGenerator to set
     */
    public void setAutoCompleteGenerator(final Class<? extends AutoCompleteGenerator> autoCompleteGenerator) {
        this.autoCompleteGenerator = autoCompleteGenerator;
    }

    /**
     * Gets the auto complete generator properties.
     *
     * @return the autoCompleteGeneratorProperties
     */
    public Map<String, String> getAutoCompleteGeneratorProperties() {
        return autoCompleteGeneratorProperties;
    }

    /**
     * Sets the auto complete generator properties.
     *
     * @param autoCompleteGeneratorProperties the autoCompleteGeneratorProperties to set
     */
    public void setAutoCompleteGeneratorProperties(final Map<String, String> autoCompleteGeneratorProperties) {
        this.autoCompleteGeneratorProperties = autoCompleteGeneratorProperties;
    }

    /**
     * Gets the auto complete generator instance.
     *
     * @return the auto complete generator instance
     * @throws UtilsException the utils exception
     */
    public AutoCompleteGenerator getAutoCompleteGeneratorInstance() throws UtilsException {
        // Without a configured generator class, this returns null rather than failing.
        if (this.autoCompleteGenerator == null) {
            return null;
        }

        // Each call builds a new generator, so callers never share state between instances.
        AutoCompleteGenerator generator = MBeanUtils.newInstance(this.autoCompleteGenerator);
        // The group is set before the custom properties. A property entry named for the same value
        // can therefore replace it.
        generator.setGroup(group);
        if (this.autoCompleteGeneratorProperties != null) {
            for (Map.Entry<String, String> entry : this.autoCompleteGeneratorProperties.entrySet()) {
                // Properties are applied in the map's iteration order. The values are strings, and
                // any conversion is left to PropertyUtils.safeSet.
                PropertyUtils.safeSet(generator, entry.getKey(), entry.getValue());
            }
        }
        return generator;
    }

    /**
     * Check licence.
     */
    private static void checkLicence() {
        // The end time is compared as epoch milliseconds. A value of 0 or below means no expiry.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
