package com.dalnevan.mrules.demos.dsl.json;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import com.dalnevan.util.LicenceException;
import com.dalnevan.util.Messages;

/**
 * Runs the demo as its start command does, through JUnit's runner: each of its tests must stop at
 * the licence check, since the stand-in licence holds none.
 */
public class DslJsonDemoTest {

	@Test
	public void theDemoStopsAtTheLicenceCheck() {

		final Result result = JUnitCore.runClasses(DslJsonTest.class);
		Assert.assertEquals(3, result.getRunCount());
		Assert.assertEquals(3, result.getFailureCount());
		// The first test meets the refusal itself; the later ones find the class already failed,
		// and the JVM reports the refusal only by its text.
		final String refusal = LicenceException.class.getName() + ": " + Messages.MRE_LICENCE_INVALID.getText();
		for (final Failure failure : result.getFailures()) {
			boolean refused = false;
			for (Throwable cause = failure.getException(); cause != null && !refused; cause = cause.getCause()) {
				refused = cause instanceof LicenceException
						? ((LicenceException) cause).getMessageInfo().getMessageCode() == Messages.MRE_LICENCE_INVALID
						: String.valueOf(cause.getMessage()).contains(refusal);
			}
			Assert.assertTrue(failure.getTrace(), refused);
		}
	}
}
