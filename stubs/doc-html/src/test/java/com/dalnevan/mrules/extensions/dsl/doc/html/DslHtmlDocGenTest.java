package com.dalnevan.mrules.extensions.dsl.doc.html;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

import com.dalnevan.dsl.grammar.GrammarParser;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.Messages;

public class DslHtmlDocGenTest {

	private static final String GRAMMAR = "<!DOCTYPE mrules-grammar SYSTEM \"mrules-dsl-grammar.dtd\">"
			+ "<mrules-grammar id=\"TEST-DOC\" locale=\"EN\">"
			+ "<lexer class=\"com.dalnevan.dsl.lexer.StringLexer\" id=\"word\" root=\"true\"/></mrules-grammar>";

	@Test
	public void generatesTheDocumentationOfAGrammar() throws Exception {

		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			new DslHtmlDocGen(new GrammarParser().read(new StringReader(GRAMMAR))).generate(os);
			Assert.assertTrue(os.toString("UTF-8").contains("TEST-DOC"));
			Assert.fail("The licence check must refuse");
		} catch (final ExceptionInInitializerError e) {
			final LicenceException refusal = (LicenceException) e.getCause();
			Assert.assertSame(Messages.MRE_LICENCE_INVALID, refusal.getMessageInfo().getMessageCode());
			Assert.assertEquals(Messages.MRE_LICENCE_INVALID.getText(), refusal.getMessage());
		}
	}
}
