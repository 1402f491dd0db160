/*
 * Validates "\"word\"" against the test-words grammar. Validate returns nothing to check, so only
 * a licence refusal, unwrapped from the ExceptionInInitializerError by assertLicenceRefused, lets
 * the test pass.
 */
package com.dalnevan.dsl.grammar;

import static com.dalnevan.dsl.LicenceAssert.assertLicenceRefused;

import java.io.InputStream;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

import com.dalnevan.util.io.AdvancedReader;

public class GrammarValidateTest {

	@Test
	public void validatesAText() throws Exception {

		try (InputStream is = getClass().getResourceAsStream("/grammar/test-words.xml")) {
			new GrammarParser().read(is).validate(new AdvancedReader(new StringReader("\"word\"")));
			Assert.fail("The licence check must refuse");
		} catch (final ExceptionInInitializerError e) {
			assertLicenceRefused(e);
		}
	}
}
