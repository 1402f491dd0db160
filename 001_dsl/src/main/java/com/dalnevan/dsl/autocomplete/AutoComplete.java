package com.dalnevan.dsl.autocomplete;

import com.dalnevan.dsl.DslUtils;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * An auto-completion definition.
 *
 */
public class AutoComplete implements Serializable
{
   /**
    * Default autocomplete filtering strategy: case insensitive.
    */
   public static final AlreadyTypedFilteringStrategy CASE_INSENSITIVE_FILTERING = new AlreadyTypedFilteringStrategy()
   {
      private static final long serialVersionUID = 1L;

      @Override
      public final boolean filter(final String already_typed, final AutoComplete ac)
      {
         // Both sides are lower-cased with the default locale, and leading filler in the content
         // is skipped before the prefix test, so typing "sel" accepts a content of "  SELECT". A
         // null already-typed text or null content throws here.
         return DslUtils.skipUnusefulSpaces(ac.getAutoCompleteContent()).toLowerCase().startsWith(
               already_typed.toLowerCase());
      }
   };

   /**
    * The marker indicating where a selection ends inside the auto-complete content (used together with
    * {@link #SELECTION_START}).
    */
   private static final String SELECTION_END = "##SELECTION_END##";

   /**
    * The marker indicating where a selection starts inside the auto-complete content (used together with
    * {@link #SELECTION_END}).
    */
   private static final String SELECTION_START = "##SELECTION_START##";

   /**
    * The 1-way marker indicating where the cursor should be set when the autocomplete is applied.
    */
   public static final String CURSOR = "##CURSOR##";

   /**
    * The UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The group of the autocomplete.
    */
   private String group;

   /**
    * The sub-group of the autocomplete.
    */
   private String subGroup;

   /**
    * If the current auto-complete option can be selected by a user, or was disabled/removed.
    */
   private boolean disabled;

   /**
    * The label of the autocomplete.
    */
   private String label;

   /**
    * The content of the autocomplete, including its markers.
    */
   private String content;

   /**
    * The content of the autocomplete, once markers stripped.
    */
   private String autoCompleteContent;

   /**
    * The start selection index, if marker inside the content.
    */
   private Integer selectionStart;

   /**
    * The end selection index, if marker inside the content.
    */
   private Integer selectionEnd;

   /**
    * The filtering strategy for the already typed text. The auto-complete option won't be added if the filtering
    * strategy returns false.
    *
    */
   private AlreadyTypedFilteringStrategy alreadyTypedFiltering = CASE_INSENSITIVE_FILTERING;

   /**
    * Overrides the already typed text in the dsl editor with the content of the autocomplete. By default (false), only
    * the missing part of the already typed text will be inserted into the editor.
    */
   private boolean overrideAlreadyTyped;

