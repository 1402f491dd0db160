/*
 * Stand-in for the maker's HTML documentation generator
 * com.dalnevan.mrules.extensions.dsl.doc.html.DslHtmlDocGen, which is not available.
 *
 * A small, JDK-only concrete DslDocGen. It writes one UTF-8 HTML page for a grammar: its id, locale
 * and description, the lexer and root counts, one section per documented lexer (kind, root flag,
 * result type, DslDoc description and tags, and an EBNF-like syntax line whose lexer references
 * link to the referenced lexer's section), the lexer types and a tag index. Headings are French
 * when the grammar locale starts with "fr", English otherwise.
 */
package com.dalnevan.mrules.extensions.dsl.doc.html;

import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDoc;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.Renderable;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.lexerhandler.LexerHandlerBean;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Documentation generator writing a single HTML page.
 */
public class DslHtmlDocGen extends DslDocGen {

  /** Nothing reads rendering data back, so only the char detector of NextCharLexer gets a label. */
  private static final RenderingDataBuilder BUILDER = new RenderingDataBuilder() {
    @Override
    public Object buildRenderingData(final Grammar g, final Lexer l, final LexerParser p, final boolean childs) {
      return null;
    }

    @Override
    public Object buildRenderingData(final Grammar g, final LexerBlock b, final LexerParser p) {
      return null;
    }

    @Override
    public Object buildRenderingData(final Grammar g, final LexerMatcher m, final LexerParser p,
        final LexerMatcherHandler.Mode mode) {
      return null;
    }

    @Override
    public Renderable buildRenderable(final Grammar g, final Object detector) {
      if (detector == null) {
        return null;
      }
      // A detector without its own toString is named by its class.
      final String text = String.valueOf(detector);
      return new Label("<<" + (text.startsWith(detector.getClass().getName() + "@")
          ? detector.getClass().getSimpleName() : text) + ">>");
    }
  };

  /** Description of the char detector, the same in both forms. */
  private record Label(String text) implements Renderable {
    @Override
    public String render() {
      return this.text;
    }

    @Override
    public String renderForScheme() {
      return this.text;
    }
  }

  public DslHtmlDocGen(final Grammar g) throws UtilsException {
    super(g);
  }

  @Override
  protected RenderingDataBuilder getRenderingDataBuilder() {
    return BUILDER;
  }

  @Override
  protected SyntaxicScheme newSyntaxicScheme() {
    return new HtmlScheme();
  }

