/*
 * Matches input against a set of fixed strings, one character at a time. setMatch normalises the
 * candidate strings with DslUtils.skipUnusefulSpaces. Each matcher from getMatcher works on its
 * own copy of those strings: it drops candidates once characters stop agreeing and reports partial
 * or full matches to its AbstractGenericTextMatcher base. The candidates that remain give the
 * autocomplete suggestions. Loading the class runs the same licence check as LexerBlockMatcher.
 */
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatchingPhase;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Instance of this class represents multiple fixed strings
 * 
 * 
 */
public class MultipleFixedLexerMatcher extends AbstractLeafLexerMatcher
{
    private static final long serialVersionUID = 6452220935184492697L;

    private Set<String> match;

    /**
     * Off by default; every character comparison reads it from this instance while matching.
     */
    private boolean caseSensitive = false;

      private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;
  /**
   * Same licence check as in LexerBlockMatcher: the LC2 signature over LC1, then version "2",
   * module "DSL" and expiry taken from the pipe-separated fields of LC1; any failure stops class
   * initialisation.
   */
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
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest
          .getInstance("SHA-256").digest(
              LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
      {
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_INVALID));
      }
      String[] lc = LicenceHelper.LC1.split("\\|");
      if (!lc[4].trim().isEmpty())
      {
        MultipleFixedLexerMatcher.__LICENCE_ENDS = Long.parseLong(lc[4]);
      }
      if (!MultipleFixedLexerMatcher.__LICENCE_VERSION.equals(lc[1]))
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_VERSION, lc[1]));
      if (!lc[2].matches(".*\\;?" + MultipleFixedLexerMatcher.__MODULE_NAME
          + "\\;?" + ".*"))
      {
        throw new LicenceException(new MessageInfo(
            Messages.MRE_LICENCE_MODULE,
            MultipleFixedLexerMatcher.__MODULE_NAME));
      }
      MultipleFixedLexerMatcher.checkLicence();
      LicenceHelper.printLicence(lc);
    } catch (LicenceException le)
    {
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
    public MultipleFixedLexerMatcher()
    {

    }

    /**
     * Constructor
     * 
     * @param matches
     *            possible fixed text to be matches against
     */
    public MultipleFixedLexerMatcher(Set<String> matches)
    {
        setMatch(matches);
    }

    /**
     * @return the fixed string to be match
     */
    public Set<String> getMatch()
    {
        return match;
    }

    /**
     * @param matches the fixed strings to be match to set
     */
    public void setMatch(Set<String> matches)
    {
        // The given set is rewritten in place and then kept by reference, so the caller's set ends
        // up holding the normalised strings; strings that normalise to the same text collapse into
        // one entry, and a null set throws.
        List<String> originalMatches = new ArrayList<>(matches);
        matches.clear();

        for (String match : originalMatches)
            matches.add(DslUtils.skipUnusefulSpaces(match));

        this.match = matches;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.dsl.matcher.LexerMatcher#getMatcher(com.dalnevan.dsl.lexer.LexerParser)
     */
    @Override
    public Matcher getMatcher(LexerParser parser)
    {
        return new AbstractGenericTextMatcher(parser)
        {
            private static final long serialVersionUID = 1L;

            // Position of the next character to compare within every candidate, which equals the
            // number of characters already offered.
            int i = 0;
            // Per-matcher copy, so removing candidates never touches the shared set; the order
            // follows the set's iteration order.
            LinkedList<String> matches = new LinkedList<>(match);
            
            @Override
            protected MatchResult internalMatch(char aChar)
            {
                // Worked example with {"in", "int"}: 'i' keeps both and gives PARTIAL_MATCHED; 'n'
                // completes "in", which is removed, and gives MATCHED while "int" stays; 't' then
                // completes "int" and gives MATCHED again.
                Iterator<String> matchIterator = matches.iterator();
                MatchResult result = MatchResult.NOT_MATCHED;
                while (matchIterator.hasNext())
                {
                    String str = matchIterator.next();
                    // A candidate already exhausted at position i, including an empty string,
                    // fails this test and is dropped.
                    if ((i < str.length()) && FixedLexerMatcher.isCharEqual(aChar, str.charAt(i), caseSensitive))
                    {
                        // Once some candidate completes, the result stays MATCHED; longer
                        // candidates that still agree stay in the list but no longer change the
                        // result.
                        if (result != MatchResult.MATCHED)
                        {
                            if (i + 1 < str.length())
                            {
                                result = MatchResult.PARTIAL_MATCHED;
                            } else
                            {
                                result = MatchResult.MATCHED;
                                // A completed candidate is removed so that later characters are
                                // tried only against longer candidates.
                                matchIterator.remove();
                            }
                        }
                    } else
                    {
                        // Candidates that disagree are dropped for good; once the list is empty
                        // every later character returns NOT_MATCHED.
                        matchIterator.remove();
                    }
                }

                // Advanced even on NOT_MATCHED, so i keeps counting every character offered.
                i++;
                return result;
            }

            @Override
            protected List<ParsingContext.AutoCompleteResult> getAutoCompleteSecondaryOptions(MatchingPhase phase) throws DslException
            {
                List<ParsingContext.AutoCompleteResult> list = new ArrayList<>();

                if (isAutoCompletePossible())
                {
                    // Each suggestion is a whole remaining candidate plus a trailing space, paired
                    // with i, the number of characters already read.
                    for (String str : matches)list.add(new ParsingContext.AutoCompleteResult(str + ' ', i));
                }

                return list;
            }

			@Override
			public LexerMatcher getLexerMatcher() {
				return MultipleFixedLexerMatcher.this;
			}
        };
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
        // Hash and equality are derived from the candidate set.
        return MBeanUtils.computeHashCode(match);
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
        // The cast assumes the caller compares only with another MultipleFixedLexerMatcher.
        return MBeanUtils.eq(match, ((MultipleFixedLexerMatcher) obj).match);
    }

    /**
     * @return if the fixed text match must be case sensitive
     */
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * @param caseSensitive
     *            if the fixed text match must be case sensitive
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    private static void checkLicence()
    {
      // An expiry of 0 or below disables the check; otherwise any current time past the expiry
      // fails.
      if ((MultipleFixedLexerMatcher.__LICENCE_ENDS > 0)
              && (System.currentTimeMillis() > MultipleFixedLexerMatcher.__LICENCE_ENDS)) throw new LicenceException(
              new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }

}
