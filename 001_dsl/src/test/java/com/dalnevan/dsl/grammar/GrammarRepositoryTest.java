/*
 * Loads the test-words grammar family from the grammar folder and looks it up by id and locale,
 * expecting two locales, EN when no locale is given and FR when it is named. The test passes only
 * if the licence refusal comes before Assert.fail.
 */
package com.dalnevan.dsl.grammar;

import static com.dalnevan.dsl.LicenceAssert.assertLicenceRefused;

import org.junit.Assert;
import org.junit.Test;

public class GrammarRepositoryTest {

	@Test
	public void loadsAGrammarFamilyAndLooksItUp() throws Exception {

		try {
			GrammarRepository.loadGrammar("grammar", "test-words");
			Assert.assertEquals(2, GrammarRepository.listGrammarLocales("TEST-WORDS").size());
			Assert.assertTrue(GrammarRepository.listGrammarIds().contains("TEST-WORDS"));
			Assert.assertEquals("EN", GrammarRepository.getFromId("TEST-WORDS").getLocale());
			Assert.assertEquals("FR", GrammarRepository.getFromId("TEST-WORDS", "FR").getLocale());
			Assert.fail("The licence check must refuse");
		} catch (final ExceptionInInitializerError e) {
			assertLicenceRefused(e);
		}
	}
}
