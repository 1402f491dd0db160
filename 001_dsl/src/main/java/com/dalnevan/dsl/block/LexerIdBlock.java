package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Bloc lexer définit par son lexerId.<br>
 * Le lexer sera résolu à partir du lexerId, et ce, toujours dans le même lexerType.<br>
 * C'est un générateur à 1.<br>
 *
 */
public class LexerIdBlock extends AbstractInjectableLexerBlock
{
   /** Serial UID */
   private static final long serialVersionUID = -8879625728058339923L;
   /** Logger */
   private static final Log LOG = LogFactory.getLog(LexerIdBlock.class.getName());
   /** Injected Lexer ID */
   private String lexerId;

   
   private static final String MODULE_NAME = "DSL";
   private static final String LICENCE_VERSION = "2";
   private static long LICENCE_ENDS = 0;
	/* Vérifie la signature, la version, le module et la date de fin de la licence */
	static {
   	try
   	{
   		Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
   		decrypt.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
   		byte[] lc2 = decrypt.doFinal(LicenceHelper.LC2);
   		byte[] lc2prime = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
   		if (!Arrays.equals(lc2, lc2prime))
   			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
   		String[] l = LicenceHelper.LC1.split("\\|");
   		if (!l[4].trim().isEmpty())
   			LICENCE_ENDS = Long.parseLong(l[4]);
   		
   		if (!LICENCE_VERSION.equals(l[1]))
   			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, l[1]));
   		
   		if (!l[2].matches(".*\\;?" + MODULE_NAME + "\\;?.*"))
   			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, MODULE_NAME));
   		
   		checkLicence();
   		
   		LicenceHelper.printLicence(l);
   	}
   	catch (LicenceException le)
   	{
   		throw le;
   	}
   	catch (Exception e)
   	{
   		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
   	}
	}



	@Override
    public String toString()
    {
       return new StringBuilder(getClass().getSimpleName()).append('[').append(getName()).append(" - ").append(lexerId).append(']').toString();
    }

   /**
    * Get Lexer ID
    *
    * @return Lexer ID
    */
   public String getLexerId()
   {
      return lexerId;
   }

   /**
    * Set Lexer ID
    *
    * @param pLexerId Lexer ID
    */
   public void setLexerId(final String pLexerId)
   {
      lexerId = pLexerId;
   }

   /**
    * Résoud le type du lexer correspondant au lexer ID à partir de la grammaire
    *
    * @param pGrammar Grammar
    * @return Type du lexer correspondant au lexer ID
    * @throws DslException Echec de la résolution du lexer type
    */
   @Override
   public Class<?> resolveLexerType(final Grammar pGrammar) throws DslException
   {
      final Lexer lexer = pGrammar.getLexerFromId(lexerId);
      if (lexer == null)
         throw new DslException(new MessageInfo(DslMessages.DSL_INJECTABLE_BLOCK_TYPE_NULL, lexerId));
      return lexer.resolveType(pGrammar);
   }

   /*
    * (non-Javadoc)
    * @see com.dalnevan.dsl.block.LexerBlock#getResolver(com.dalnevan.dsl.grammar.Grammar)
    */
   @Override
   public LexerBlockResolver getResolver(final Grammar pGrammar) throws DslException
   {
      return new LexerIdBlockResolver(pGrammar);
   }

   /**
    * <code>hashCode()</code>
    */
   @Override
   public int hashCode()
   {
      return super.hashCode() + MBeanUtils.computeHashCode(lexerId);
   }

   /**
    * <code>equals(Object)</code>
    */
   @Override
   public boolean equals(final Object pOther)
   {
      if (pOther == this)
         return true;

      if (super.equals(pOther) && MBeanUtils.eq(lexerId, ((LexerIdBlock) pOther).lexerId))
         return true;

      return false;
   }

   /**
    * {@link LexerIdBlockResolver} résoud un lexerId vers un lexer constant.<br>
    *
    */
   public class LexerIdBlockResolver extends AbstractInjectableLexerBlockResolver
   {
      /** Serial UID */
      private static final long serialVersionUID = 1L;
      /** Unique lexer résolu à partir du lexer ID */
      private final List<Lexer> resolved = new ArrayList<Lexer>(1);

      /**
       * Constructeur
       *
       * @param pGrammar Grammaire de lexeurs
       */
      public LexerIdBlockResolver(final Grammar pGrammar)
      {
         super();
         final Lexer lexer = pGrammar.getLexerFromId(lexerId);
         if (lexer != null)
            resolved.add(lexer);
         else if (LOG.isWarnEnabled())
            LOG.warn(new StringBuilder("Lexer could not be resolved from ID: ").append(lexerId).toString());
      }

      @Override
      protected List<Lexer> internalResolveLexers(final Grammar pGrammar) throws DslException
      {
         return resolved;
      }
   }

   private static void checkLicence() {
  		if (LICENCE_ENDS > 0 && System.currentTimeMillis() > LICENCE_ENDS) {
  			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
  		}
  	}
}
