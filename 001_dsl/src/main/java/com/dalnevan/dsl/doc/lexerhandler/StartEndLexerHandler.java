/*
 * Turns a lexer that has start and end matchers into documentation data, and then into a
 * sequential part of a syntax scheme. handle takes the bean from DefaultLexerHandler and adds data
 * for each matcher the lexer resolves against the parser. Each matcher's data comes from the
 * matcher handler registered for that matcher's runtime class, in Mode.START or Mode.END.
 * internalUpdateScheme later opens a sequential mode, adds the start, then whatever
 * updateContentScheme adds, then the end, and closes the mode. Subclasses fill the middle by
 * overriding updateContentScheme. A static initializer validates the licence when the class loads.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;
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
 * Documentation handler for lexers with a start and an end matcher.
 */
public class StartEndLexerHandler extends DefaultLexerHandler
{
  /**
   * The third '|'-separated licence field must contain this module name.
   */
  private static final String __MODULE_NAME = "DSL";

  private static final String __LICENCE_VERSION = "2";

  /**
   * Stays 0, meaning no end, unless the fifth licence field holds a number of epoch milliseconds.
   */
  private static long __LICENCE_ENDS = 0L;

  static
  {
    // If any step fails, initialization of this class fails, and so does initialization of every
    // subclass that extends it.
    try
    {
      // Prepare the decryptor.
      final Cipher tcipDecriptor;
      (tcipDecriptor = Cipher.getInstance("RSA/ECB/PKCS1Padding"))
          .init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
              Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));

      // The licence is rejected unless the RSA-decrypted LC2 equals the SHA-256 digest of LC1.
      if (Arrays.equals(tcipDecriptor.doFinal(LicenceHelper.LC2),
          MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))) == false)
      {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // Split the licence fields.
      final String[] tstrLcParts;

      // Detect End Day.
      if ((tstrLcParts = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty() == false)
        __LICENCE_ENDS = Long.parseLong(tstrLcParts[4]);

      // Check the licence version.
      if (__LICENCE_VERSION.equals(tstrLcParts[1]) == false)
      {
        // A version field other than "2" stops loading here.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tstrLcParts[1]));
      }

      // Find the module.
      if (tstrLcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*") == false)
      {
        // A contains-style match: "DSL" anywhere in field 2 is accepted.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // This depends on __LICENCE_ENDS having been parsed just above.
      checkLicence();

      LicenceHelper.printLicence(tstrLcParts);
    }
    catch (LicenceException lex)
    {
      // Kept as-is so the specific reason survives.
      throw lex;
    }
    catch (Exception ex)
    {
      // A parsing or crypto failure, including a licence with fewer than five fields, is reported
      // as invalid.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  /**
   * Either matcher may be missing; its bean field then stays null, and internalUpdateScheme skips
   * it.
   */
  @Override
  public StartEndLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder,
      Grammar grammar, Lexer lexer, LexerParser lexerParser, boolean anonymous)
      throws DslException
  {
    final StartEndLexerHandlerBean selhb = (StartEndLexerHandlerBean) super.handle(renderingDataBuilder, grammar,
        lexer, lexerParser, anonymous);

    final LexerMatcher lmStart;
    final LexerMatcher lmEnd;

    // The matcher is resolved through the lexer parser rather than read directly, and a null
    // result means the lexer has no start.
    if ((lmStart = lexer.resolveStart(lexerParser)) != null)
    {
      selhb.setStart(DslDocGen.MATCHER_HANDLERS
          .getHandlerInstance(lmStart.getClass()).handle(renderingDataBuilder, grammar, lmStart, lexerParser,
              LexerMatcherHandler.Mode.START));
    }

    // The end is resolved the same way as the start, but its handler is called with Mode.END.
    if ((lmEnd = lexer.resolveEnd(lexerParser)) != null)
    {
      selhb.setEnd(DslDocGen.MATCHER_HANDLERS.getHandlerInstance(lmEnd.getClass())
          .handle(renderingDataBuilder, grammar, lmEnd, lexerParser, LexerMatcherHandler.Mode.END));
    }

    return selhb;
  }

  /**
   * This method is final, so subclasses cannot change the start, content, end order; they can only
   * supply the content through updateContentScheme.
   */
  @Override
  protected final void internalUpdateScheme(final LexerHandlerBean lexerHandlerBean,
      SyntaxicScheme syntaxicScheme)
      throws DslException
  {
    final StartEndLexerHandlerBean slh = (StartEndLexerHandlerBean) lexerHandlerBean;

    // Every part added below goes inside this sequential mode, so the start, content and end are
    // rendered in that order.
    syntaxicScheme.openSequentialMode();

    if (slh.start != null)
    {
      DslDocGen.MATCHER_HANDLERS.getHandlerInstance(slh.start.getMatcher().getClass()).updateScheme(slh.start,
          syntaxicScheme);
    }

    // The default implementation adds nothing, so a bare start/end lexer renders as its start
    // followed by its end.
    updateContentScheme(slh, syntaxicScheme);

    if (slh.end != null)
    {
      DslDocGen.MATCHER_HANDLERS.getHandlerInstance(slh.end.getMatcher().getClass()).updateScheme(slh.end,
          syntaxicScheme);
    }

    // This call pairs with openSequentialMode. A DslException from any earlier step propagates
    // before it runs.
    syntaxicScheme.closeMode();
  }

  // Hook for subclasses to add the content between start and end.
  protected void updateContentScheme(final StartEndLexerHandlerBean startEndHandlerBean,
      SyntaxicScheme syntaxicScheme)
      throws DslException
  {
  }

  /**
   * Subclasses override this method to return their own bean type, and their handle methods cast
   * to that type.
   */
  @Override
  public StartEndLexerHandlerBean getBeanInstance()
  {
    return new StartEndLexerHandlerBean();
  }

  /**
   * Bean for {@link StartEndLexerHandler}.
   */
  public static class StartEndLexerHandlerBean extends LexerHandlerBean
  {
    /**
     * Set by handle only when the lexer resolves a start matcher.
     */
    private LexerMatcherHandlerBean start;

    private LexerMatcherHandlerBean end;

    public LexerMatcherHandlerBean getStart()
    {
      return start;
    }

    public void setStart(LexerMatcherHandlerBean start)
    {
      this.start = start;
    }

    public LexerMatcherHandlerBean getEnd()
    {
      return end;
    }

    public void setEnd(LexerMatcherHandlerBean end)
    {
      this.end = end;
    }
  }



  /**
   * Throws once the current time is past a non-zero end.
   */
  private static void checkLicence()
  {
    // Check obsolescence.
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
