package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * Interface to implement for perform additional grammar validation.
 * 
 * @see Grammar
 */
public interface AdditionalGrammarValidator extends Serializable {
	
	/**
	 * Called with the parsing context and the root result, only when a grammar validates a source
	 * and an instance is set.
	 */
	void validate(ParsingContext ctxt, Object rootResult) throws DslException;

}