   /**
    * Filters the given already typed text using the {@link #alreadyTypedFiltering} object.
    *
    * @param already_typed
    *           the text already typed
    * @return false if the filtering strategy rejects this auto-complete, true otherwise
    */
   public boolean filter(final String already_typed)
   {
      // With no strategy set, every auto-complete is accepted.
      if (this.alreadyTypedFiltering != null)
      {
         if (!this.alreadyTypedFiltering.filter(already_typed, this))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Gets the full group of this auto-complete, which is a concatenation of {@link #getGroup()} and
    * {@link #getSubGroup()} separated by a "/",
   *
   * @return the full group, or an empty string if there is neither group nor sub-group
    */
   public String getFullGroup()
   {
      // Blank or whitespace-only parts count as absent, so " " for the group with "b" for the
      // sub-group gives "b", not "/b".
      final String the_group = StringUtils.nullIfEmpty(StringUtils.trim(this.group));
      final String the_sub_group = StringUtils.nullIfEmpty(StringUtils.trim(this.subGroup));
      if ((the_group == null) && (the_sub_group == null))
      {
         return "";
      }
      if (the_group == null)
      {
         return the_sub_group;
      }
      else if (the_sub_group == null)
      {
         return the_group;
      }
      else
      {
         // Example: group " a " and sub-group "b" give "a/b".
         return the_group + '/' + the_sub_group;
      }
   }

   /**
    * Gets the group of the autocomplete.
    *
   * @return the group
    */
   public String getGroup()
   {
      return this.group;
   }

   /**
    * Sets the group of the autocomplete.
    *
   * @param _group
    *           the group to set
    */
   public void setGroup(final String _group)
   {
      this.group = _group;
   }

   /**
    * Gets the sub-group of the autocomplete.
    *
    * @return the subGroup
    */
   public String getSubGroup()
   {
      return this.subGroup;
   }

   /**
    * Sets the sub-group of the autocomplete.
    *
    * @param _sub_group
    *           the subGroup to set
    */
   public void setSubGroup(final String _sub_group)
   {
      this.subGroup = _sub_group;
   }

   /**
    * Gets the label of the autocomplete.
    *
    * @return the label
    */
   public String getLabel()
   {
      return this.label;
   }

   /**
    * Sets the label of the autocomplete.
    *
   * @param _label
    *           the label to set
    */
   public void setLabel(final String _label)
   {
      this.label = _label;
   }

   /**
    * Gets the content of the autocomplete.
    *
    * @return the content
    */
   public String getContent()
   {
      return this.content;
   }

   /**
    * Sets the content of the autocomplete.
    *
    * @param _content
    *           the content to set
    */
   public void setContent(final String _content)
   {
      this.content = _content;
      // Clearing the content also clears the derived content and both selection indexes, so no
      // stale positions survive.
      if (this.content == null)
      {
         this.autoCompleteContent = null;
         this.selectionStart = null;
         this.selectionEnd = null;
         return;
      }
      this.autoCompleteContent = this.content;

      // Only the first cursor index is kept, but every cursor marker is stripped. Example:
      // "ab##CURSOR##cd" gives "abcd" with start and end both 2.
      final int the_marker_index = this.autoCompleteContent.indexOf(CURSOR);
      if (the_marker_index < 0)
      {
         this.selectionStart = null;
         this.selectionEnd = null;
      }
      else
      {
         this.selectionStart = the_marker_index;
         this.selectionEnd = the_marker_index;
         this.autoCompleteContent = this.autoCompleteContent.replace(CURSOR, "");
      }

      // This index is looked up after the cursor markers are removed, so it is a position in the
      // cursor-free text. A cursor marker placed after the selection start would otherwise shift
      // it.
      final int the_selection_start_marker_index = this.autoCompleteContent.indexOf(SELECTION_START);

      if (the_selection_start_marker_index < 0)
      {
         // A lone end marker is still stripped so it never shows in the inserted text, and any
         // cursor position found above is kept.
         this.autoCompleteContent = this.autoCompleteContent.replace(SELECTION_END, "");
         return;
      }
      // The start marker is removed before searching for the end marker, so the end index is
      // measured in the final text. Example: "a##SELECTION_START##bc##SELECTION_END##" gives "abc"
      // with selection 1 to 3.
      this.autoCompleteContent = this.autoCompleteContent.replace(SELECTION_START, "");

      final int the_end_selection_marker_index = this.autoCompleteContent.indexOf(SELECTION_END);

      if (the_end_selection_marker_index < 0)
      {
         // A start marker without an end marker drops any selection, including a cursor position
         // found above.
         this.selectionStart = null;
         this.selectionEnd = null;
      }
      else
      {
         // A selection pair overrides the cursor position found above.
         this.selectionStart = the_selection_start_marker_index;
         this.selectionEnd = the_end_selection_marker_index;
         this.autoCompleteContent = this.autoCompleteContent.replace(SELECTION_END, "");
      }
   }

   /**
    * Gets the content of the autocomplete, but once marker stripped.
    *
   * @return the autoCompleteContent
    */
   public String getAutoCompleteContent()
   {
      return this.autoCompleteContent;
   }

   /**
    * Gets the selection start position, if a marker exists inside the content.
    *
    * @return the selectionStart
    */
   public Integer getSelectionStart()
   {
      return this.selectionStart;
   }

   /**
    * Sets the selection start position, if a marker exists inside the content.
    *
    * @param _selection_start
    *           the selectionStart to set
    */
   public void setSelectionStart(final Integer _selection_start)
   {
      this.selectionStart = _selection_start;
   }

   /**
    * Gets the selection end position, if a marker exists inside the content.
    *
    * @return the selectionEnd
    */
   public Integer getSelectionEnd()
   {
      return this.selectionEnd;
   }

   /**
    * Sets the selection end position, if a marker exists inside the content.
    *
    * @param _selection_end
    *           the selectionEnd to set
    */
   public void setSelectionEnd(final Integer _selection_end)
   {
      this.selectionEnd = _selection_end;
   }

   /**
    * Gets <code>true</code> to override the already typed text in the dsl editor with the content of the autocomplete.
    * By default (<code>false</code>), only the missing part of the already typed text will be inserted into the editor.
    *
    * @return the overrideAlreadyTyped
    */
   public boolean isOverrideAlreadyTyped()
   {
      return this.overrideAlreadyTyped;
   }

   /**
    * Sets <code>true</code> to override the already typed text in the dsl editor with the content of the autocomplete.
    * By default (<code>false</code>), only the missing part of the already typed text will be inserted into the editor.
    *
    * @param _override_already_typed
    *           the overrideAlreadyTyped to set
    */
   public void setOverrideAlreadyTyped(final boolean _override_already_typed)
   {
      this.overrideAlreadyTyped = _override_already_typed;
   }

   /**
    * Gets the filtering strategy for the already typed text. The auto-complete option won't be added if the filtering
    * strategy returns false.
    *
   * @return the alreadyTypedFiltering
    */
   public AlreadyTypedFilteringStrategy getAlreadyTypedFiltering()
   {
      return this.alreadyTypedFiltering;
   }

   /**
    * Sets the filtering strategy for the already typed text. The auto-complete option won't be added if the filtering
    * strategy returns false.
    *
   * @param _already_typed_filtering
    *           the alreadyTypedFiltering to set
    */
   public void setAlreadyTypedFiltering(final AlreadyTypedFilteringStrategy _already_typed_filtering)
   {
      this.alreadyTypedFiltering = _already_typed_filtering;
   }

   /**
    * Returns <code>true</code> if the autocomplete has been disabled.
    *
    * @return the disabled flag
    */
   public boolean isDisabled()
   {
      return this.disabled;
   }

   /**
    * Disables the auto-complete.
    *
    * @param _disabled
    */
   public void setDisabled(final boolean _disabled)
   {
      this.disabled = _disabled;
   }

   /**
    * Filtering strategy for the already typed text.
    *
    */
   public interface AlreadyTypedFilteringStrategy extends Serializable
   {
      /**
       * Filters the given already-typed value to know if the <code>AutoComplete</code> should be proposed, using the
       * given <code>AutoComplete</code> object.
       *
       * @param already_typed
       *           the text already typed by the user in the DSL editor
       * @param ac
       *           the AutoComplete object that is used to compute the autocomplete option
       * @return false if the AutoComplete object shall not be used to build an autocomplete option
       */
      public boolean filter(String already_typed, AutoComplete ac);
   }

   /**
    * Licence check stuff.
    */

   private static final String __MODULE_NAME = "DSL";
   private static final String __LICENCE_VERSION = "2";

   /**
    * Zero means no end date, and it is set only when the fifth field of the licence string is
    * non-blank.
    */
   private static long __LICENCE_ENDS = 0;

   /**
    * Runs when the class is first loaded, and any failure aborts class initialisation, so the
    * class becomes unusable.
    */
   static
   {
      try
      {
         final Cipher the_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         final KeyFactory the_key_factory = KeyFactory.getInstance("RSA");
         final PublicKey the_public_key = the_key_factory
               .generatePublic(new X509EncodedKeySpec(
                     Base64
                           .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
         the_cipher.init(Cipher.DECRYPT_MODE, the_public_key);

         // The signed block must decrypt under the embedded public key to the SHA-256 digest of
         // the UTF-8 licence string, otherwise the licence is invalid.
         if (!Arrays.equals(the_cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
               LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }

         // The licence string is pipe-separated. Field 1 is the version, field 2 the module list
         // and field 4 the end time in epoch milliseconds. Fewer than five fields throws, and that
         // error is reported as an invalid licence.
         final String[] the_licence_info = LicenceHelper.LC1.split("\\|");

         if (!the_licence_info[4].trim().isEmpty())
         {
            // The end date is parsed before the version and module checks, but it is only enforced
            // afterwards by checkLicence().
            __LICENCE_ENDS = Long.parseLong(the_licence_info[4]);
         }

         if (!__LICENCE_VERSION.equals(the_licence_info[1]))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, the_licence_info[1]));
         }
         // The semicolons are optional in this pattern, so any field containing "DSL" anywhere is
         // accepted.
         if (!the_licence_info[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
         }
         checkLicence();
         LicenceHelper.printLicence(the_licence_info);
      }
      catch (final LicenceException _ex)
      {
         // Licence errors are rethrown unchanged so the catch below does not wrap them a second
         // time.
         throw _ex;
      }
      catch (final Exception _ex)
      {
         // Any other failure, whether a crypto error, a bad number or a missing field, is reported
         // as an invalid licence with its cause attached.
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _ex);
      }
   }

   /**
    * Throws once the current time passes a positive end time. A zero end time never expires.
    */
   private static void checkLicence()
   {
      if (__LICENCE_ENDS > 0)
      {
         if (System.currentTimeMillis() > __LICENCE_ENDS)
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
         }
      }
   }
}
