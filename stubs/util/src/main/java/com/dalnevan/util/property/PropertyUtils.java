/*
 * Stand-in for com.dalnevan.util.property.PropertyUtils of the maker's utility library, which is
 * not available: one-shot reads and writes of a property path (syntax in PropertyCompiler) on a
 * bean or a Map.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * @return the value at the path, e.g. "!roots" for a private field
	 */
	public static Object get(final Object bean, final String name) throws UtilsException {

		return PropertyCompiler.getInstance().compile(name).get(new PropertySource(bean));
	}

	/**
	 * Writes the value; one that is not of the property type is converted (ConvertUtils).
	 *
	 * @throws UtilsException if the property is missing, not writable, or the setter fails
	 */
	public static void set(final Object bean, final String name, final Object value) throws UtilsException {

		PropertyCompiler.getInstance().compile(name).set(new PropertySource(bean), value);
	}

	/**
	 * Same as {@link #set(Object, String, Object)} (a String is converted to the property type), but
	 * a property that cannot be written on the bean is skipped.
	 */
	public static void safeSet(final Object bean, final String name, final Object value) throws UtilsException {

		final IProperty property = PropertyCompiler.getInstance().compile(name);
		if (property.isWriteable(bean)) {
			property.set(new PropertySource(bean), value);
		}
	}
}
