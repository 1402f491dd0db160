/*
 * Builds documentation data for a regex lexer and adds it to a syntax scheme. handle first lets
 * StartEndLexerHandler fill the bean with the start and end matcher data. When the lexer carries
 * an injectable block, handle then stores the result of the block handler that is registered for
 * that block's runtime class. When the parent later builds the scheme, it calls
 * updateContentScheme between the start and end matchers, and this class forwards that call to the
 * same block handler. A static initializer checks the licence once, when the class loads, and
 * throws LicenceException if any check fails.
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
import com.dalnevan.dsl.lexer.RegexLexer;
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
 * Documentation handler for regex lexers.
 */
public class RegexLexerHandler extends StartEndLexerHandler
{
  /**
   * The third '|'-separated licence field must contain this name.
   */
  private static final String __MODULE_NAME = "DSL";

  private static final String __LICENCE_VERSION = "2";

  /**
   * End of validity in epoch milliseconds, parsed from the fifth licence field; it stays 0 when
   * that field is blank, and checkLicence treats 0 as no end.
   */
  private static long __LICENCE_ENDS = 0L;

  static
  {
    // A LicenceException thrown here escapes class initialization, so the JVM reports
    // ExceptionInInitializerError and refuses any later use of the class.
    try
    {
      // Prepare the decryptor.
      final Cipher tcipDecriptor;
      (tcipDecriptor = Cipher.getInstance("RSA/ECB/PKCS1Padding"))
          .init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
              Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                  .toCharArray()))));

      // The licence passes only if decrypting LC2 with the embedded RSA public key gives exactly
      // the SHA-256 digest of LC1's UTF-8 bytes, so LC2 works as a signature over LC1.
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
        // The message carries the version that was found, so a licence whose field 1 is "1"
        // reports "1".
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, tstrLcParts[1]));
      }

      // Find the module.
      if (tstrLcParts[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*") == false)
      {
        // Because the pattern has .* on both sides, any field 2 that contains "DSL" passes, for
        // example "CORE;DSL" or just "DSL".
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // This must run after __LICENCE_ENDS is set above; an earlier call would see 0 and never
      // report expiry.
      checkLicence();

      LicenceHelper.printLicence(tstrLcParts);
    }
    catch (LicenceException lex)
    {
      // Rethrown unchanged so that the specific version, module or expiry message is not replaced
      // by the generic one below.
      throw lex;
    }
    catch (Exception ex)
    {
      // Any other failure becomes an invalid-licence error with its cause attached: an unknown
      // algorithm, a bad key, a failed decryption, fewer than five fields, or a non-numeric end
      // value.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  /**
   * The lexer is cast to RegexLexer, so this handler must only be used for that lexer type. The
   * block is optional.
   */
  @Override
  public RegexLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, Grammar grammar,
      Lexer lexer, LexerParser lexerParser, boolean anonymous)
      throws DslException
  {
    final RegexLexerHandlerBean rlhb = (RegexLexerHandlerBean) super.handle(renderingDataBuilder, grammar, lexer,
        lexerParser, anonymous);

    final InjectableLexerBlock rlxb;

    // With no block, the bean's lexerBlock stays null, and updateContentScheme then adds nothing.
    if ((rlxb = ((RegexLexer) lexer).getBlock()) != null)
    {
      rlhb.setLexerBlock(DslDocGen.BLOCK_HANDLERS.getHandlerInstance(rlxb.getClass())
          .handle(renderingDataBuilder, grammar, rlxb, lexerParser));
    }

    return rlhb;
  }

  /**
   * Looks up the handler by the stored block's class, as handle does, so the same handler both
   * builds the block data and renders it.
   */
  @Override
  public void updateContentScheme(final StartEndLexerHandlerBean sel, SyntaxicScheme syntaxicScheme)
      throws DslException
  {
    if (((RegexLexerHandlerBean) sel).getLexerBlock() != null)
    {
      DslDocGen.BLOCK_HANDLERS
          .getHandlerInstance(((RegexLexerHandlerBean) sel).getLexerBlock().getLexerBlock().getClass())
          .updateScheme(((RegexLexerHandlerBean) sel).getLexerBlock(), syntaxicScheme);
    }
  }

  /**
   * Returns the subclass bean so the cast in handle holds and the bean has room for the block
   * data.
   */
  @Override
  public RegexLexerHandlerBean getBeanInstance()
  {
    return new RegexLexerHandlerBean();
  }

  /**
   * Bean for {@link RegexLexerHandler}.
   */
  public static class RegexLexerHandlerBean extends StartEndLexerHandlerBean
  {
    /**
     * Null when the regex lexer had no block.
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
   * Throws only when an end was set and has already passed; for example, with an end of 1000, the
   * check passes at 1000 ms and fails at 1001 ms.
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
