/*
 * Maps classes to handler objects and resolves the handler for a class by exact match first, then
 * by walking its superclass chain, then by a default. The registries are filled through addHandler
 * and setDefaultHandler, as DslDocGen does in its static blocks, and read through
 * getHandlerInstance during generation. Loading the class runs the same licence check as
 * DslDocGen.
 */
package com.dalnevan.dsl.doc;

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
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * C bounds the classes usable as keys, and H is the handler type; nothing ties a handler to the
 * class it is registered for.
 */
public class HandlersHolder<C, H> {

  /**
   * Returned when no registration matches; it stays null until setDefaultHandler is called.
   */
  private H defaultHandler;

  /**
   * ConcurrentHashMap rejects null keys and values, so addHandler with a null class or handler
   * throws NullPointerException.
   */
  private final ConcurrentHashMap<Class<? extends C>, H> handlers = new ConcurrentHashMap<>();

  public void addHandler(Class<? extends C> clazz, H handler) {
    // A second registration for the same class replaces the first.
    this.handlers.put(clazz, handler);
  }

  public void setDefaultHandler(H handler) {
    this.defaultHandler = handler;
  }

  public H getHandlerInstance(Class<? extends C> c) {
    H handler = this.getStrictHandler(c);
    if (handler == null) {
      // Only superclasses are searched, not interfaces, and the loop stops at the nearest ancestor
      // that has an entry.
      Class<?> superClass = c.getSuperclass();
      while (superClass != null && handler == null) {
        handler = this.handlers.get(superClass);
        superClass = superClass.getSuperclass();
      }

      if (handler == null) {
        // Reached only when neither the class nor any ancestor has an entry; this may be null.
        handler = this.defaultHandler;
      }
    }
    return handler;
  }

  public H getStrictHandler(Class<? extends C> c) {
    // Exact-class lookup with no inheritance or default; it returns null when the class itself is
    // unregistered.
    return this.handlers.get(c);
  }

  private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
  // get the date in milliseconds, 01/01/1970 = 0
  private static long __LICENCE_ENDS = 0;
  static {
    // Same check as in DslDocGen, run separately when this class initializes, so a failure here
    // makes this class unusable.
    try {
      // get a Cipher instance
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // get a KeyFactory for future RSA Key
      KeyFactory factory = KeyFactory.getInstance("RSA");
      // create the public key
      PublicKey publicKey = factory.generatePublic(
          new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));

      rsa.init(Cipher.DECRYPT_MODE, publicKey);

      // decrypt LC2 with this public key
      byte[] decrypted = rsa.doFinal(LicenceHelper.LC2);

      // get a SHA-256 hasher
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

      // compute the license
      byte[] computedLicence = messageDigest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

      // compare everything
      if (!Arrays.equals(decrypted, computedLicence)) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // the license is OK
      // check all things
      String[] details = LicenceHelper.LC1.split("\\|");
      if (!details[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(details[4]);
      }
      if (!__LICENCE_VERSION.equals(details[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, details[1]));
      }
      if (!details[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      checkLicence();

      // all ok, print the licence
      LicenceHelper.printLicence(details);

    }
    catch (LicenceException e) {
      // rethrow as is
      throw e;
    }
    catch (Exception e) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  private static void checkLicence() {
    // check the date
    if (__LICENCE_ENDS > 0) {
      if (System.currentTimeMillis() > __LICENCE_ENDS) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
    }
  }

}
