/*
 * Checks how DslException builds its message, either from a message info plus line and column or
 * from a wrapped DslException plus a position, and that every part stays readable in getMessage().
 */
package com.dalnevan.dsl;

import org.junit.Assert;
import org.junit.Test;

import com.dalnevan.util.MessageInfo;

public class DslExceptionTest {

	@Test
	public void foldsLineAndColumnIntoItsMessage() {

		// The char '}' is a message argument, so finding it in the text shows that the arguments
		// were formatted into the message.
		final DslException e = new DslException(new MessageInfo(DslMessages.DSL_UNEXP_CHAR, Character.valueOf('}')), 3, 14);
		Assert.assertEquals(Integer.valueOf(3), e.getLine());
		Assert.assertEquals(Integer.valueOf(14), e.getColumn());
		Assert.assertTrue(e.getMessage(), e.getMessage().contains("}"));
		Assert.assertTrue(e.getMessage(), e.getMessage().contains("3"));
		Assert.assertTrue(e.getMessage(), e.getMessage().contains("14"));
	}

	@Test
	public void keepsTheWrappedMessageAndAddsThePosition() {

		final DslException src = new DslException(new MessageInfo(DslMessages.DSL_EXP_EOF));
		final DslException e = new DslException(src, 2, 5);
		Assert.assertSame(src, e.getCause());
		Assert.assertTrue(e.getMessage(), e.getMessage().startsWith(src.getMessage()));
		// Together with startsWith, this inequality proves that the position was appended to the
		// wrapped message rather than dropped.
		Assert.assertNotEquals(src.getMessage(), e.getMessage());
	}
}
