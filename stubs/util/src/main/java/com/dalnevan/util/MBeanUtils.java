/*
 * Stand-in for com.dalnevan.util.MBeanUtils of the maker's utility library, which is not
 * available: null-safe equality and hash helpers for equals()/hashCode(), string comparison,
 * and class loading and no-arg instantiation by reflection.
 */
package com.dalnevan.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ClassUtils;

public final class MBeanUtils {

	private MBeanUtils() {
	}

	/**
	 * Null-safe equality. Arrays are compared deeply, and two Patterns are equal when their regex
	 * and flags are (Pattern itself only has identity equality).
	 */
	public static boolean eq(final Object a, final Object b) {

		if (a instanceof Pattern && b instanceof Pattern) {
			return ((Pattern) a).pattern().equals(((Pattern) b).pattern()) && ((Pattern) a).flags() == ((Pattern) b).flags();
		}
		return Objects.deepEquals(a, b);
	}

	/**
	 * Null-safe hash code (0 for null), consistent with {@link #eq(Object, Object)}.
	 */
	public static int computeHashCode(final Object o) {

		if (o instanceof Pattern) {
			return ((Pattern) o).pattern().hashCode();
		}
		return o instanceof Object[] ? Arrays.deepHashCode((Object[]) o) : Objects.hashCode(o);
	}

	/**
	 * Hash code that ignores the order of the elements (sum of the element hashes; 0 for null).
	 */
	public static int computeHashCodeNoOrder(final Collection<?> c) {

		int hash = 0;
		if (c != null) {
			for (final Object o : c) {
				hash += computeHashCode(o);
			}
		}
		return hash;
	}

	/**
	 * True when both collections hold the same elements the same number of times, whatever their
	 * order. Two nulls are equivalent; null and a collection are not.
	 */
	public static boolean isCollectionsEquivalent(final Collection<?> a, final Collection<?> b) {

		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		final Map<Object, Integer> counts = new HashMap<>();
		for (final Object o : a) {
			counts.merge(o, 1, Integer::sum);
		}
		for (final Object o : b) {
			final Integer n = counts.get(o);
			if (n == null) {
				return false;
			}
			if (n == 1) {
				counts.remove(o);
			} else {
				counts.put(o, n - 1);
			}
		}
		return counts.isEmpty();
	}

	/**
	 * Null-safe comparison, null first.
	 */
	public static int comp(final String a, final String b, final boolean ignoreCase) {

		return ignoreCase ? org.apache.commons.lang3.StringUtils.compareIgnoreCase(a, b) : org.apache.commons.lang3.StringUtils.compare(a, b);
	}

	/**
	 * Creates an instance through the no-arg constructor, even a non-public one.
	 *
	 * @throws UtilsException if the class is null, has no such constructor or the constructor fails
	 */
	public static <T> T newInstance(final Class<T> clazz) throws UtilsException {

		if (clazz == null) {
			throw new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("NEW_INSTANCE_NULL", "No class to instantiate")), null);
		}
		try {
			final Constructor<T> ctor = clazz.getDeclaredConstructor();
			if (!ctor.canAccess(null)) {
				ctor.trySetAccessible();
			}
			return ctor.newInstance();
		} catch (final InvocationTargetException e) {
			throw error("NEW_INSTANCE_FAILED", "Cannot instantiate {0}: {1}", clazz.getName(), e.getCause());
		} catch (final ReflectiveOperationException | RuntimeException e) {
			throw error("NEW_INSTANCE_FAILED", "Cannot instantiate {0}: {1}", clazz.getName(), e);
		}
	}

	/**
	 * Loads the named class (initialised), checks that it is an {@code expected} and instantiates
	 * it through its no-arg constructor.
	 *
	 * @throws UtilsException if the class is missing, of another type, or cannot be instantiated
	 */
	public static <T> T newInstance(final String className, final Class<T> expected) throws UtilsException {

		final Class<?> clazz = forName(className, true);
		if (expected != null && !expected.isAssignableFrom(clazz)) {
			throw new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("NEW_INSTANCE_TYPE", "Class {0} is not a {1}"), clazz.getName(),
					expected.getName()), null);
		}
		return expected == null ? (T) newInstance(clazz) : expected.cast(newInstance(clazz));
	}

	/**
	 * Loads a class by name (surrounding spaces ignored; primitive and array names accepted) with the
	 * context class loader, falling back on this library's loader.
	 *
	 * @param initialize whether the class is initialised (its static initialisers run)
	 * @throws UtilsException if the name is empty or the class cannot be loaded
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> forName(final String className, final boolean initialize) throws UtilsException {

		final String name = className == null ? "" : className.trim();
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			if (context != null) {
				try {
					return (Class<T>) ClassUtils.getClass(context, name, initialize);
				} catch (final ClassNotFoundException e) {
					// tried again below with this library's loader
				}
			}
			return (Class<T>) ClassUtils.getClass(MBeanUtils.class.getClassLoader(), name, initialize);
		} catch (final ClassNotFoundException | LinkageError | RuntimeException e) {
			throw error("CLASS_NOT_FOUND", "Class {0} cannot be loaded: {1}", name, e);
		}
	}

	private static UtilsException error(final String code, final String text, final String name, final Throwable cause) {

		return new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode(code, text), name, String.valueOf(cause)),
				cause instanceof Exception ? (Exception) cause : null);
	}
}
