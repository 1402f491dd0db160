/*
 * Stand-in for com.dalnevan.util.property.IProperty of the maker's utility library, which is not
 * available: a compiled property path (see PropertyCompiler for the syntax), read and written on
 * the current source of a PropertySource.
 */
package com.dalnevan.util.property;

import java.io.Serializable;

import com.dalnevan.util.UtilsException;

public interface IProperty extends Serializable {

	/**
	 * @return the value at the path, or null when it or an intermediate value is null
	 */
	Object get(PropertySource source) throws UtilsException;

	/**
	 * @param create when true, a null value (intermediate or last) is created and stored first: an
	 *            ArrayList for List/Collection types, a LinkedHashSet for Set, a HashMap for Map,
	 *            else an instance of the declared type (no-arg constructor)
	 */
	Object get(PropertySource source, boolean create) throws UtilsException;

	/**
	 * Writes the value, converted to the property type when it is not already of that type.
	 *
	 * @throws UtilsException if an intermediate value is null or the last segment is not writable
	 */
	void set(PropertySource source, Object value) throws UtilsException;

	/**
	 * @param create when true, missing intermediate objects are created as for get
	 */
	void set(PropertySource source, Object value, boolean create) throws UtilsException;

	/**
	 * @param target a bean, or a PropertySource whose current source is used
	 * @return true when the last segment can be written on the target (intermediate values must
	 *         exist)
	 */
	boolean isWriteable(Object target);
}
