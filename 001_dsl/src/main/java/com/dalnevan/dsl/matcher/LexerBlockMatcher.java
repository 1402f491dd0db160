/*
 * Matches a grammar block inside the lexer by handing the input to a nested parser that a
 * LexerBlockResolver finds and consumes. getMatcher creates a BlockMatcher per parser. That
 * matcher gets a resolver from the wrapped block and the parser's grammar, runs the nested parser,
 * and pushes its outcome to the shared ParsingContext so a later attempt can take the stored
 * result instead of parsing again. The nested parser that succeeded then feeds value injection and
 * autocomplete options. Loading the class first runs a licence check, and class initialisation
 * fails with a LicenceException when that check fails.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMatchException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerBlockResolver;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Instance of this class represents a {@link LexerBlock}
 * 
 * 
 */
public class LexerBlockMatcher extends AbstractLeafLexerMatcher
{
    private static final long serialVersionUID = -4645356692836262745L;

    /**
     * Block wrapped by this matcher; it must be set before getMatcher is called, because the
     * BlockMatcher constructor asks it for a resolver and a null block throws there.
     */
    private LexerBlock block;

     private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
  /**
   * Licence expiry in epoch milliseconds, compared with System.currentTimeMillis; 0 means no
   * expiry, and only the static block below sets it.
   */
  private static long __LICENCE_ENDS = 0;
  static
  {
    try
    {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE,
          KeyFactory.getInstance("RSA").generatePublic(
              new X509EncodedKeySpec(Base64
                  .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                      .toCharArray()))));
      // The RSA-decrypted LC2 must equal the SHA-256 digest of the UTF-8 bytes of LC1, otherwise
      // the licence text is rejected as invalid.
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest
          .getInstance("SHA-256").digest(
              LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
      {
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_INVALID));
      }
      // LC1 is read as pipe-separated fields: index 4 holds the optional expiry, index 1 the
      // version that must equal "2", and index 2 the module list that must contain "DSL"; fewer
      // than five fields raise an index error that the generic catch turns into
      // MRE_LICENCE_INVALID.
      String[] lc = LicenceHelper.LC1.split("\\|");
      if (!lc[4].trim().isEmpty())
      {
        LexerBlockMatcher.__LICENCE_ENDS = Long.parseLong(lc[4]);
      }
      if (!LexerBlockMatcher.__LICENCE_VERSION.equals(lc[1]))
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_VERSION, lc[1]));
      if (!lc[2].matches(".*\\;?" + LexerBlockMatcher.__MODULE_NAME + "\\;?"
          + ".*"))
      {
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_MODULE, LexerBlockMatcher.__MODULE_NAME));
      }
      // Runs only after the expiry has been parsed, so an expired licence also makes class loading
      // fail.
      LexerBlockMatcher.checkLicence();
      LicenceHelper.printLicence(lc);
    } catch (LicenceException le)
    {
      // Rethrown unchanged so the specific version, module or expiry message is kept instead of
      // being replaced by the generic invalid-licence one below.
      throw le;
    } catch (Exception e)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID),
          e);
    }
  }

    /**
     * Default constructor
     */
    public LexerBlockMatcher()
    {

    }

    /**
     * Constructor
     * 
     * @param newBlock
     *            block to represente and resolve
     */
    public LexerBlockMatcher(LexerBlock newBlock)
    {
        block = newBlock;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.dsl.matcher.LexerMatcher#getMatcher(com.dalnevan.dsl.lexer. LexerParser)
     */
    @Override
    public Matcher getMatcher(LexerParser parser) throws DslException
    {
        return new BlockMatcher(parser);
    }

    /**
     * @return the block
     */
    public LexerBlock getBlock()
    {
        return block;
    }

    /**
     * @param newBlock
     *            the block to set
     */
    public void setBlock(LexerBlock newBlock)
    {
        block = newBlock;
    }

    protected class BlockMatcher extends AbstractMatcher
    {
        private static final long serialVersionUID = 1L;

        protected BlockMatcher(LexerParser parser) throws DslException
        {
            super(parser);
            // The resolver is fetched once per matcher and reused for matching, injection and
            // exclusion checks.
            this.resolver = block.getResolver(parser.getGrammar());
        }

        private final LexerBlockResolver resolver;

        /**
         * Nested parser from the last successful match, or null if none succeeded; injectResult
         * and the autocomplete methods read it.
         */
        private LexerParser result;

        @Override
        protected int internalMatch(MatchingPhase phase, boolean unread)
                throws IOException, DslException
        {
            BlockMatcher existingMatcher;
            // A result already stored in the parsing context for this matcher, with a known match
            // status, is reused: its nested parser is copied, the cursor jumps to its end mark
            // when it matched, and its weight is returned without parsing again.
            if (((existingMatcher = getParsingContext().getMatchResult(this)) != null)
                && (existingMatcher.isMatched() != null))
            {
                result = existingMatcher.result;
                if (existingMatcher.isMatched())
                    getSource().returnToMark(existingMatcher.getEndMark());
                return existingMatcher.getWeight();
            }

            // The resolver decides whether a block starts at the cursor and, if so, consumes it
            // and returns a parser for its content; null means no block here.
            LexerParser newParser = resolver.identifyAndConsume(this.parser,
                    true);
            if (newParser == null)
            {
                // Failed attempts are stored in the parsing context as well, so getMatchResult can
                // find them on later tries.
                getParsingContext().pushMatchResult(this);
                return -1;
            }

            try
            {
                newParser.parse();
                result = newParser;
                getParsingContext().pushMatchResult(this);
                // Weight is the start part's weight plus the end part's, and a missing end adds 0;
                // for example, start 3 and end 2 give 5.
                return newParser.resolveStart().getWeight()
                        + (newParser.resolveEnd() == null ? 0 : newParser
                                .resolveEnd().getWeight());
            } catch (DslMatchException dme)
            {
                // A failed nested match counts as a miss with weight -1, not as an error.
                getParsingContext().pushMatchResult(this);
                return -1;
            } catch (DslException dse)
            {
                // Other DSL errors are turned into a miss only in autocomplete mode; otherwise
                // they propagate to the caller.
                if (getParsingContext().isAutoComplete())
                {
                    getParsingContext().pushMatchResult(this);
                    return -1;
                }

                throw dse;
            }
        }

        @Override
        public void injectResult(Object instance) throws DslException
        {
            try
            {
                // Utility failures while copying values from the nested parser into the instance
                // are rethrown as DslException to match the method's signature.
                resolver.inject(instance, result);
            } catch (UtilsException e)
            {
                throw new DslException(e);
            }
        }

        @Override
        protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) throws IOException, DslException
        {
            List<ParsingContext.AutoCompleteResult> list;
            if (result == null)
            {
                list = new ArrayList<>();
            } else
            {
                // Options come from the nested parser's start part followed by its end part when
                // present; with no successful match the list is empty.
                list = result.resolveStart().getAutoCompleteOptions(phase);
                if (result.resolveEnd() != null)
                {
                    list.addAll(result.resolveEnd().getAutoCompleteOptions(phase));
                }
            }

            return list;
        }

        @Override
        public boolean isAutoCompletePossible() throws DslException
        {
            // Autocomplete is possible only after a successful match, and only if the start or the
            // end part of the nested parser allows it.
            if ((result != null)
                    && (result.resolveStart().isAutoCompletePossible() || (result.resolveEnd() != null && result
                            .resolveEnd().isAutoCompletePossible())))
            {
                return true;
            }

            return false;
        }

		@Override
		public LexerMatcher getLexerMatcher() {
			return LexerBlockMatcher.this;
		}

        @Override
        public boolean isExcludedFromHierarchy(Matcher other) throws DslException
        {
        	// The other matcher is excluded if the base rules exclude it or if the resolver does.
        	return super.isExcludedFromHierarchy(other) || resolver.isExcluded(other);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalnevan.dsl.matcher.AbstractLeafLexerMatcher#internalLeafHashCode()
     */
    @Override
    protected int internalLeafHashCode()
    {
        // Hash and equality rest on the wrapped block alone.
        return MBeanUtils.computeHashCode(block);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalnevan.dsl.matcher.AbstractLeafLexerMatcher#internalLeafEquals(com.dalnevan.dsl
     * .matcher.AbstractLeafLexerMatcher)
     */
    @Override
    protected boolean internalLeafEquals(AbstractLeafLexerMatcher obj)
    {
        // The cast assumes the caller compares only with another LexerBlockMatcher.
        return MBeanUtils.eq(block, ((LexerBlockMatcher) obj).block);
    }

    private static void checkLicence()
    {
      // An expiry of 0 or below disables the check; otherwise any current time past the expiry
      // fails.
      if ((LexerBlockMatcher.__LICENCE_ENDS > 0)
            && (System.currentTimeMillis() > LexerBlockMatcher.__LICENCE_ENDS)) throw new LicenceException(
            new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
