/*
 * Walks every public field of DslMessages by reflection and checks that each MessageCode carries
 * its field's name and has non-empty English and French texts that differ.
 */
package com.dalnevan.dsl;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

import com.dalnevan.util.MessageCode;

public class DslMessagesTest {

	@Test
	public void everyCodeResolvesToItsTextInEachLocale() throws Exception {

		final Locale before = Locale.getDefault();
		try {
			for (final Field field : DslMessages.class.getFields()) {
				final MessageCode code = (MessageCode) field.get(null);
				Assert.assertEquals(field.getName(), code.getCode());
				Locale.setDefault(Locale.ENGLISH);
				final String english = code.getText();
				Locale.setDefault(Locale.FRENCH);
				final String french = code.getText();
				Assert.assertFalse(field.getName(), english.isEmpty() || french.isEmpty());
				Assert.assertNotEquals(field.getName(), english, french);
			}
		} finally {
			// The default locale is shared by the whole JVM, so it is restored here even when an
			// assertion fails.
			Locale.setDefault(before);
		}
	}
}
