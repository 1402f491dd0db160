/*
 * Builds a documentation model for a grammar and hands it to a subclass for rendering. The
 * constructor reads the grammar's root and full lexer maps. generate then fills a shared HashMap
 * model in a fixed order: header counts first, then one LexerHandlerBean per lexer, and finally
 * the model goes to the abstract render method. Each lexer, matcher and block type is matched to a
 * handler through static HandlersHolder registries, and every lexer is handled against a
 * do-nothing parser stub, since no source text is parsed. Loading the class also runs a licence
 * check that stops class initialization if it fails.
 */
package com.dalnevan.dsl.doc;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.AndLexerBlock;
import com.dalnevan.dsl.block.InjectableLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerClassBlock;
import com.dalnevan.dsl.block.LexerIdBlock;
import com.dalnevan.dsl.block.LexerIdsBlock;
import com.dalnevan.dsl.block.LexerTypeBlock;
import com.dalnevan.dsl.block.OrLexerBlock;
import com.dalnevan.dsl.doc.blockhandler.AndLexerBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.DefaultLexerBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.LexerClassBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.LexerIdBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.LexerIdsBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.LexerTypeBlockHandler;
import com.dalnevan.dsl.doc.blockhandler.OrLexerBlockHandler;
import com.dalnevan.dsl.doc.lexerhandler.DefaultLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.LexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.LexerHandlerBean;
import com.dalnevan.dsl.doc.lexerhandler.NextCharLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.NextSpaceLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.ObjectLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.RegexLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.StartEndLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.SubParseLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.TransformLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.ValueLexerHandler;
import com.dalnevan.dsl.doc.lexerhandler.ValuesLexerHandler;
import com.dalnevan.dsl.doc.matcherhandler.AndLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.DefaultLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.DynamicLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.EofMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.FixedLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.LexerBlockMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherWrapperHandler;
import com.dalnevan.dsl.doc.matcherhandler.MultipleFixedLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.NoopLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.OrLexerMatcherHandler;
import com.dalnevan.dsl.doc.matcherhandler.RegexLexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.dsl.lexer.ActionLexer;
import com.dalnevan.dsl.lexer.BooleanLexer;
import com.dalnevan.dsl.lexer.CharacterLexer;
import com.dalnevan.dsl.lexer.DecimalLexer;
import com.dalnevan.dsl.lexer.EnumLexer;
import com.dalnevan.dsl.lexer.HardCodedLexer;
import com.dalnevan.dsl.lexer.IntegerLexer;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatcherLexer;
import com.dalnevan.dsl.lexer.NextCharLexer;
import com.dalnevan.dsl.lexer.NextSpaceLexer;
import com.dalnevan.dsl.lexer.NullLexer;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.lexer.RegexLexer;
import com.dalnevan.dsl.lexer.StringLexer;
import com.dalnevan.dsl.lexer.SubParseLexer;
import com.dalnevan.dsl.lexer.TextLexer;
import com.dalnevan.dsl.lexer.TransformLexer;
import com.dalnevan.dsl.lexer.ValueLexer;
import com.dalnevan.dsl.lexer.ValuesLexer;
import com.dalnevan.dsl.matcher.AbstractLexerMatcherWrapper;
import com.dalnevan.dsl.matcher.AndLexerMatcher;
import com.dalnevan.dsl.matcher.DynamicLexerMatcher;
import com.dalnevan.dsl.matcher.EofMatcher;
import com.dalnevan.dsl.matcher.FixedLexerMatcher;
import com.dalnevan.dsl.matcher.LexerBlockMatcher;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.dsl.matcher.MultipleFixedLexerMatcher;
import com.dalnevan.dsl.matcher.NoopLexerMatcher;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.io.AdvancedReader;
import com.dalnevan.util.property.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;

/**
 * Abstract base class for DSL documentation generator.
 * 
 * <p>Implement this class according to the documentation engine you target.
 */
