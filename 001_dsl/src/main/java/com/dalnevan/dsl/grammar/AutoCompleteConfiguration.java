/*
 * Holds the autocomplete settings for one grammar group: a fixed list of suggestions, a flag and
 * label for automatic options, and an optional generator class with string properties that
 * getAutoCompleteGeneratorInstance turns into a configured generator. AutoComplete entries strip
 * marker tokens out of their content in setContent, deriving the insertable text and the cursor or
 * selection range together. Loading the class runs a static licence check on the signed licence
 * string, its version, module list and expiry, and a failure aborts class initialisation with a
 * LicenceException.
 */
package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.PropertyUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class AutoCompleteConfiguration  implements Serializable {
    private static final long serialVersionUID = 1L;
    private String group;
    private String overrideAutomaticOptionsLabel;
    private boolean disableAutomaticOptions;
    private List<AutoComplete> autoCompletes;
    /**
     * Only the class is stored, so the configuration stays serializable; a generator object is
     * built from it on demand.
     */
    private Class<? extends AutoCompleteGenerator> autoCompleteGenerator;
    private Map<String, String> autoCompleteGeneratorProperties;
    
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOverrideAutomaticOptionsLabel() {
        return overrideAutomaticOptionsLabel;
    }

    public void setOverrideAutomaticOptionsLabel(String overrideAutomaticOptionsLabel) {
        this.overrideAutomaticOptionsLabel = overrideAutomaticOptionsLabel;
    }

    public boolean isDisableAutomaticOptions() {
        return disableAutomaticOptions;
    }

    public void setDisableAutomaticOptions(boolean disableAutomaticOptions) {
        this.disableAutomaticOptions = disableAutomaticOptions;
    }

    public List<AutoComplete> getAutoCompletes() {
        return autoCompletes;
    }

    public void setAutoCompletes(List<AutoComplete> autoCompletes) {
        this.autoCompletes = autoCompletes;
    }

    public Class<? extends AutoCompleteGenerator> getAutoCompleteGenerator() {
        return autoCompleteGenerator;
    }

    public void setAutoCompleteGenerator(
        Class<? extends AutoCompleteGenerator> autoCompleteGenerator) {
        this.autoCompleteGenerator = autoCompleteGenerator;
    }

    public Map<String, String> getAutoCompleteGeneratorProperties() {
        return autoCompleteGeneratorProperties;
    }

    public void setAutoCompleteGeneratorProperties(
        Map<String, String> autoCompleteGeneratorProperties) {
        this.autoCompleteGeneratorProperties = autoCompleteGeneratorProperties;
    }

    /**
     * Creates the configured generator, sets its group and applies the configured properties.
     */
    public AutoCompleteGenerator getAutoCompleteGeneratorInstance() throws UtilsException {
        // A null result means no generator is configured, and callers must handle it.
        if (autoCompleteGenerator == null) {
            return null;
        }
        // A fresh instance is made on every call, so properties applied here never carry over
        // between calls; the group goes in first, then each map entry in the map's iteration
        // order.
        AutoCompleteGenerator ac = MBeanUtils.newInstance(autoCompleteGenerator);
        ac.setGroup(group);
        if (autoCompleteGeneratorProperties != null) {
            for (Map.Entry<String, String> entry : autoCompleteGeneratorProperties.entrySet()) {
                PropertyUtils.safeSet(ac, entry.getKey(), entry.getValue());
            }
        }
        return ac;
    }

    public static interface AutoCompleteGenerator {
        List<AutoComplete> getAutoCompletes(Matcher context) throws DslException;
        public void setGroup(String group);
        public String getGroup();
    }
    
    public static class AutoComplete implements Serializable {
        /**
         * These markers, and CURSOR, never appear in autoCompleteContent; setContent removes them
         * and records their positions instead.
         */
        private static final String SELECTION_END = "##SELECTION_END##";
        private static final String SELECTION_START = "##SELECTION_START##";
        public static final String CURSOR = "##CURSOR##";
        private static final long serialVersionUID = 1L;
        private String group;
        private String subGroup;
        private String label;
        private String content;
        /**
         * Derived only by setContent and has no setter of its own.
         */
        private String autoCompleteContent;
        private Integer selectionStart;
        private Integer selectionEnd;

        /**
         * Both parts are trimmed and blanks count as absent, e.g. group " a " and subGroup "b"
         * give "a/b", a blank group with "b" gives "b", and two blanks give "".
         */
        public String getFullGroup() {
            String g = StringUtils.nullIfEmpty(StringUtils.trim(group));
            String sg = StringUtils.nullIfEmpty(StringUtils.trim(subGroup));
            StringBuilder sb = new StringBuilder();
            if (g == null && sg == null) {
                return "";
            }
            if (g == null) {
                return sg;
            } else if (sg == null) {
                return g;
            }
            sb.append(g).append('/').append(sg);
            return sb.toString();
        }
        
        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getSubGroup() {
            return subGroup;
        }

        public void setSubGroup(String subGroup) {
            this.subGroup = subGroup;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getContent() {
            return content;
        }
        
        /**
         * The content is the raw text with markers; the derived fields are recomputed here every
         * time, and null content clears all three.
         */
        public void setContent(String content) {
            this.content = content;
            if (content == null) {
                autoCompleteContent = null;
                selectionStart = null;
                selectionEnd = null;
                return;
            }
            autoCompleteContent = content;
            // The cursor becomes a zero-width selection, e.g. "foo(##CURSOR##)" yields "foo()"
            // with start and end both 4.
            int start = autoCompleteContent.indexOf(CURSOR);
            if (start < 0) {
                selectionStart = null;
                selectionEnd = null;
            } else {
                selectionStart = start;
                selectionEnd = start;
                autoCompleteContent = autoCompleteContent.replace(CURSOR, "");
            }
            // This index is taken after the cursor marker is removed but before SELECTION_START
            // is, which places it exactly where the selected text begins.
            start = autoCompleteContent.indexOf(SELECTION_START);
            if (start < 0) {
                // A lone end marker is just dropped, and any cursor position found above is kept.
                autoCompleteContent = autoCompleteContent.replace(SELECTION_END, "");
                return;
            }
            autoCompleteContent = autoCompleteContent.replace(SELECTION_START, "");
            // Searched after SELECTION_START is removed, so the end index lines up with the final
            // text; e.g. "x ##SELECTION_START##y##SELECTION_END##" gives "x y" with start 2 and
            // end 3, covering "y".
            int end = autoCompleteContent.indexOf(SELECTION_END);
            if (end < 0) {
                // A start marker without an end clears the selection, including a cursor position
                // found above.
                selectionStart = null;
                selectionEnd = null;
                return;
            }
            // When a selection is present it replaces any cursor position.
            selectionStart = start;
            selectionEnd = end;
            autoCompleteContent = autoCompleteContent.replace(SELECTION_END, "");
        }
        
        public String getAutoCompleteContent() {
            return autoCompleteContent;
        }

        public Integer getSelectionStart() {
            return selectionStart;
        }

        /**
         * Overrides the value derived by setContent; a later setContent call overwrites it again.
         */
        public void setSelectionStart(Integer selectionStart) {
            this.selectionStart = selectionStart;
        }

        public Integer getSelectionEnd() {
            return selectionEnd;
        }

        public void setSelectionEnd(Integer selectionEnd) {
            this.selectionEnd = selectionEnd;
        }
    }

    /**
     * Implemented by objects that carry an autocomplete configuration, which can be read and
     * replaced through this pair.
     */
    public static interface AutoCompleter {
        AutoCompleteConfiguration getAutoCompleteConfiguration();
        void setAutoCompleteConfiguration(AutoCompleteConfiguration autoCompleteConfiguration);
    }

    static final private String __MODULE_NAME = "DSL";
    static final private String __LICENCE_VERSION = "2";
    /**
     * Epoch milliseconds after which the licence lapses; zero means the licence does not expire.
     */
    static private long __LICENCE_ENDS = 0;

    static {
        try {
            // Check the validity of the licence
            Cipher __CIPHER = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64
                .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                    .toCharArray()));
            __CIPHER.init(Cipher.DECRYPT_MODE, kf.generatePublic(ks));
            // The licence is valid only when LC2, decrypted with the embedded public key, equals
            // the SHA-256 digest of LC1's UTF-8 bytes.
            if (!Arrays.equals(__CIPHER.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
                LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is pipe-separated; field 1 is the version, field 2 the module list and field 4
            // the expiry time, so a string with fewer than five fields fails here and is reported
            // as an invalid licence.
            String[] ll = LicenceHelper.LC1.split("\\|");
            // A blank field leaves the expiry at zero, and a non-numeric one fails parsing and is
            // reported as an invalid licence.
            if (!ll[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(ll[4]);
            }
            // If the licence version does not match, then throw an exception
            if (!__LICENCE_VERSION.equals(ll[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, ll[1]));
            }
            // If the licence does not cover the module, then throw an exception
            if (!ll[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                // Both semicolons are optional and surrounded by .*, so any field in which DSL
                // occurs passes, for example "CORE;DSL;UI".
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            // Expiry is checked only after the signature, version and module checks succeed, and
            // the licence is printed only when all of them pass.
            checkLicence();
            
            // Print the licence
            LicenceHelper.printLicence(ll);
        } catch (LicenceException ex) {
            // Licence failures are rethrown unchanged so their specific message survives; any
            // other error, such as a decoding, crypto or parse failure, is wrapped as an invalid
            // licence. Because this runs in a static initialiser, the class fails to initialise
            // and cannot be used.
            throw ex;
        } catch (Exception ex) {
            // If an error occurred, then throw a licence error
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
        }
    }

    /**
     * Compares the stored expiry with the current wall-clock time; a zero or negative expiry
     * disables the check.
     */
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