  @Override
  protected void render(final HashMap<String, Object> model, final OutputStream os) {
    final Grammar g = (Grammar) model.get("grammar");
    final String lang = g.getLocale() == null ? "en" : g.getLocale().toLowerCase(Locale.ROOT).replace('_', '-');
    final boolean fr = lang.startsWith("fr");
    final String sep = fr ? " : " : ": ";
    // Ignored lexers have an empty scheme and are left out.
    final List<LexerHandlerBean> beans = new ArrayList<>();
    for (Object o : (Collection<?>) model.get("lexerBeans")) {
      final DslDoc doc = ((LexerHandlerBean) o).getLexer().getDslDoc();
      if (doc == null || !doc.isIgnore()) {
        beans.add((LexerHandlerBean) o);
      }
    }
    final StringBuilder b = new StringBuilder(8192);
    b.append("<!DOCTYPE html>\n<html lang=\"").append(esc(lang)).append("\">\n<head>\n<meta charset=\"UTF-8\">\n")
        .append("<title>").append(esc(g.getId())).append("</title>\n<style>body{font-family:sans-serif}")
        .append("pre{background:#f4f4f4;padding:.5em;white-space:pre-wrap}")
        .append(".tag{background:#def;padding:0 .3em;margin-right:.3em}</style>\n</head>\n<body>\n<h1>")
        .append(esc(g.getId())).append("</h1>\n");
    doc(b, g.getDslDoc());
    b.append("<ul>\n<li>").append(fr ? "Langue" : "Locale").append(sep).append(esc(g.getLocale()))
        .append("</li>\n<li>").append(fr ? "Analyseurs" : "Lexers").append(sep).append(model.get("lexersCount"))
        .append("</li>\n<li>").append(fr ? "Racines" : "Roots").append(sep).append(model.get("rootsCount"))
        .append("</li>\n</ul>\n<h2>").append(fr ? "Sommaire" : "Contents").append("</h2>\n<ul>\n");
    for (LexerHandlerBean bean : beans) {
      b.append("<li>").append(link(bean.getLexer().getId())).append("</li>\n");
    }
    b.append("</ul>\n<h2>").append(fr ? "Analyseurs" : "Lexers").append("</h2>\n");
    for (LexerHandlerBean bean : beans) {
      final Lexer lexer = bean.getLexer();
      b.append("<section id=\"").append(anchor(lexer.getId())).append("\">\n<h3>").append(esc(lexer.getId()))
          .append("</h3>\n<p>").append(fr ? "Nature" : "Kind").append(sep).append("<code>")
          .append(esc(lexer.getClass().getSimpleName())).append("</code>");
      if (lexer.isRoot()) {
        final String root = fr ? "racine" : "root";
        b.append(" &middot; ").append(lexer.isRootOnly() ? root + (fr ? " seulement" : " only") : root);
      }
      b.append(" &middot; ").append(fr ? "Type produit" : "Result type").append(sep).append("<code>")
          .append(bean.getType() == null ? "-" : esc(bean.getType().getTypeName())).append("</code></p>\n");
      doc(b, lexer.getDslDoc());
      if (bean.getScheme() != null) {
        b.append("<pre class=\"scheme\">");
        bean.getScheme().render(b);
        b.append("</pre>\n");
      }
      b.append("</section>\n");
    }
    b.append("<h2>").append(fr ? "Types d'analyseurs" : "Lexer types").append("</h2>\n<ul>\n");
    for (Object type : (Collection<?>) model.get("lexerTypes")) {
      b.append("<li><code title=\"").append(esc(((Class<?>) type).getName())).append("\">")
          .append(esc(((Class<?>) type).getSimpleName())).append("</code></li>\n");
    }
    b.append("</ul>\n<h2>").append(fr ? "Étiquettes" : "Tags").append("</h2>\n<ul>\n");
    for (Object tag : (Collection<?>) model.get("lexerTags")) {
      b.append("<li><span class=\"tag\">").append(esc((String) tag)).append("</span>");
      for (LexerHandlerBean bean : beans) {
        final DslDoc doc = bean.getLexer().getDslDoc();
        if (doc != null && doc.getExtraTags() != null && doc.getExtraTags().contains(tag)) {
          b.append(' ').append(link(bean.getLexer().getId()));
        }
      }
      b.append("</li>\n");
    }
    b.append("</ul>\n</body>\n</html>\n");
    try {
      os.write(b.toString().getBytes(StandardCharsets.UTF_8));
      os.flush();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Appends the description and tags of a DslDoc, if any. */
  private static void doc(final StringBuilder b, final DslDoc doc) {
    if (doc != null && doc.getExtraDescription() != null && !doc.getExtraDescription().isBlank()) {
      b.append("<p>").append(esc(doc.getExtraDescription().trim())).append("</p>\n");
    }
    if (doc != null && doc.getExtraTags() != null && !doc.getExtraTags().isEmpty()) {
      b.append("<p>");
      for (String tag : doc.getExtraTags()) {
        b.append("<span class=\"tag\">").append(esc(tag)).append("</span>");
      }
      b.append("</p>\n");
    }
  }

  private static String anchor(final String id) {
    return "lexer-" + esc(id).replaceAll("\\s", "_");
  }

  private static String link(final String id) {
    return "<a href=\"#" + anchor(id) + "\">" + esc(id) + "</a>";
  }

  /** Escapes text for HTML content and attributes; null gives an empty string. */
  private static String esc(final String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * EBNF-like scheme: a sequence is "a b", alternatives are "( a | b )", followed by ?, + or * when
   * the group is optional, repeatable or both. Lexer references link to their sections.
   */
  private static class HtmlScheme extends SyntaxicScheme {

    @Override
    public AbstractSequentialElementGroup newSequentialElementGroup(final boolean authorizeEmptyElements) {
      return new Seq(authorizeEmptyElements);
    }

    @Override
    public AbstractParallelElementGroup newParallelElementGroup(final boolean authorizeEmpty, final boolean multiple) {
      return new Par(authorizeEmpty, multiple);
    }

    @Override
    public LexerRefElement newLexerRefElement(final String elem) {
      return new Ref(elem);
    }

    private class Seq extends AbstractSequentialElementGroup {
      Seq(final boolean authorizeEmptyElements) {
        super(authorizeEmptyElements);
      }

      @Override
      public void render(final StringBuilder b) {
        String space = "";
        for (Element e : elements) {
          if (!e.isEmpty()) {
            b.append(space);
            e.render(b);
            space = " ";
          }
        }
      }
    }

    private class Par extends AbstractParallelElementGroup {
      Par(final boolean authorizeEmptyElements, final boolean multiple) {
        super(authorizeEmptyElements, multiple);
      }

      @Override
      public void render(final StringBuilder b) {
        final List<Element> alternatives = elements.stream().filter(e -> !e.isEmpty()).collect(Collectors.toList());
        if (alternatives.isEmpty()) {
          return;
        }
        // An empty alternative makes the group optional.
        final boolean optional = alternatives.size() < elements.size();
        final String suffix = optional ? (multiple ? "*" : "?") : (multiple ? "+" : "");
        final boolean parens = alternatives.size() > 1 || !suffix.isEmpty() && alternatives.get(0) instanceof Seq;
        b.append(parens ? "( " : "");
        for (int i = 0; i < alternatives.size(); i++) {
          b.append(i == 0 ? "" : " | ");
          alternatives.get(i).render(b);
        }
        b.append(parens ? " )" : "").append(suffix);
      }
    }

    /** Lexer reference as a link; the parent keeps its id private, so a copy is kept here. */
    private static class Ref extends LexerRefElement {
      private final String id;

      Ref(final String id) {
        super(id);
        this.id = id;
      }

      @Override
      public void render(final StringBuilder b) {
        b.append(link(this.id));
      }
    }
  }
}
