package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.util.UtilsException;

import java.io.Serializable;

/**
 * <p>
 * Creator of all sub elements.
 * </p>
 * <p>
 * An ObjectCreator is not required. A Default one is provided.
 * </p>
 */
public interface ObjectCreator extends Serializable
{
	/** The Constant DEFAULT. */
	public static final ObjectCreator DEFAULT	= new DefaultObjectCreator();

	/**
	 * End of parse.
	 * 
	 * @param o
	 *            the parsed object
	 * @param lr
	 *            the lexer parser
	 * 
	 * @throws UtilsException
	 *             the utils exception
	 */
	public abstract void endOfParse(Object o, LexerParser lr) throws UtilsException;

	/**
	 * New instance.
	 * 
	 * @param <C>
	 *            the generic type
	 * @param clazz
	 *            the clazz
	 * @param lr
	 *            the lexer parser
	 * 
	 * @return the c
	 * 
	 * @throws UtilsException
	 *             the utils exception
	 */
	public abstract <C> C newInstance(Class<C> clazz, LexerParser lr) throws UtilsException;
}
