/*
 * Holds the configuration that every lexer shares: an id, root flags, start and end matchers, an
 * autocomplete setting, a listener and a DslDoc. When the class is initialized, a static check
 * reads the licence data held by LicenceHelper, and no lexer subclass can be loaded unless it
 * passes. Parsers get their matchers through resolveStart and resolveEnd. The start matcher is
 * required and the end matcher is optional. Two lexers are equal when they have the same concrete
 * class and the same id.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.doc.DslDoc;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Simple implementation of the {@link Lexer} interface providing common features for all lexers.
 */
public abstract class AbstractLexer
  implements Lexer
{
  
  /** Serial UID for serialization. */
  private static final long           serialVersionUID = -8820737389298836851L;
  
  /** The lexer ID. */
  private String                      id;

  /** <code>true</code> if this lexer is a root lexer, <code>false</code> otherwise. */
  private boolean                     root;

  /** <code>true</code> if this lexer can be used only in top-level parse, <code>false</code> otherwise. */
  private boolean                     rootOnly;                        // false by default

  /** The start {@link LexerMatcher}. */
  private LexerMatcher                start;

  /** The end {@link LexerMatcher}. */
  private LexerMatcher                end;

  /** 
   * Autocomplete configuration on the start matcher, if set. 
   */
  private AutoCompleteConfiguration   matcherAutoCompleteConfiguration;
  
  /** The {@link LexerParserListener} implementation class. */
  private Class<? extends LexerParserListener> listenerClass;

  /** The {@link LexerParserListener} implementation. */
  private LexerParserListener         listener;
  
  /** The DslDoc associated with this lexer. */
  private DslDoc                      dslDoc;
  
// -------------------------------------------------------------------------
// BEGIN LICENCE CONTROL
// -------------------------------------------------------------------------
  /** Module name allowed by this version. */
  private static final String               __MODULE_NAME = "DSL"; //$NON-NLS-1$
  
  /** Licence version allowed by this version. */
  private static final String               __LICENCE_VERSION = "2"; //$NON-NLS-1$
  
  /** Licence end date, in millis; zero means no end date. */
  private static long                       __LICENCE_ENDS = 0L;
  
  /**
   * Runs once, when the class is initialized. Every exception is either passed through as a
   * LicenceException or wrapped into one. It leaves a static initializer unchecked, so the JVM
   * reports it as ExceptionInInitializerError, and any later use of the class fails with
   * NoClassDefFoundError.
   */
  static
  {
    try
    {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
      KeyFactory kf = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
      // The key is held as Base64 text of an X.509 SubjectPublicKeyInfo structure, which is the
      // form X509EncodedKeySpec expects.
      X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())); //$NON-NLS-1$
      PublicKey pk = kf.generatePublic(ks);
      c.init(Cipher.DECRYPT_MODE, pk);
      // LC2 is decrypted with the public key. The licence counts as intact only when the decrypted
      // bytes equal the SHA-256 digest of LC1's UTF-8 bytes, computed on the next line.
      byte[] result = c.doFinal(LicenceHelper.LC2);
      byte[] d = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName( //$NON-NLS-1$ //$NON-NLS-2$
                                                                                                      "UTF-8"))); //$NON-NLS-1$
      if (!Arrays.equals(result, d))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // OK the licence file is correct, let's check the values
      String[] values = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
      // Check date
      if (values[4] != null && !values[4].trim().isEmpty())
      {
        // A value that is not numeric throws NumberFormatException. So does an LC1 with fewer than
        // five fields, which throws ArrayIndexOutOfBoundsException. Both reach the generic catch
        // below and are reported as MRE_LICENCE_INVALID.
        __LICENCE_ENDS = Long.parseLong(values[4]);
      }
      // Check version
      if (!__LICENCE_VERSION.equals(values[1]))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
      }
      // Both separators are optional, so the field passes whenever it contains the module name
      // anywhere. For example, "CORE;DSL;WEB" matches.
      if (!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) //$NON-NLS-1$ //$NON-NLS-2$
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // Runs only after __LICENCE_ENDS has been read from the data, so the expiry test sees the
      // real end date.
      checkLicence();
      
      // The licence values are printed only after every check has passed.
      LicenceHelper.printLicence(values);
    }
    catch (LicenceException le)
    {
      // A LicenceException is rethrown as is, so its specific message (version, module or expiry)
      // is not replaced by the generic invalid one.
      throw le;
    }
    catch (Exception ex)
    {
      // Any other failure is reported as MRE_LICENCE_INVALID with the original cause attached.
      // This includes a missing cipher or digest algorithm, a bad key, a bad padding or a
      // malformed field.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }
// -------------------------------------------------------------------------
// END LICENCE CONTROL
// -------------------------------------------------------------------------
  
  @Override
  public String getId()
  {
    return this.id;
  }

  @Override
  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public boolean isRoot()
  {
    return this.root;
  }

  /**
   * Set the "root" status of this lexer.
   * 
   * @param root <code>true</code> if this lexer is a root lexer, <code>false</code> otherwise
   */
  public void setRoot(boolean root)
  {
    this.root = root;
  }

  @Override
  public boolean isRootOnly()
  {
    return this.rootOnly;
  }

  /**
   * Set the "root-only" status of this lexer.
   * 
   * @param rootOnly <code>true</code> if this lexer can be used only
   *                 in <u>top-level</u> parse, <code>false</code> otherwise
   */
  public void setRootOnly(boolean rootOnly)
  {
    this.rootOnly = rootOnly;
  }
  
  @Override
  public LexerMatcher resolveStart(LexerParser parser)
      throws DslException
  {
    // A null start means the grammar never gave this lexer a start matcher. The exception names
    // the lexer by its id.
    if (this.start == null)
    {
      // no start defined: this is a technical problem in grammar construction!
      throw new DslException(new MessageInfo(DslMessages.DSL_START_UNRESOLVED,
                                             getId()));
    }
    return this.start;
  }

  /**
   * Return the start matcher.
   * 
   * @return the start lexer matcher
   */
  public LexerMatcher getStart()
  {
    return this.start;
  }

  /**
   * Set the start lexer matcher.
   * 
   * @param start the start matcher to set
   */
  public void setStart(LexerMatcher start)
  {
    this.start = start;
  }

  /**
   * Return the end matcher.
   * 
   * @return the end lexer matcher
   */
  public LexerMatcher getEnd()
  {
    return this.end;
  }

  /**
   * May return null, which means this lexer has no end matcher. AbstractLexerParser.resolveEnd
   * accepts that and caches the null.
   */
  @Override
  public LexerMatcher resolveEnd(LexerParser parser)
      throws DslException
  {
    // returning the configured end matcher
    return this.end;
  }
  
  /**
   * Set the end lexer matcher.
   * 
   * @param end the end matcher to set
   */
  public void setEnd(LexerMatcher end)
  {
    this.end = end;
  }

  /**
   * @return the listenerClass
   */
  public Class<? extends LexerParserListener> getListenerClass()
  {
    return this.listenerClass;
  }

  /**
   * @param listenerClass the listenerClass to set
   */
  public void setListenerClass(Class<? extends LexerParserListener> listenerClass)
      throws UtilsException
  {
    // The listener is created as soon as the class is set, so every parser of this lexer shares
    // one listener instance through getListener.
    if (listenerClass == null)
    {
      this.listener = null;
    }
    else
    {
      // If creating the instance throws UtilsException, neither field is assigned. The previous
      // listener and its class both stay in place.
      this.listener = MBeanUtils.newInstance(listenerClass);
    }
    this.listenerClass = listenerClass;
  }

  /**
   * Return the listener instance, if specified.
   * 
   * @return the instance of the listener, <code>null</code> if the lexer
   *         has no {@link LexerParserListener}
   */
  @Override
  public LexerParserListener getListener()
  {
    return this.listener;
  }

  /** 
   * Return the {@link AutoCompleteConfiguration} on the start matcher, if set. 
   */
  @Override
  public AutoCompleteConfiguration getMatcherAutoCompleteConfiguration()
  {
    return matcherAutoCompleteConfiguration;
  }

  /**
   * Set the autocomplete configuration on the start matcher.
   * @param autoCompleteConfiguration the autocomplete configuration 
   */
  @Override
  public void setMatcherAutoCompleteConfiguration(AutoCompleteConfiguration autoCompleteConfiguration)
  {
    matcherAutoCompleteConfiguration = autoCompleteConfiguration;
  }
  
  /**
   * Return the DslDoc associated with this lexer.
   * @return the DslDoc object instance
   */
  @Override
  public DslDoc getDslDoc()
  {
    return dslDoc;
  }
  
  /**
   * Set the DslDoc to be associated with this lexer.
   * @param dslDoc the DslDoc instance
   */
  @Override
  public void setDslDoc(DslDoc dslDoc)
  {
    this.dslDoc = dslDoc;
  }
  
  
  /**
   * Validate the lexer after it has been initialized. Applies to all lexers.
   *
   * @param grammar the compiling grammar instance being validated
   * @throws DslException if lexer validation of grammar initialization fails
   */
  @Override
  public void validate(Grammar grammar) throws DslException
  {
    // does nothing in this basic lexer implementation
  }

  @Override
  public String toString()
  {
    // Gives, for example, "ActionLexer[MyRule]" for an ActionLexer whose id is MyRule.
    return this.getClass().getSimpleName() + '[' + this.id + ']';
  }

  @Override
  public int hashCode()
  {
    // The id must be set before a lexer is hashed or compared, because both hashCode and equals
    // dereference it.
    return this.id.hashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    // The classes must match exactly, so lexers of two different subclasses are never equal, even
    // when they share an id.
    if (o == null || getClass() != o.getClass()) return false;
    
    return this.id.equals(((AbstractLexer) o).id);
  }
  
// -------------------------------------------------------------------------
// BEGIN LICENCE CONTROL
// -------------------------------------------------------------------------
  /*
   * Check the licence validity.
   */
  private static void checkLicence()
  {
    // Zero means the licence has no end date. This is called only from the static initializer, so
    // expiry is tested once, when the class is initialized, and not again while the program runs.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
// -------------------------------------------------------------------------
// END LICENCE CONTROL
// -------------------------------------------------------------------------
}
