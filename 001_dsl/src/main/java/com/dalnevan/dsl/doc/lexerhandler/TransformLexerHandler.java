/*
 * Builds documentation data for a transform lexer, whose content is a single block, and adds it to
 * a syntax scheme. handle extends the DefaultLexerHandler bean with the output of the block
 * handler registered for the block's runtime class. internalUpdateScheme later replaces the whole
 * scheme step with that block handler's update. Because this class extends DefaultLexerHandler
 * directly, there are no start or end matchers and no sequential mode. A static initializer
 * validates the licence when the class loads.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.TransformLexer;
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
 * Documentation handler for transform lexers.
 */
public class TransformLexerHandler extends DefaultLexerHandler
{
  /**
   * The third '|'-separated licence field must contain this name.
   */
  private static final String __MODULE_NAME = "DSL";

  private static final String __LICENCE_VERSION = "2";

  /**
   * Expiry in epoch milliseconds, parsed from the fifth field; 0 when that field is blank.
   */
  private static long __LICENCE_ENDS = 0L;

  static
  {
    // A failure here makes class loading fail, so the handler can never be used.
    try
    {
      // Prepare the decryptor.
      final Cipher tcipDecriptor;
      (tcipDecriptor = Cipher.getInstance("RSA/ECB/PKCS1Padding"))
          .init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
              Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));

      // Accepts the licence only when the RSA-decrypted LC2 matches the SHA-256 digest of LC1's
      // UTF-8 bytes.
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
        // The message reports the version that was found, when it is not "2".
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tstrLcParts[1]));
      }

      // Find the module.
      if (tstrLcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*") == false)
      {
        // Passes when field 2 contains "DSL" anywhere.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // Runs after __LICENCE_ENDS is set; otherwise expiry would never trigger.
      checkLicence();

      LicenceHelper.printLicence(tstrLcParts);
    }
    catch (LicenceException lex)
    {
      throw lex;
    }
    catch (Exception ex)
    {
      // Wraps any non-licence exception, such as one caused by fewer than five fields or a
      // non-numeric end, as an invalid licence.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  @Override
  public TransformLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar,
      Lexer lexer, LexerParser lexerParser, boolean anonymous)
      throws DslException
  {
    // The bean from super must be a TransformLexerHandlerBean, and getBeanInstance below supplies
    // that type.
    final TransformLexerHandlerBean tfhb = (TransformLexerHandlerBean) super.handle(renderingDataBuilder,
        grammar, lexer, lexerParser, anonymous);

    // Transform lexer.
    final LexerBlock lxb = ((TransformLexer) lexer).getBlock();
    // The handler is looked up by the block's runtime class. The block must be non-null here.
    tfhb.setLexerBlock(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lxb.getClass())
        .handle(renderingDataBuilder, grammar, lxb, lexerParser));
    // The returned bean always carries block data, because the lookup above either succeeds or
    // throws.
    return tfhb;
  }

  /**
   * Overrides the whole scheme step, so the transform lexer contributes exactly what its block
   * handler adds and opens no mode of its own.
   */
  @Override
  protected void internalUpdateScheme(LexerHandlerBean lexerHandlerBean, SyntaxicScheme syntaxicScheme)
      throws DslException
  {
    // Looks up the handler by the stored block's class, so handle must have run on this bean
    // first.
    DslDocGen.BLOCK_HANDLERS
        .getHandlerInstance(((TransformLexerHandlerBean) lexerHandlerBean).getLexerBlock().getLexerBlock().getClass())
        .updateScheme(((TransformLexerHandlerBean) lexerHandlerBean).getLexerBlock(), syntaxicScheme);
  }

  /**
   * Returns the subclass bean type that handle casts to.
   */
  @Override
  public TransformLexerHandlerBean getBeanInstance()
  {
    return new TransformLexerHandlerBean();
  }

  /**
   * Bean for {@link TransformLexerHandler}.
   */
  public static class TransformLexerHandlerBean extends LexerHandlerBean
  {
    /**
     * Block data produced in handle and consumed in internalUpdateScheme.
     */
    private LexerBlockHandlerBean lexerBlock;

    public LexerBlockHandlerBean getLexerBlock()
    {
      return lexerBlock;
    }

    public void setLexerBlock(final LexerBlockHandlerBean lexerBlock)
    {
      this.lexerBlock = lexerBlock;
    }
  }



  /**
   * Throws when a non-zero end has passed; an end of 0 never expires.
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
