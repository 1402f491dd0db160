/*
 * Lexer whose parser starts from a fresh HashMap and lets the inherited object parsing fill it
 * from the child blocks. It then evaluates each action property against the map in list order. The
 * value it returns is the result property read from that map. validate rejects a lexer that has no
 * result property. setResultProperty compiles the expression as soon as it is set, and the parser
 * reuses that compiled form on every parse.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.util.Base64;
import com.dalnevan.util.ConfigDiscovery;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertySource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Concrete {@link ObjectLexer} implementing an lexer capable of applying 
 * actions to the result of parsing children blocks.
 * <p>
 * The results of the children is an instance of HashMap, to which can be applied
 * a series of property expressions (the actions); these expressions are applied sequentially.
 * 
 * The final result of the block is a property extracted from the "intermediate"
 * hashmap.
 * 
 * Example:
 * <pre>
 * {@code
 * <actionlexer id="MyRule">
 *    <listener class="com.mycompany.MyListener"/>
 *    <actionproperty>item1</actionproperty>
 *    <actionproperty>item2</actionproperty>
 *    <actionproperty>items[0]</actionproperty>
 *    <resultproperty>items</resultproperty>
 *    <seq>
 *      <loop onEnd="true" minCard="1" maxCard="5" injectionStrategy="add" property="properties">
 *        <seq>
 *          <lexer ref="Property"/>
 *          <token value=","/>
 *        </seq>
 *      </loop>
 *    </seq>
 * </actionlexer>
 * }
 * </pre>
 */
public class ActionLexer
  extends ObjectLexer
{
  /** Serial UID for serialization. */
  private static final long           serialVersionUID = -6879330237186589217L;

  /** The list of expressions (actions) to be executed on results of children parsing. */
  private List<String>                actionProperties;
  
  /** The final result lexer property, executed on the result of the action chain execution. */
  private String                      resultProperty;
  
  /** The compiled result property. */
  private IProperty                   cResultProperty;
  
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
   * Runs the same licence check again, when this class is initialized.
   */
  static
  {
    try
    {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
      KeyFactory kf = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
      X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())); //$NON-NLS-1$
      PublicKey pk = kf.generatePublic(ks);
      c.init(Cipher.DECRYPT_MODE, pk);
      byte[] result = c.doFinal(LicenceHelper.LC2);
      byte[] d = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
      if (!Arrays.equals(result, d))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      // OK the licence file is correct, let's check the values
      String[] values = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
      // Check date
      if (values[4] != null && !values[4].trim().isEmpty())
      {
        __LICENCE_ENDS = Long.parseLong(values[4]);
      }
      // Check version
      if (!__LICENCE_VERSION.equals(values[1]))
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, values[1]));
      }
      if (!values[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) //$NON-NLS-1$ //$NON-NLS-2$
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      checkLicence();
      
      LicenceHelper.printLicence(values);
    }
    catch (LicenceException le)
    {
      throw le;
    }
    catch (Exception ex)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }
// -------------------------------------------------------------------------
// END LICENCE CONTROL
// -------------------------------------------------------------------------
  
  @Override
  public void validate(Grammar grammar)
      throws DslException
  {
    // Inherited validation runs first. resultProperty and cResultProperty are both set only in
    // setResultProperty, so a non-empty resultProperty here means a compiled expression is ready
    // for parsing.
    super.validate(grammar);
    if (StringUtils.isEmpty(this.resultProperty))
    {
      throw new DslException(new MessageInfo(DslMessages.DSL_VAL_NO_RESULT_DEFINED,
                                             getId()));
    }
  }
    
  @SuppressWarnings("unchecked")
  @Override
  public LexerParser getParser(LexerParser parentLexerParser)
      throws DslException
  {
    // Each call builds a new anonymous parser. Through ActionLexer.this it reads this lexer's
    // current action and result properties.
    return new ObjectLexerParser(parentLexerParser) {
      private static final long serialVersionUID = 1L;

      @Override
      protected Object internalParse() throws DslException, IOException 
      {
        try
        {
          // The cast assumes the inherited parse returns a HashMap. instantiateResult below
          // supplies one.
          HashMap<Object, Object> result = (HashMap<Object, Object>) super.internalParse();
          // applying all action properties to result, creating them if they do not exist
          if (ActionLexer.this.actionProperties != null && !ActionLexer.this.actionProperties.isEmpty())
          {
            for (String propertyPath : ActionLexer.this.actionProperties)
            {
              // Each path is compiled again on every parse, and its value is thrown away. Only the
              // evaluation matters, run in list order: with the example's item1, item2 and
              // items[0], the evaluation of items[0] comes last.
              ConfigDiscovery.getPropertyCompiler().compile(propertyPath).get(new PropertySource(result), true);
            }
          }
          // returns result property after actions have been applied
          return ActionLexer.this.cResultProperty.get(new PropertySource(result));
        }
        catch(DslException dsle)
        {
          // simply raises exception again
          throw dsle;
        }
        catch (UtilsException ue)
        {
          // wraps the exception
          throw new DslException(ue, 
                                 getSource().getLineNumber(),
                                 getSource().getColumnNumber());
        }
      }

      @Override
      protected Object instantiateResult() 
      {
        // A new map for each parse, so results never leak from one parse into the next.
        return new HashMap<Object, Object>();
      }

      @Override
      public Lexer getLexer() 
      {
        return ActionLexer.this;
      }
      
    };
  }

  /**
   * Return the list of action properties.
   * @return the actionProperties
   */
  public List<String> getActionProperties()
  {
    return this.actionProperties;
  }

  /**
   * Set the list of action properties that will be evaluated on current property subject.
   * @param actions the actions to set
   */
  public void setActionProperties(List<String> actions)
  {
    // Replaces the list reference. Later setActionProperty calls append to that same list object.
    this.actionProperties = actions;
  }

  /**
   * Set a single action property.
   * 
   * @param action the propertyPath to set
   */
  protected void setActionProperty(String action)
  {
    // The list is created on the first call. Each call appends, so actions run in the order they
    // were added.
    if (this.actionProperties == null)
    {
      this.actionProperties = new ArrayList<String>();
    }
    this.actionProperties.add(action);
  }
  
  /**
   * Return the result property string to be evaluated on result of block containing ObjectProperty lexers.
   * @return the resultProperty
   */
  public String getResultProperty()
  {
    return this.resultProperty;
  }

  /**
   * Set the result property to be evaluated on result of block containing ObjectProperty lexers.
   * @param resultProperty the property to set
   * @throws UtilsException if property compilation fails
   */
  public void setResultProperty(String resultProperty)
      throws UtilsException
  {
    // The string is stored before compiling. If compiling throws UtilsException, cResultProperty
    // keeps its earlier value.
    this.resultProperty = resultProperty;
    // compile the property string
    if (StringUtils.isEmpty(this.resultProperty))
    {
      // An empty or null property clears the compiled form, and validate will then reject the
      // lexer.
      this.cResultProperty = null;
    }
    else
    {
      this.cResultProperty = ConfigDiscovery.getPropertyCompiler().compile(this.resultProperty);
    }
  }
  
// -------------------------------------------------------------------------
// BEGIN LICENCE CONTROL
// -------------------------------------------------------------------------
  /*
   * Check the licence validity.
   */
  private static void checkLicence()
  {
    // Zero means the licence never ends. This is tested once, when the class is initialized.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
// -------------------------------------------------------------------------
// END LICENCE CONTROL
// -------------------------------------------------------------------------
  
}
