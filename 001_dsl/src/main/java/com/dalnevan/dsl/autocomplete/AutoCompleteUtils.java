package com.dalnevan.dsl.autocomplete;

import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.io.AdvancedReader;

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
 * Some utils for DSL auto-completes objects.
 *
 */
public final class AutoCompleteUtils
{
   /**
    * Forbidden ctor.
    */
   private AutoCompleteUtils()
   {
      super();
   }

   /**
    * Turns the given <code>ac</code> auto-complete collection into a list of <code>AutoCompleteResult</code>
    * elements, keeping only those accepted by the text read from the given start mark.
    *
    * @param ac
    *           the collection of auto-completes
    * @param reader
    *           the reader of the dsl editor content
    * @param start_mark
    *           the mark from which the already typed text is read
    * @return the list of the auto-complete results
    */
   public static List<ParsingContext.AutoCompleteResult> handleAutoCompletes(final List<AutoComplete> ac,
         final AdvancedReader reader, final int start_mark)
   {
      // Creating back autocompletes
      final List<ParsingContext.AutoCompleteResult> list = new ArrayList<>();

      // When the reader is still at the mark, nothing has been typed, so every auto-complete is
      // accepted and nothing of the typed text is replaced.
      final boolean text_match = reader.isAtMark(start_mark);
      String text = "";
      int text_match_length = 0;
      if (!text_match)
      {
         // The typed text has its filler skipped the same way the default filter skips the
         // content, so both sides compare alike.
         text = DslUtils.skipUnusefulSpaces(new String(reader.readFromMark(start_mark)));
         text_match_length = text.length();
      }

      for (final AutoComplete value : ac)
      {
         if (text_match || value.filter(text))
         {
            // Capped at the content length so that typed text longer than the content never
            // removes more than the content covers. Example: content "ab" with typed "abc" gives
            // 2.
            final int amount_of_unused_text_length = Math.min(value.getAutoCompleteContent().length(),
                  text_match_length);
            // The length goes into exactly one of the two slots, chosen by overrideAlreadyTyped,
            // and the other slot is 0.
            list.add(new ParsingContext.AutoCompleteResult(value.getFullGroup(), value.isDisabled(), value
                  .getAutoCompleteContent(), value.getLabel(),
                  // If the already typed text should be overriden, we're forcing
                  // not to remove any text
                  value.isOverrideAlreadyTyped() ? 0 : amount_of_unused_text_length,
                  // If the already typed text should be overriden, we remove
                  // any text from the whole matched text
                  value.isOverrideAlreadyTyped() ? amount_of_unused_text_length : 0, value.getSelectionStart(), value
                        .getSelectionEnd()));
         }

      }
      return list;
   }

   /**
    * Licence check stuff.
    */

   private static final String __MODULE_NAME = "DSL";
   private static final String __LICENCE_VERSION = "2";

   private static long __LICENCE_ENDS = 0;

   /**
    * Runs at class load. A failing licence makes every use of this class fail.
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

         if (!Arrays.equals(the_cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(
               LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
         }

         // Field 1 is the version, field 2 the module list and field 4 the end time. Fewer than
         // five fields is reported as an invalid licence.
         final String[] the_licence_info = LicenceHelper.LC1.split("\\|");

         // A blank end field leaves the end time at zero, which means no expiry.
         if (!the_licence_info[4].trim().isEmpty())
         {
            __LICENCE_ENDS = Long.parseLong(the_licence_info[4]);
         }

         if (!__LICENCE_VERSION.equals(the_licence_info[1]))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, the_licence_info[1]));
         }
         // Accepts any module field containing "DSL", since the semicolons are optional in the
         // pattern.
         if (!the_licence_info[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
         {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
         }
         checkLicence();
         LicenceHelper.printLicence(the_licence_info);
      }
      catch (final LicenceException _ex)
      {
         throw _ex;
      }
      catch (final Exception _ex)
      {
         // Non-licence failures are wrapped as an invalid licence, keeping the cause.
         throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), _ex);
      }
   }

   /**
    * Throws only when a positive end time is already in the past.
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
