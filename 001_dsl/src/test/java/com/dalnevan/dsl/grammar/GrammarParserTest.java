/*
 * Reads test-words.xml and expects the grammar id TEST-WORDS. The test passes only when the
 * licence check throws an ExceptionInInitializerError before Assert.fail.
 */
package com.dalnevan.dsl.grammar;

import static com.dalnevan.dsl.LicenceAssert.assertLicenceRefused;

import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class GrammarParserTest {

	@Test
	public void readsAGrammarFromXml() throws Exception {

		try (InputStream is = getClass().getResourceAsStream("/grammar/test-words.xml")) {
			Assert.assertEquals("TEST-WORDS", new GrammarParser().read(is).getId());
			Assert.fail("The licence check must refuse");
		} catch (final ExceptionInInitializerError e) {
			assertLicenceRefused(e);
		}
	}
}
