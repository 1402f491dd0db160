/*
 * Base for the parser objects that a Lexer creates for one parse. parse() is a fixed template: it
 * moves the start matcher into place, calls the listener and the hooks, records marks on the
 * shared AdvancedReader, and then either runs internalParse or reuses the result of an equivalent
 * earlier parser from the ParsingContext. The recorded marks (start, effective start after skipped
 * spaces, and end) are what the navigation methods return the reader to. equals and hashCode are
 * built from the lexer id, the start mark and the matchers, which is how ParsingContext finds
 * those equivalent results. The class also injects its result into an enclosing object according
 * to a block's injection strategy, and collects autocomplete options when the input ends.
 */
package com.dalnevan.dsl.lexer;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMatchException;
import com.dalnevan.dsl.DslUtils;
import com.dalnevan.dsl.autocomplete.AutoCompleteConfiguration;
import com.dalnevan.dsl.autocomplete.AutoCompleteUtils;
import com.dalnevan.dsl.autocomplete.ParserAutoCompleter;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerInjectionStrategy;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;
import com.dalnevan.util.property.PropertySource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Base class defining common {@link LexerParser} data and methods.
 */
public abstract class AbstractLexerParser implements LexerParser
{
  /** Serial UID for serialization. */
  private static final long               serialVersionUID = 3047661361907103833L;

  /**
   * Used only for the debug trace when parse() begins.
   */
  private static final Log            LOG              = LogFactory.getLog(AbstractLexerParser.class.getName());
  
  /** The parent parser. */
  private final LexerParser        parent;

  /** The parsing context associated with this parser. */
  private final ParsingContext     parsingContext;
  
  /** The start matcher of this parser. */
  private Matcher                  matcherStart;

  /** The end matcher of this parser. */
  private Matcher                  matcherEnd;

  /** The has-end-matcher-been-resolved flag for this parser. */
  private boolean                  matcherEndResolved;
  
  /** The reader mark holding the position for marking the start of parsing. */
  private int                      parseStartMark   = -1;

  /** 
   * The reader mark holding the <b>effective</b> position for marking the start of "top-level" parsing. 
   * "Top-level" means that all whitespaces and skipped characters before first parsed lexemes are consumed. 
   */
  protected int                    effectiveParseStartMark = -1;
  
  /** The reader mark holding the position for marking the end of parsing. */
  private int                      parseEndMark     = -1;

  /** The parsing result, to be set by sub-classes - initialized to <code>null</code>. */
  private Object                   result;
  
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
   * Runs the same licence check as AbstractLexer, independently, when this class is initialized.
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
  
  /**
   * Constructor setting parent parser and parsing context.
   * 
   * @param parent the instance of the parent parser, providing the parsing context
   */
  public AbstractLexerParser(LexerParser parent)
  {
    this.parent = parent;
    // The parent must not be null. Every parser in one tree shares the same context, and so the
    // same reader and grammar.
    this.parsingContext = this.parent.getParsingContext();
  }

  @Override
  public Matcher resolveStart()
      throws DslException
  {
    // The start matcher is resolved lazily and cached. Until the first call it stays null, and
    // parse() then skips moving to it.
    if (this.matcherStart == null)
    {
      this.matcherStart = getLexer().resolveStart(this).getMatcher(this);
    }
    return this.matcherStart;
  }

  @Override
  public Matcher resolveEnd()
      throws DslException
  {
    // if the end matcher has not been resolved before, resolves it
    if (!this.matcherEndResolved)
    {
      LexerMatcher endLexerMatcher = getLexer().resolveEnd(this);
      this.matcherEnd =
        (endLexerMatcher == null ? null : endLexerMatcher.getMatcher(this));
      this.matcherEndResolved = true;
    }
    return this.matcherEnd;
  }

