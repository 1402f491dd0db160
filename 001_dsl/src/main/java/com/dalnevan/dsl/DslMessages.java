/*
 * Declares the DSL module's message codes as public constants of a class that cannot be
 * instantiated. The field initializers run first, in textual order. Then the static block passes
 * the class to MessageCode.initMessages so the codes are set up before any caller reads them.
 */
package com.dalnevan.dsl;

import com.dalnevan.util.MessageCode;
import com.dalnevan.util.UtilsException;

/**
 * This class is used to define specific message codes dedicated to the DSL
 * module.
 * 
 */
public final class DslMessages {

	public static final MessageCode DSL_IO = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_INCLUDE_NOT_FOUND = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_DUPLICATE_LEXER_ID = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_START_UNRESOLVED = new MessageCode.MessageCodeFromField();

	/**
	 * DslUtils.identify raises this when two candidate lexers match a start term of the same
	 * length with equal priority, passing the ids of the kept lexer and the new candidate.
	 */
	public static final MessageCode DSL_START_WITH_SAME_WEIGHT = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_BOOLEAN_VALUES = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_BOOLEAN_VALUES_SPACE = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_NULL_VALUES = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_NULL_VALUES_SPACE = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_NULL_BLOCK = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_ENUM_LIST_OR_CLASS = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_LEXER_ASSIGNED_TO_SEVERAL_BLOCKS = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_NO_ACTION_DEFINED = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_NO_RESULT_DEFINED = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_VAL_ACTION_NOT_RESOLVED = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_MANDATORY_BLOCK_NOT_FOUND = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_INJECTABLE_BLOCK_TYPE_NULL = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_IDS_BLOCK_SAME_TYPE = new MessageCode.MessageCodeFromField();

	/**
	 * The DSL_EXP group (plain, EOF, STR, NBR, SPC, CHAR) pairs one-for-one with the DSL_UNEXP
	 * group below.
	 */
	public static final MessageCode DSL_EXP = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_EXP_EOF = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_EXP_STR = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_EXP_NBR = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_EXP_SPC = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_EXP_CHAR = new MessageCode.MessageCodeFromField();

	/**
	 * DslUtils.identify and matchEnd raise this when nothing matches. The argument is the text
	 * read after skipping spaces, up to the next whitespace, with the source rewound afterwards.
	 */
	public static final MessageCode DSL_UNEXP = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_EOF = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_STR = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_NBR = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_SPC = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_CHAR = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_UNEXP_EXP = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_GRAMMAR_ID = new MessageCode.MessageCodeFromField();

	public static final MessageCode DSL_LIMITED_LICENCE = new MessageCode.MessageCodeFromField();

	/**
	 * Initialize message codes
	 */
	static {
		try {
			// This must stay after every field declaration, because static initialization runs top
			// to bottom and a constant declared below this block would still be null when
			// initMessages runs.
			MessageCode.initMessages(DslMessages.class,
					"com/dalnevan/dsl/MessageCode",
					"massa.dsl");
		} catch (final UtilsException ie) {
			// Rethrowing fails class loading, so any later access to these constants throws
			// NoClassDefFoundError rather than exposing codes that were never set up.
			throw new ExceptionInInitializerError(ie);

		}
	}

	/**
	 * Avoid the instantiation of this class
	 */
	private DslMessages() {
	}

}
