package com.dalnevan.dsl;

import org.junit.Assert;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.Messages;

/**
 * The stand-in licence holds no licence, so every job must stop at its first licence check. The
 * first use of a checked class reports the refusal as the cause of an ExceptionInInitializerError.
 */
public final class LicenceAssert {

	private LicenceAssert() {
	}

	public static void assertLicenceRefused(final Throwable thrown) {

		final Throwable refusal = thrown instanceof ExceptionInInitializerError ? thrown.getCause() : thrown;
		if (!(refusal instanceof LicenceException)) {
			throw new AssertionError("LicenceException expected", thrown);
		}
		Assert.assertSame(Messages.MRE_LICENCE_INVALID, ((LicenceException) refusal).getMessageInfo().getMessageCode());
		Assert.assertEquals(Messages.MRE_LICENCE_INVALID.getText(), refusal.getMessage());
	}
}