public abstract class DslDocGen {

  /**
   * Shared by every generateLexers call; it orders lexer classes by simple name only, so the
   * lexerTypes set never holds two classes whose simple names match.
   */
  private static final ClassComparator CLASS_COMPARATOR = new ClassComparator();

  /** Handlers by Lexer classes. */
  public static final HandlersHolder<Lexer, LexerHandler> LEXER_HANDLERS = new HandlersHolder<>();
  static {
    // Used when neither a lexer's class nor any of its superclasses has an entry of its own;
    // lookup walks the superclass chain, so an unregistered subclass of a registered lexer class
    // gets that class's handler instead.
    LEXER_HANDLERS.setDefaultHandler(new DefaultLexerHandler());
    LEXER_HANDLERS.addHandler(ActionLexer.class, new ObjectLexerHandler());
    // Several value lexers share the start/end handling; each registration builds its own handler
    // instance.
    LEXER_HANDLERS.addHandler(BooleanLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(CharacterLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(DecimalLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(EnumLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(HardCodedLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(IntegerLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(MatcherLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(NextCharLexer.class, new NextCharLexerHandler());
    LEXER_HANDLERS.addHandler(NextSpaceLexer.class, new NextSpaceLexerHandler());
    LEXER_HANDLERS.addHandler(NullLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(ObjectLexer.class, new ObjectLexerHandler());
    LEXER_HANDLERS.addHandler(RegexLexer.class, new RegexLexerHandler());
    LEXER_HANDLERS.addHandler(StringLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(SubParseLexer.class, new SubParseLexerHandler());
    LEXER_HANDLERS.addHandler(TextLexer.class, new StartEndLexerHandler());
    LEXER_HANDLERS.addHandler(TransformLexer.class, new TransformLexerHandler());
    LEXER_HANDLERS.addHandler(ValueLexer.class, new ValueLexerHandler());
    LEXER_HANDLERS.addHandler(ValuesLexer.class, new ValuesLexerHandler());

  }

  /** Handlers by LexerMatcher classes. */
  public static final HandlersHolder<LexerMatcher, LexerMatcherHandler> MATCHER_HANDLERS = new HandlersHolder<>();
  static {
    MATCHER_HANDLERS.setDefaultHandler(new DefaultLexerMatcherHandler());
    // Registered on the abstract wrapper type so that any concrete wrapper subclass without its
    // own entry resolves to this handler through the superclass walk.
    MATCHER_HANDLERS.addHandler(AbstractLexerMatcherWrapper.class, new LexerMatcherWrapperHandler());
    MATCHER_HANDLERS.addHandler(DynamicLexerMatcher.class, new DynamicLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(EofMatcher.class, new EofMatcherHandler());
    MATCHER_HANDLERS.addHandler(FixedLexerMatcher.class, new FixedLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(FixedLexerMatcher.class, new FixedLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(LexerBlockMatcher.class, new LexerBlockMatcherHandler());
    MATCHER_HANDLERS.addHandler(MultipleFixedLexerMatcher.class, new MultipleFixedLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(NoopLexerMatcher.class, new NoopLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(RegexLexerMatcher.class, new RegexLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(AndLexerMatcher.class, new AndLexerMatcherHandler());
    MATCHER_HANDLERS.addHandler(OrLexerMatcher.class, new OrLexerMatcherHandler());
  }

  /** Handlers by LexerBlock classes. */
  public static final HandlersHolder<LexerBlock, LexerBlockHandler> BLOCK_HANDLERS = new HandlersHolder<>();
  static {
    // Block types that are not listed below, and are not subclasses of a listed type, fall back to
    // this handler.
    BLOCK_HANDLERS.setDefaultHandler(new DefaultLexerBlockHandler());
    BLOCK_HANDLERS.addHandler(LexerIdBlock.class, new LexerIdBlockHandler());
    BLOCK_HANDLERS.addHandler(LexerIdsBlock.class, new LexerIdsBlockHandler());
    BLOCK_HANDLERS.addHandler(LexerClassBlock.class, new LexerClassBlockHandler());
    BLOCK_HANDLERS.addHandler(LexerTypeBlock.class, new LexerTypeBlockHandler());
    BLOCK_HANDLERS.addHandler(AndLexerBlock.class, new AndLexerBlockHandler());
    BLOCK_HANDLERS.addHandler(OrLexerBlock.class, new OrLexerBlockHandler());
  }

  /**
   * Grammar being documented; it is passed to every handler and also returned by the parser stub.
   */
  private final Grammar g;

  /**
   * Root lexers read from the grammar; their beans come first in lexerBeans.
   */
  private final Map<String, Lexer> roots;

  /**
   * All lexers of the grammar; non-root entries add beans after the roots, and every entry adds
   * its type and tags.
   */
  private final Map<String, Lexer> lexers;

  /**
   * One parser stub shared by all handler calls of this generator.
   */
  private final LexerParser lexerParser;

  /**
   * Rendering model filled by generate and its helpers; subclasses reach it through getModel, and
   * it is handed whole to render.
   */
  private final HashMap<String, Object> model = new HashMap<>();

  /** Constructor used by subclasses. */
  public DslDocGen(Grammar g) throws UtilsException {
    this.g = g;
    // These casts check only that the values are Maps; if their entries are not Lexers, a
    // ClassCastException appears later, when generateLexers iterates them.
    this.roots = (Map<String, Lexer>) PropertyUtils.get(this.g, "!roots");
    this.lexers = (Map<String, Lexer>) PropertyUtils.get(this.g, "!lexers");

    // Inner, non-static class, so the stub can return this generator's grammar.
    this.lexerParser = new FakeParser();

    // Templates see the grammar itself under the key grammar.
    this.model.put("grammar", g);
  }

  /**
   * Generates the documentation.
   * 
   * @param os
   *          stream to use
   */
  public void generate(OutputStream os) throws DslException {
    // render must run last because it reads the keys the two steps before it store; calling
    // generate again overwrites those keys with fresh values.
    this.generateHeader();
    this.generateLexers();

    this.render(this.model, os);
  }

  /**
   * Generate and store in model some Grammar's header data.
   * 
   * <p>Default impl stores
   * <ul>
   * <li><i>lexersCount</i> - int - number of lexers in Grammar</li>
   * <li><i>rootsCount</i> - int - number of root lexers in Grammar</li>
   * </ul>
   * 
   * <p>Should be overriden if some more data are required by template.
   */
  protected void generateHeader() {
    // Stored as autoboxed Integer values taken from the maps at the time of the call.
    this.model.put("lexersCount", lexers.size());
    this.model.put("rootsCount", roots.size());
  }

  /**
   * Generate all Lexers data and store it into rendering model.
   * 
   * <p>Stored data:
   * 
   * <ul>
   * <li><i>lexerBeans</i> - List&lt;LexerHandlerBean&gt; - all lexers as an ArrayList (roots first)</li>
   * <li><i>lexerTypes</i> - Set&lt;Class&lt;? extends Lexer&gt;&gt; - all Lexer TYPES as a TreeSet (sorted)</li>
   * <li><i>lexerTags</i> - Set&lt;String&gt; - all lexer tags found in Grammar as a TreeSet (sorted)</li>
   * </ul>
   */
  private void generateLexers() throws DslException {
    // Initial capacity only; the list grows if the beans built from both maps exceed it.
    List<LexerHandlerBean> lexerBeans = new ArrayList<>(this.lexers.size());
    TreeSet<Class<? extends Lexer>> lexerTypes = new TreeSet<>(CLASS_COMPARATOR);
    TreeSet<String> lexerTags = new TreeSet<>();
    // Roots are processed first, in the roots map's iteration order, so templates find them at the
    // head of lexerBeans.
    for (Lexer root : this.roots.values()) {
      lexerBeans.add(this.generateLexer(root));
      lexerTypes.add(root.getClass());

      // Extra tags are optional: a null DslDoc or a null tag collection is skipped, and duplicate
      // tags across lexers collapse in the TreeSet.
      if (root.getDslDoc() != null && root.getDslDoc().getExtraTags() != null) {
        lexerTags.addAll(root.getDslDoc().getExtraTags());
      }
    }

    for (Lexer lexer : this.lexers.values()) {
      // Lexers flagged as root are skipped here because the first loop already built their beans;
      // their types and tags are still added, and the sets absorb the duplicates.
      if (!lexer.isRoot()) {
        lexerBeans.add(this.generateLexer(lexer));
      }
      lexerTypes.add(lexer.getClass());

      if (lexer.getDslDoc() != null && lexer.getDslDoc().getExtraTags() != null) {
        lexerTags.addAll(lexer.getDslDoc().getExtraTags());
      }
    }

    this.model.put("lexerBeans", lexerBeans);
    this.model.put("lexerTypes", lexerTypes);
    this.model.put("lexerTags", lexerTags);
  }

  /**
   * Extracts the data of a lexer through its registered handler and attaches its syntaxic scheme.
   * 
   * @param lexer
   *          Lexer to handle
   * @return the lexer bean with its scheme
   */
  private LexerHandlerBean generateLexer(Lexer lexer) throws DslException {
    // Resolution walks the class hierarchy, so the handler may be the one registered for a
    // superclass of the lexer's type; it is null only if no default was set.
    LexerHandler handler = LEXER_HANDLERS.getHandlerInstance(lexer.getClass());
    // The rendering data builder is requested again for each lexer, so whether handlers share one
    // builder depends on the subclass.
    LexerHandlerBean lexerBean = handler.handle(this.getRenderingDataBuilder(), this.g, lexer, this.lexerParser,
        false);

    // Each lexer gets its own scheme from the subclass factory, which the same handler fills from
    // the bean it just produced, so this must follow handle.
    SyntaxicScheme scheme = this.newSyntaxicScheme();
    handler.updateScheme(lexerBean, scheme);
    lexerBean.setScheme(scheme);

    return lexerBean;
  }

  /**
   * Supplies the builder that handlers use; generateLexer calls it once per lexer.
   */
  protected abstract RenderingDataBuilder getRenderingDataBuilder();

  /**
   * Called once per lexer; returning a shared instance would put one scheme object on many beans,
   * each updated by a different handler.
   */
  protected abstract SyntaxicScheme newSyntaxicScheme();

  /**
   * Render template using Grammar and Lexer handled by Factory.
   * 
   * @param model
   *          model used for rendering
   * @param os
   *          stream to render to
   */
  protected abstract void render(HashMap<String, Object> model, OutputStream os);

  private static final class ClassComparator implements Serializable, Comparator<Class<? extends Lexer>> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Class<? extends Lexer> o1, Class<? extends Lexer> o2) {
      // Only simple names are compared: two classes both named StringLexer in different packages
      // compare as 0, and the TreeSet keeps whichever was added first.
      return o1.getSimpleName().compareTo(o2.getSimpleName());
    }

  }

  /**
   * Returns the live map, so subclasses can add template data, for instance in an overridden
   * generateHeader, before render runs.
   */
  protected HashMap<String, Object> getModel() {
    return this.model;
  }

  /**
   * Parser stub passed to handlers: it holds no source, parses nothing and answers each query with
   * null, zero, false or a no-op, except that it reports itself as root and returns the
   * generator's grammar.
   */
  private class FakeParser implements LexerParser {

    private static final long serialVersionUID = 1L;

    public FakeParser() {
    }

    @Override
    public void parse() throws DslException, IOException {
    }

    @Override
    public Object getResult() {
      return null;
    }

    @Override
    public void injectResult(InjectableLexerBlock parentBlock, Object parentResult) throws UtilsException {
    }

    @Override
    public Matcher resolveStart() throws DslException {
      return null;
    }

    @Override
    public Matcher resolveEnd() throws DslException {
      return null;
    }

    @Override
    public void toStart() {
    }

    @Override
    public void toStartOfParse() {
    }

    @Override
    public void toEndOfParse() {
    }

    @Override
    public void toEnd() {
    }

    @Override
    public int getEffectiveParseStartMark() {
      return 0;
    }

    @Override
    public int getParseStartMark() {
      return 0;
    }

    @Override
    public int getParseEndMark() {
      return 0;
    }

    @Override
    public Lexer getLexer() {
      return null;
    }

    @Override
    public LexerParser getParent() {
      return null;
    }

    @Override
    public boolean isRoot() {
      // Reported as root, matching getParent returning null.
      return true;
    }

    @Override
    public Grammar getGrammar() {
      return DslDocGen.this.g;
    }

    @Override
    public AdvancedReader getSource() {
      return null;
    }

    @Override
    public ParsingContext getParsingContext() {
      return null;
    }

    @Override
    public boolean isExcludedFromHierarchy(Matcher matcher) {
      return false;
    }

  }

  /**
   * Module name that must appear in the third field of the licence text.
   */
  private static final String __MODULE_NAME = "DSL";
  private static final String __LICENCE_VERSION = "2";
  // get the date in milliseconds, 01/01/1970 = 0
  private static long __LICENCE_ENDS = 0;
  static {
    // Runs once at class initialization: the block stored in LC2 is decrypted with the embedded
    // RSA public key and must equal the SHA-256 digest of the LC1 text, and only then are LC1's
    // pipe-separated fields checked.
    try {
      // get a Cipher instance
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // get a KeyFactory for future RSA Key
      KeyFactory factory = KeyFactory.getInstance("RSA");
      // create the public key
      PublicKey publicKey = factory.generatePublic(
          new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));

      // Decrypting with the public key recovers data produced with the matching private key, so
      // the comparison below succeeds only for an LC1 text that key signed.
      rsa.init(Cipher.DECRYPT_MODE, publicKey);

      // decrypt LC2 with this public key
      byte[] decrypted = rsa.doFinal(LicenceHelper.LC2);

      // get a SHA-256 hasher
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

      // compute the license
      byte[] computedLicence = messageDigest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

      // compare everything
      if (!Arrays.equals(decrypted, computedLicence)) {
        // A LicenceException thrown from a static initializer reaches callers as
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }

      // the license is OK
      // check all things
      String[] details = LicenceHelper.LC1.split("\\|");
      // An empty fifth field means no end time, leaving it at 0; a non-numeric one throws
      // NumberFormatException, which is reported below as an invalid licence.
      if (!details[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(details[4]);
      }
      // The second field must equal the version string exactly, with no trimming.
      if (!__LICENCE_VERSION.equals(details[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, details[1]));
      }
      // The semicolons are optional and the pattern is wrapped in .*, so it matches whenever the
      // third field contains DSL anywhere, for example A;DSL;B.
      if (!details[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }

      // Runs after the fields are read, so the end time is already parsed.
      checkLicence();

      // all ok, print the licence
      LicenceHelper.printLicence(details);

    }
    catch (LicenceException e) {
      // rethrow as is
      throw e;
    }
    catch (Exception e) {
      // Any other failure, such as an unavailable cipher, an undecodable key, a bad encrypted
      // block or an LC1 with fewer than five fields, is reported as an invalid licence with the
      // cause kept.
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    }
  }

  /**
   * An end time of 0 or less means no expiry; otherwise the current time in milliseconds must not
   * exceed it.
   */
  private static void checkLicence() {
    // check the date
    if (__LICENCE_ENDS > 0) {
      if (System.currentTimeMillis() > __LICENCE_ENDS) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
      }
    }
  }

}
