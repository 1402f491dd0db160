/*
 * Reads the test-words grammar from the classpath and autocompletes the prefix "tr". The test
 * passes only if a step before Assert.fail throws an ExceptionInInitializerError whose cause is
 * the licence refusal.
 */
package com.dalnevan.dsl.grammar;

import static com.dalnevan.dsl.LicenceAssert.assertLicenceRefused;

import java.io.InputStream;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

import com.dalnevan.util.io.AdvancedReader;

public class GrammarAutoCompleteTest {

	@Test
	public void autoCompletesAPartialText() throws Exception {

		try (InputStream is = getClass().getResourceAsStream("/grammar/test-words.xml")) {
			final Grammar grammar = new GrammarParser().read(is);
			Assert.assertFalse(grammar.autoComplete(new AdvancedReader(new StringReader("tr"))).isEmpty());
			Assert.fail("The licence check must refuse");
		} catch (final ExceptionInInitializerError e) {
			assertLicenceRefused(e);
		}
	}
}
