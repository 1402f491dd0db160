/*
 * Implements the parser listener with four empty callbacks, so it can be registered where a
 * listener is required but nothing should happen during parsing. The static initializer verifies a
 * signed licence string once, when the class is initialized, and any failure there stops the class
 * from loading.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class DefaultLexerParserListener implements LexerParserListener {

  private static final long serialVersionUID = 1L;

  private static final String __MODULE_NAME     = "DSL";

  private static final String __LICENCE_VERSION = "2";

  /**
   * Licence end as epoch milliseconds, taken from the licence's fifth field; 0 means the licence
   * never expires.
   */
  private static long         __LICENCE_ENDS    = 0;

   static {
    try {
      // Verify the licence signature with the embedded public key
      Cipher lAesCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      PublicKey lPublicKey = KeyFactory
          .getInstance("RSA")
          .generatePublic(
              new X509EncodedKeySpec(
                  Base64
                      .decode(
                          ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4"
                          + "ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())
                      ));
      lAesCipher.init(Cipher.DECRYPT_MODE, lPublicKey);

      // The signed block LC2, decrypted with the embedded public key, must equal the SHA-256
      // digest of the UTF-8 bytes of LC1, so any change to LC1 fails here.
      if (!Arrays.equals(lAesCipher.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is pipe-separated: index 1 holds the version, index 2 the module list and index 4 the
      // end time, which may be blank.
      String[] lLicence = LicenceHelper.LC1.split("\\|");
      if (!lLicence[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(lLicence[4]);
      }
      if (!__LICENCE_VERSION.equals(lLicence[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lLicence[1]));
      }
      if (!lLicence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      // Runs after the end time has been parsed, so an expired licence is rejected while the class
      // loads.
      checkLicence();
      LicenceHelper.printLicence(lLicence);
    } catch (LicenceException e) {
      throw e;
    } catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  @Override
  public void beginParse(LexerParser pLexerParser) throws DslException {

  }

  @Override
  public void beforeParse(LexerParser pLexerParser) throws DslException {

  }

  @Override
  public void afterParse(LexerParser pLexerParser) throws DslException {

  }

  @Override
  public void endParse(LexerParser pLexerParser) throws DslException {

  }

  private static void checkLicence() {
    if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }

}
