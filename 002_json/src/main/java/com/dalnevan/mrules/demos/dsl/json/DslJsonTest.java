/*
 * Loads two JSON grammars into the shared GrammarRepository and checks that each one registers EN
 * and FR locales, with EN as the default. It then parses sample JSON texts and compares each
 * result by structure against expected Java objects: maps for objects, lists for arrays,
 * BigDecimal for numbers, and Boolean or null for literals. Both grammars must reject a trailing
 * comma and parentheses. ECMA-404 must accept bare top-level values, while RFC-4627 must reject
 * them. A third test writes HTML documentation for both grammars in each locale.
 */
package com.dalnevan.mrules.demos.dsl.json;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.GrammarRepository;
import com.dalnevan.mrules.extensions.dsl.doc.html.DslHtmlDocGen;
import com.dalnevan.util.io.AdvancedReader;
import com.dalnevan.util.UtilsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class DslJsonTest {

  @Test
  public void dslDemoRFC4627() throws IOException, UtilsException {
    internalTest("grammar", "demo-dsl-json-rfc-4627", "JSON-RFC-4627", false);
  }

  @Test
  public void dslDemoECMA404() throws IOException, UtilsException {
    internalTest("grammar", "demo-dsl-json-ecma-404", "JSON-ECMA-404", true);
  }

  @Test
  public void generateJsonDoc() throws Exception {
    // Both grammars are loaded here because JUnit does not guarantee that the parsing tests, which
    // also load them, run first.
    GrammarRepository.loadGrammar("grammar", "demo-dsl-json-ecma-404");
    GrammarRepository.loadGrammar("grammar", "demo-dsl-json-rfc-4627");
    File dir = targetDir();
    for (String grammarId: new String[] {"JSON-RFC-4627", "JSON-ECMA-404"}) {
      generateDoc(dir, grammarId, "EN");
      generateDoc(dir, grammarId, "FR");
    }
  }

  protected void generateDoc(File dir, String grammarId, String locale) throws UtilsException, DslException, FileNotFoundException, IOException {
    // For example, grammarId "JSON-ECMA-404" with locale "FR" gives JSON-ECMA-404-FR.html, and a
    // null locale gives JSON-ECMA-404.html.
    File htmlFile = new File(dir, grammarId + (locale == null? "" : "-" + locale) + ".html");
    // The document is built in memory before the file is opened, so a failure in generate leaves
    // any existing file untouched. 5120 is only the starting capacity; the buffer grows as needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(5120); 
    DslDocGen gen = new DslHtmlDocGen(GrammarRepository.getFromId(grammarId, locale));
    gen.generate(baos);
    FileOutputStream fos = new FileOutputStream(htmlFile);
    fos.write(baos.toByteArray());
    fos.close();
  }
  
  public File targetDir() {
    // This is the path of the directory or archive this class was loaded from. Its parent
    // directory receives the output. mkdir creates only that one level.
    String relPath = getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
    File targetDir = new File(relPath).getParentFile();
    if (!targetDir.exists()) targetDir.mkdir();
    return targetDir;
  }

  /**
   * path and file locate the grammar resource, and id is the identifier it registers under.
   * specificPassing states whether bare top-level values must parse.
   */
  private void internalTest(String path, String file, String id, boolean specificPassing) throws IOException, UtilsException {
    GrammarRepository.loadGrammar(path, file);
    List<String> grammarLocales = GrammarRepository.listGrammarLocales(id);
    // Exactly two locales are expected, so adding a third locale file breaks this assertion.
    Assert.assertEquals(2, grammarLocales.size());
    Assert.assertTrue(grammarLocales.contains("EN"));
    Assert.assertTrue(grammarLocales.contains("FR"));

    // The lookup without a locale must resolve to EN, while the explicit FR lookup below must
    // resolve to FR.
    Grammar grammar = GrammarRepository.getFromId(id);
    Assert.assertEquals("EN", grammar.getLocale());

    Assert.assertEquals("FR", GrammarRepository.getFromId(id, "FR").getLocale());

    commonPassing(grammar);
    commonFailing(grammar);
    specific(grammar, specificPassing);
  }
  
  private void commonPassing(Grammar grammar) throws DslException {
    String arr1 = "[\"VAL1\", \"VAL2\", null, \"VAL3\"]";
    // The values are copied into an ArrayList because deepCompare requires the exact same class as
    // the parser output, and Arrays.asList returns a different List class.
    ArrayList<Object> expectedArr1 = new ArrayList<Object>(Arrays.asList("VAL1", "VAL2", null, "VAL3"));
    String arr2 = "[1, 2, null, 3]";
    // BigDecimal.equals is scale-sensitive, so the parsed "1" must carry scale 0 to equal new
    // BigDecimal("1").
    ArrayList<Object> expectedArr2 = new ArrayList<Object>(Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), null, new BigDecimal("3")));
    String arr3 = "[true, false, null, true]";
    ArrayList<Object> expectedArr3 = new ArrayList<Object>(Arrays.asList(true, false, null, true));
    String simple1 = "{\"key1\": \"value1\"}";
    Map<Object, Object> expectedSimple1 = new HashMap<Object, Object>();
    expectedSimple1.put("key1", "value1");
    String simple2 = "{\"key1\": 1}";
    Map<Object, Object> expectedSimple2 = new HashMap<Object, Object>();
    // BigDecimal.ONE has scale 0, so it equals what the parser produces for the text 1.
    expectedSimple2.put("key1", BigDecimal.ONE);
    String simple3 = "{\"key1\": true}";
    Map<Object, Object> expectedSimple3 = new HashMap<Object, Object>();
    expectedSimple3.put("key1", Boolean.TRUE);
    String simple4 = "{\"key1\": false}";
    Map<Object, Object> expectedSimple4 = new HashMap<Object, Object>();
    expectedSimple4.put("key1", Boolean.FALSE);
    String simple5 = "{\"key1\": null}";
    Map<Object, Object> expectedSimple5 = new HashMap<Object, Object>();
    // The key is kept with a null value so the size check requires the parsed map to contain key1
    // as well.
    expectedSimple5.put("key1", null);
    String complexArr = "[[\"VAL1\", \"VAL2\", null, \"VAL3\"], {\"key1\": \"value1\"}, [1, 2, null, 3], {\"key1\": 1}]";
    ArrayList<Object> expectedComplexArr = new ArrayList<Object>(Arrays.asList(expectedArr1, expectedSimple1, expectedArr2, expectedSimple2));
    // The spaces before the closing brace check that whitespace is skipped there.
    String complex1 = "{\"key1\": \"value1\", \"key2\" : [\"VAL1\", \"VAL2\", null, \"VAL3\"] " + " }";
    Map<Object, Object> expectedComplex1 = new HashMap<Object, Object>();
    expectedComplex1.put("key1", "value1");
    expectedComplex1.put("key2", expectedArr1);
    String complex2 = "{\"key1\": \"value1\", \"key2\" : {\"key1\": \"value1\"} " + " }";
    Map<Object, Object> expectedComplex2 = new HashMap<Object, Object>();
    expectedComplex2.put("key1", "value1");
    expectedComplex2.put("key2", expectedSimple1);
    // complex3 embeds earlier inputs verbatim, so its expected map reuses those earlier expected
    // objects.
    String complex3 = "{\"key1\": \"value1\", \"key2\" : {\"key1\": \"value1\", \"key2\" : [\"VAL1\", \"VAL2\", null, \"VAL3\"] " + " } "
        + ", \"key3\" : [[\"VAL1\", \"VAL2\", null, \"VAL3\"], {\"key1\": \"value1\"}, [1, 2, null, 3], {\"key1\": 1}] " + " "
        + ", \"key4\" : {\"key1\": \"value1\", \"key2\" : {\"key1\": \"value1\"} " + " } " + " }";
    Map<Object, Object> expectedComplex3 = new HashMap<Object, Object>();
    expectedComplex3.put("key1", "value1");
    expectedComplex3.put("key2", expectedComplex1);
    expectedComplex3.put("key3", expectedComplexArr);
    expectedComplex3.put("key4", expectedComplex2);
    test(grammar, arr1, expectedArr1);
    test(grammar, arr2, expectedArr2);
    test(grammar, arr3, expectedArr3);
    test(grammar, simple1, expectedSimple1);
    test(grammar, simple2, expectedSimple2);
    test(grammar, simple3, expectedSimple3);
    test(grammar, simple4, expectedSimple4);
    test(grammar, simple5, expectedSimple5);
    test(grammar, complexArr, expectedComplexArr);
    test(grammar, complex1, expectedComplex1);
    test(grammar, complex2, expectedComplex2);
    test(grammar, complex3, expectedComplex3);
  }
  
  private void commonFailing(Grammar grammar) {
    // fail1 has a trailing comma before the closing brace, and fail2 uses parentheses instead of
    // braces.
    String fail1 = "{\"key1\": \"value1\" " + ", }";
    String fail2 = "(\"key1\": \"value1\")";
    assertFail(grammar, fail1);
    assertFail(grammar, fail2);
  }
  
  private void specific(Grammar grammar, boolean specificPassing) throws DslException {
    // The Java literal is the JSON text "\"value\"". The parser must turn each escaped quote into
    // a real quote, which gives the expected string "value" with its quotes.
    String spec1 = "\"\\\"value\\\"\"";
    String spec2 = "123456";
    String spec3 = "null";
    String spec4 = "true";
    if (specificPassing) {
      test(grammar, spec1, "\"value\"");
      test(grammar, spec2, new BigDecimal(spec2));
      test(grammar, spec3, null);
      test(grammar, spec4, true);
    } else {
      assertFail(grammar, spec1);
      assertFail(grammar, spec2);
      assertFail(grammar, spec3);
      assertFail(grammar, spec4);
    }
  }

  private void test(Grammar grammar, String in, Object expectedOut) throws DslException {
    // The whole input string is parsed as one document, and the result is returned as a plain
    // Object tree.
    Object out = grammar.parse(new AdvancedReader(new StringReader(in)));
    deepCompare(expectedOut, out);
  }

  @SuppressWarnings("rawtypes")
  private void deepCompare(Object expectedOut, Object out) {
    // A null expectation matches a JSON null either at the top level or inside a container.
    if (expectedOut == null) {
      Assert.assertNull(out);
    } else {
      // The class check is exact, so an Integer or Double where a BigDecimal is expected fails
      // here, before any value comparison.
      Assert.assertEquals(expectedOut.getClass(), out.getClass());
      if (expectedOut instanceof Map) {
        // Sizes are compared first, so extra keys in the parsed map fail even though the loop
        // visits only the expected keys.
        Assert.assertEquals(((Map<?, ?>) expectedOut).size(), ((Map<?, ?>) out).size());
        for (Map.Entry<?, ?> expectedEntry: ((Map<?, ?>) expectedOut).entrySet()) {
          deepCompare(expectedEntry.getValue(), ((Map<?, ?>) out).get(expectedEntry.getKey()));
        }
      } else if (expectedOut instanceof List) {
        // Lists are compared element by element in order after the lengths match.
        Assert.assertEquals(((List<?>) expectedOut).size(), ((List<?>) out).size());
        for (int i = 0; i < ((List<?>) expectedOut).size(); i++) {
          deepCompare(((List<?>) expectedOut).get(i), ((List<?>) out).get(i));
        }
      } else {
        // Leaf values are compared with equals, which for BigDecimal also compares scale.
        Assert.assertEquals(expectedOut, out);
      }
    }
  }
  
  private void assertFail(Grammar grammar, String fail) {
    try {
      grammar.parse(new AdvancedReader(new StringReader(fail)));
      // Assert.fail throws an AssertionError, which the catch below does not catch, so a
      // successful parse fails the test. Exceptions other than DslException also propagate.
      Assert.fail("Exception expected.");
    } catch (DslException e) {
    }
  }

}