  @Override
  public final void parse()
      throws DslException,
              IOException
  {
    // first things first, moves to the start matcher - if any
    if (this.matcherStart != null)
    {
      // Only a start matcher that was already resolved is moved into place. parse() never resolves
      // one itself.
      this.matcherStart.toBeginParse();
    }

    if (getLexer().getListener() != null)
    {
      // The calls run in this order: listener beginParse, the beforeParse hook, listener
      // beforeParse, the parse itself, listener afterParse, the afterParse hook, listener
      // endParse. When parsing throws, none of the after or end calls are made.
      getLexer().getListener().beginParse(this);
    }
    
    // call beforeParse hook
    beforeParse();
    
    if (getLexer().getListener() != null)
    {
      getLexer().getListener().beforeParse(this);
    }
    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(new StringBuilder("Entering parsing process for ").append(this.getClass().getName()).append(" - ID ").append(getLexer().getId()).toString());
      }
      // Taken before any whitespace is skipped. Equivalence lookup, equals and hashCode all rely
      // on this mark.
      this.parseStartMark = getSource().putMark();
      
      // has this lexer already been logically parsed before?
      AbstractLexerParser parseResult = this.parsingContext.getEquivalentParseResult(this);
      // A cache miss means no parser equal to this one has finished yet. Equality is decided by
      // equals below, on lexer id, start mark and matchers.
      if (parseResult == null)
      {
        // first time this lexer is parsed => skips all spaces after mark, then marking effective starting position
        DslUtils.skipSpaces(getSource(), false);
        // Example: the reader is at position 10 and three spaces follow. parseStartMark then marks
        // position 10 and this mark marks position 13. The next step returns to 10, so
        // internalParse still sees the spaces.
        this.effectiveParseStartMark = getSource().putMark();

        // returning to initial position before the main parsing matching
        getSource().returnToMark(this.parseStartMark);
        
        // do the main parsing and get result object
        this.result = internalParse();
        // Records where internalParse left the reader. On a cache hit, later equivalent parsers
        // jump straight to this mark.
        this.parseEndMark = getSource().putMark();
        
        // leaving equivalent parse result in place
        this.parsingContext.pushParseResult(this);
      }
      else
      {
        // parsing already performed => using the result left behind
        this.result = parseResult.result;
        this.matcherEnd = parseResult.matcherEnd;
        this.matcherEndResolved = parseResult.matcherEndResolved;
        this.effectiveParseStartMark = parseResult.effectiveParseStartMark;
        this.parseEndMark = parseResult.parseEndMark;
        
        // and moving to the end of parsing
        getSource().returnToMark(this.parseEndMark);
      }
      // puts current position to end matcher's start position
      if (this.matcherEnd != null)
      {
        // Puts the end matcher at its starting position, ready for the caller to match the end.
        this.matcherEnd.toBeginParse();
      }
    }
    catch (DslMatchException dme)
    {
      // A match failure is rethrown as a DslException that keeps the line and column of the
      // failure.
      throw new DslException(dme,
                             dme.getLine(),
                             dme.getColumn());
    }
    catch (RuntimeException rte)
    {
      // intercepts runtime exceptions and wraps them in DslExceptions
      // gets the start matcher, then clamps up on it to get the proper start mark
      throw new DslException(new MessageInfo(new MessageCode.DynamicMessageCode("RUNTIME_EXC", //$NON-NLS-1$
                                                                                "Unexpected Runtime Exception.")), //$NON-NLS-1$
                                          getSource().getLineNumberAtMark(resolveStart().getStartMark()),
                                          getSource().getColumnNumberAtMark(resolveStart().getStartMark()),
                                          rte);
    }
    
    if (getLexer().getListener() != null)
    {
      getLexer().getListener().afterParse(this);
    }
    // call afterParse hook, if any
    afterParse();
    
    if (getLexer().getListener() != null)
    {
      getLexer().getListener().endParse(this);
    }
  }

  /**
   * Handle the case when the reader reaches the end of content.
   * @throws DslException
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  protected void handleAutoCompletes() 
    throws DslException,
            IOException
  {
    // Makes sense only for ParserAutoCompleter lexers
    if (! (getLexer() instanceof ParserAutoCompleter))
    {
      // Only lexers that implement ParserAutoCompleter can supply a
      // ParserAutoCompleteConfiguration, which getAutoCompleteOptions needs.
      throw new UnsupportedOperationException("handleAutoCompletes can't be called on Lexers which do not implement ParserAutoCompleter interface.");
    }
    // Options are added only in autocomplete mode and only when the reader has used up all of its
    // input. Otherwise the call does nothing.
    if (this.getParsingContext().isAutoComplete() && getSource().isAtEnd())
    {
      // at end of source: adds the autocomplete options of this parser
      this.getParsingContext().getAutoCompleteResults().addAll(getAutoCompleteOptions());
    }
  }
  
  /*
   * Return the autocomplete results for this parser. 
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private Collection<? extends ParsingContext.AutoCompleteResult> getAutoCompleteOptions()
      throws DslException
  {
    // A raw list that gathers results from both the static autocomplete list and the generator.
    List allAutoCompleteResults = new ArrayList();
    
    AutoCompleteConfiguration autoCompleteConfiguration = ((ParserAutoCompleter)getLexer()).getParserAutoCompleteConfiguration();
    if (autoCompleteConfiguration != null)
    {
      // Options are anchored at the effective start, after skipped whitespace. If the effective
      // start was never set, the parse start mark is used instead.
      int anchor = this.getEffectiveParseStartMark();
      if (autoCompleteConfiguration.getAutoCompletes() != null)
      {
        allAutoCompleteResults.addAll(AutoCompleteUtils.handleAutoCompletes(autoCompleteConfiguration.getAutoCompletes(),
                                                                            getSource(),
                                                                            anchor));
      }
      if (autoCompleteConfiguration.getAutoCompleteGenerator() != null)
      {
        try
        {
          // The generator instance is given this parser. A UtilsException from creating the
          // generator or from running it is rethrown as a DslException.
          allAutoCompleteResults.addAll(AutoCompleteUtils.handleAutoCompletes(autoCompleteConfiguration.getAutoCompleteGeneratorInstance().getAutoCompletes(this), 
                                                                              getSource(),
                                                                              anchor));
        }
        catch (UtilsException ue)
        {
          throw new DslException(ue);
        }
      }
    }
    return allAutoCompleteResults;
  }

  @Override
  public Object getResult()
  {
    return this.result;
  }

  /**
   * Nothing happens unless the block is injectable. add appends this parser's result to the List
   * found at the block's property of obj. set writes the result to that property. Any other
   * strategy goes to handleOtherInjectionStrategy.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void injectResult(InjectableLexerBlock lexerBlock,
                           Object obj) 
      throws UtilsException
  {
    // if lexer block is not injectable there is nothing sensible to do
    if (lexerBlock.isInjectable())
    {
      // applies injection strategies which have local semantics: add a result and set a result
      if (lexerBlock.getInjectionStrategy() == LexerInjectionStrategy.add)
      {
        // adds result of this parser in whatever object is cast as a List
        // NOTE: if previous call result is not a List, an Exception will be thrown
        ((List<Object>)(lexerBlock.getProperty().get(new PropertySource(obj), true))).add(getResult());
      }
      // injection strategy set: add a result at "result" property in previous call result
      else if (lexerBlock.getInjectionStrategy() == LexerInjectionStrategy.set)
      {
        // set result of this parser into "result" property of previous result
        lexerBlock.getProperty().set(new PropertySource(obj), getResult(), true);
      }
      else
      {
        // other injection strategies are left to subclasses
        handleOtherInjectionStrategy(lexerBlock, obj);
      }
    }
  }

  /**
   * The default rejects every strategy other than add and set, and names the strategy in its
   * message. Subclasses override this to support more.
   */
  protected void handleOtherInjectionStrategy(InjectableLexerBlock lexerBlock,
                                              Object obj) 
      throws UtilsException
  {
    // uses DSL_INJECT_RESULT_UNSUPPORTED DslException to notify user
    throw new DslException(new MessageInfo(new MessageCode.DynamicMessageCode("DSL_INJECT_RESULT_UNSUPPORTED", //$NON-NLS-1$
                                                                              "This lexer does not support " + lexerBlock.getInjectionStrategy() + " injection strategy.")));    //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Before parsing hook, executed before {@link #internalParse()} is called.
   * 
   * @throws DslException if parsing error occurs
   * @throws IOException if I/O error occurs
   */
  protected void beforeParse()
      throws DslException,
            IOException
  {
    // empty 
  }

  /**
   * The parsing method, returning an object which may be of any type (hinted by the type of the document being parsed), 
   * according to the parser implementation.
   * 
   * @throws DslException if parsing error occurs
   * @throws IOException if I/O error occurs
   */
  protected abstract Object internalParse()
      throws DslException,
            IOException;

  /**
   * After parsing hook, executed after {@link #internalParse()} has been called.
   * 
   * @throws DslException if parsing error occurs
   * @throws IOException if I/O error occurs
   */
  protected void afterParse()
      throws DslException,
            IOException
  {
    // empty 
  }

  @Override
  public void toStart()
  {
    // With a start matcher, returns to where its match began. Without one, falls back to the
    // recorded parse start.
    if (this.matcherStart != null)
    {
      this.matcherStart.toStartOfMatch();
    }
    else
    {
      // if not matcher start is specified, defaults to startOfParse
      toStartOfParse();
    }
  }

  @Override
  public void toStartOfParse()
  {
    // if startMark > 0, marking "toStartOfParse"
    if (this.parseStartMark > 0)
    {
      getSource().returnToMark(this.parseStartMark);
    }
    // else, does nothing
  }

  @Override
  public void toEndOfParse()
  {
    // toEndOfParse stops before the end match, while toEnd goes past it. With no end matcher, both
    // return to parseEndMark, and only when it is positive.
    if (this.matcherEnd != null)
    {
      this.matcherEnd.toStartOfMatch();
    }
    else
    {
      // if no matcher end is specified, defaults to endOfParse
      if (this.parseEndMark > 0)
      {
        getSource().returnToMark(this.parseEndMark);
      }
    }
  }

  @Override
  public void toEnd()
  {
    if (this.matcherEnd != null)
    {
      this.matcherEnd.toEndOfMatch();
    }
    else
    {
      // if no matcher end is specified, defaults to endOfParse
      toEndOfParse();
    }
  }

  @Override
  public boolean isExcludedFromHierarchy(Matcher child) throws DslException
  {
    // default implementation: no matcher is excluded from the hierarchy
    return false;
  }

  @Override
  public int getParseStartMark()
  {
    return this.parseStartMark;
  }

  @Override
  public int getEffectiveParseStartMark()
  {
    // -1 means the effective start was never recorded, for example before parse() ran, so the raw
    // parse start is returned in its place.
    return this.effectiveParseStartMark == -1 ? this.parseStartMark : this.effectiveParseStartMark;
  }

  @Override
  public int getParseEndMark()
  {
    return this.parseEndMark;
  }

  @Override
  public LexerParser getParent()
  {
    return this.parent;
  }

  @Override
  public boolean isRoot()
  {
    // Always false here, whatever the lexer's own root flag says.
    return false; // default: parsers are always non-root
  }

  @Override
  public Grammar getGrammar()
  {
    return this.parsingContext.getGrammar();
  }

  @Override
  public AdvancedReader getSource()
  {
    return this.parsingContext.getSource();
  }

  @Override
  public ParsingContext getParsingContext()
  {
    return this.parsingContext;
  }

  @Override
  public String toString()
  {
    return new StringBuilder("parser for [").append(getLexer()).append(']').toString(); //$NON-NLS-1$
  }

  @Override
  public int hashCode()
  {
    // Note: do not use mark "parseEndMark" for hashCode and equals since matching end position may change dynamically
    return (getLexer().getId().hashCode() ^ this.parseStartMark ^ this.matcherStart.hashCode())
           + (this.matcherEnd == null ? 0 : this.matcherEnd.hashCode());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (this == obj) return true;
    // The classes must match exactly. The end matchers match when both are null, or when both
    // exist and are equal.
    if (obj.getClass().equals(getClass()))
    {
      // Note: do not use mark "parseEndMark" for hashCode and equals since matching end position may change dynamically 
      return (this.parseStartMark == ((AbstractLexerParser)obj).parseStartMark &&
              getLexer().getId().equals(((AbstractLexerParser)obj).getLexer().getId()) &&
              this.matcherStart.equals(((AbstractLexerParser)obj).matcherStart) &&
              (this.matcherEnd == null && ((AbstractLexerParser)obj).matcherEnd == null || 
               this.matcherEnd != null && this.matcherEnd.equals(((AbstractLexerParser)obj).matcherEnd))
              );
    }
    return false;
  }

// -------------------------------------------------------------------------
// BEGIN LICENCE CONTROL
// -------------------------------------------------------------------------
  /*
   * Check the licence validity.
   */
  private static void checkLicence()
  {
    if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS)
    {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
// -------------------------------------------------------------------------
// END LICENCE CONTROL
// -------------------------------------------------------------------------

}
