/*
 * Builds documentation data for a sub-parse lexer and places its block between the start and end
 * matchers in a syntax scheme. handle extends the start/end bean with the result of the block
 * handler that is registered for the lexer's block class. updateContentScheme is called by the
 * parent's internalUpdateScheme inside its sequential mode, and it forwards to that same block
 * handler. Unlike the regex handler, this class always expects a block. A static initializer
 * validates the licence when the class loads.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandlerBean;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.SubParseLexer;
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
 * Documentation handler for sub parse lexers.
 */
public class SubParseLexerHandler extends StartEndLexerHandler
{
  /**
   * The third '|'-separated licence field must contain this name.
   */
  private static final String __MODULE_NAME = "DSL";

  private static final String __LICENCE_VERSION = "2";

  /**
   * Expiry in epoch milliseconds; 0 means the licence has no end.
   */
  private static long __LICENCE_ENDS = 0L;

  static
  {
    try
    {
      // Prepare the decryptor.
      final Cipher tcipDecriptor;
      (tcipDecriptor = Cipher.getInstance("RSA/ECB/PKCS1Padding"))
          .init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
              Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));

      // LC2 must RSA-decrypt to the SHA-256 digest of LC1.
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
        // Only version "2" is accepted.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tstrLcParts[1]));
      }

      // Find the module.
      if (tstrLcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*") == false)
      {
        // "DSL" anywhere in field 2 satisfies this check.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // Must follow the parse of the end field above.
      checkLicence();

      LicenceHelper.printLicence(tstrLcParts);
    }
    catch (LicenceException lex)
    {
      throw lex;
    }
    catch (Exception ex)
    {
      // Other failures, such as a short licence or a non-numeric end, are reported as invalid.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  /**
   * The start and end matchers come from the parent; this method adds only the block.
   */
  @Override
  public SubParseLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar,
      Lexer lexer, LexerParser lexerParser, boolean anonymous)
      throws DslException
  {
    final SubParseLexerHandlerBean splhb = (SubParseLexerHandlerBean) super.handle(renderingDataBuilder, grammar,
        lexer, lexerParser, anonymous);

    // Not null-checked: a lexer without a block throws NullPointerException on the next line.
    final InjectableLexerBlock lxb = ((SubParseLexer) lexer).getBlock();

    // The handler is chosen by the block's runtime class.
    splhb.setLexerBlock(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lxb.getClass())
        .handle(renderingDataBuilder, grammar, lxb, lexerParser));

    return splhb;
  }

  /**
   * Assumes handle has already stored a block; a bean with a null lexerBlock throws
   * NullPointerException here.
   */
  @Override
  public void updateContentScheme(final StartEndLexerHandlerBean startEndHandlerBean,
      SyntaxicScheme syntaxicScheme)
      throws DslException
  {
    DslDocGen.BLOCK_HANDLERS
        .getHandlerInstance(((SubParseLexerHandlerBean) startEndHandlerBean).getLexerBlock().getLexerBlock().getClass())
        .updateScheme(((SubParseLexerHandlerBean) startEndHandlerBean).getLexerBlock(), syntaxicScheme);
  }

  /**
   * Supplies the subclass bean so the cast in handle holds.
   */
  @Override
  public SubParseLexerHandlerBean getBeanInstance()
  {
    return new SubParseLexerHandlerBean();
  }

  /**
   * Bean for {@link SubParseLexerHandler}.
   */
  public static class SubParseLexerHandlerBean extends StartEndLexerHandlerBean
  {
    /**
     * Block data built in handle and read back when the scheme is built.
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
   * Fails when a non-zero end is earlier than the current time.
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
