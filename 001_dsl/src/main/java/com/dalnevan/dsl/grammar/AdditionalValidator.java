package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.matcher.MatchResult;

import java.io.Serializable;

/**
 * Interface to implement for perform additional validation.
 */
public interface AdditionalValidator<T> extends Serializable {

	/**
	 * Validate an instance of a type.
	 * 
	 * @param parsingCtxt parsing info
	 * @param result result
	 * @return the result of the validation.
	 * @throws DslException if an error occured during validation process
	 */
	MatchResult validate(ParsingContext parsingCtxt, T result) throws DslException;
	
}
