/*
 * Stand-in for com.dalnevan.util.convert.ConvertUtils of the maker's utility library, which is
 * not available: converts values, mostly text read from grammar files, to a target type.
 */
package com.dalnevan.util.convert;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ClassUtils;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

public class ConvertUtils {

	private static final ConvertUtils DEFAULT = new ConvertUtils();

	private ConvertUtils() {
	}

	public static ConvertUtils getDefaultInstance() {

		return DEFAULT;
	}

	/**
	 * Same conversion as {@link #convert(Class, Object)}.
	 */
	public Object cast(final Class<?> type, final Object value) throws UtilsException {

		return convert(type, value);
	}

	/**
	 * Converts the value to the type (a primitive type means its wrapper). Null, a null type and a
	 * value already of the type are returned as they are. To String: enum name, class name, else
	 * toString(). Between numbers: exact conversion (no silent truncation). Anything else goes
	 * through its text (enum name, class name or toString(), trimmed): Boolean (true/false, yes/no,
	 * on/off...), Character (first char, null for ""), Class (by name), enum (name, then name
	 * ignoring case), Collection/Set/List (items split on ';', trimmed, empty ones dropped), else a
	 * public static valueOf(String) or a public String constructor of the type.
	 *
	 * @throws UtilsException if no conversion applies or it fails
	 */
	public Object convert(final Class<?> type, final Object value) throws UtilsException {

		if (type == null || value == null) {
			return value;
		}
		final Class<?> target = ClassUtils.primitiveToWrapper(type);
		if (target.isInstance(value)) {
			return value;
		}
		final String text = value instanceof Enum ? ((Enum<?>) value).name() : value instanceof Class ? ((Class<?>) value).getName() : value.toString();
		try {
			if (target == String.class) {
				return text;
			}
			if (value instanceof Number && Number.class.isAssignableFrom(target)) {
				final Object n = toNumber(target, (Number) value);
				if (n != null) {
					return n;
				}
			}
			final Object converted = fromString(target, text);
			if (converted != null || target == Character.class) {
				return converted;
			}
		} catch (final UtilsException e) {
			throw e;
		} catch (final InvocationTargetException e) {
			throw cannotConvert(type, value, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		} catch (final ReflectiveOperationException | RuntimeException e) {
			throw cannotConvert(type, value, e);
		}
		throw cannotConvert(type, value, null);
	}

	private static Object toNumber(final Class<?> t, final Number n) {

		final BigDecimal bd = n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
		if (t == Integer.class) {
			return bd.intValueExact();
		} else if (t == Long.class) {
			return bd.longValueExact();
		} else if (t == Short.class) {
			return bd.shortValueExact();
		} else if (t == Byte.class) {
			return bd.byteValueExact();
		} else if (t == BigInteger.class) {
			return bd.toBigIntegerExact();
		} else if (t == BigDecimal.class) {
			return bd;
		} else if (t == Double.class) {
			return n.doubleValue();
		} else if (t == Float.class) {
			return n.floatValue();
		}
		return null;
	}

	/**
	 * @return the converted value, or null when no conversion applies
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromString(final Class<?> t, final String s) throws ReflectiveOperationException, UtilsException {

		if (Collection.class.isAssignableFrom(t) || t == Iterable.class) {
			final Collection<Object> c;
			if (!t.isInterface() && !Modifier.isAbstract(t.getModifiers())) {
				c = (Collection<Object>) MBeanUtils.newInstance(t);
			} else if (SortedSet.class.isAssignableFrom(t)) {
				c = new TreeSet<>();
			} else if (Set.class.isAssignableFrom(t)) {
				c = new LinkedHashSet<>();
			} else {
				c = new ArrayList<>();
			}
			for (final String item : s.split(";")) {
				if (!item.trim().isEmpty()) {
					c.add(item.trim());
				}
			}
			return c;
		}
		if (t == Character.class) {
			return s.isEmpty() ? null : Character.valueOf(s.charAt(0));
		}
		final String v = s.trim();
		if (t == Boolean.class) {
			return BooleanUtils.toBooleanObject(v);
		} else if (t == Class.class) {
			return MBeanUtils.forName(v, true);
		} else if (t.isEnum()) {
			for (final Object e : t.getEnumConstants()) {
				if (((Enum) e).name().equals(v)) {
					return e;
				}
			}
			for (final Object e : t.getEnumConstants()) {
				if (((Enum) e).name().equalsIgnoreCase(v)) {
					return e;
				}
			}
			return null;
		}
		try {
			final Method valueOf = t.getMethod("valueOf", String.class);
			if (Modifier.isStatic(valueOf.getModifiers()) && t.isAssignableFrom(valueOf.getReturnType())) {
				return valueOf.invoke(null, v);
			}
		} catch (final NoSuchMethodException e) {
			// no factory, try a constructor
		}
		try {
			final Constructor<?> ctor = t.getConstructor(String.class);
			return ctor.newInstance(v);
		} catch (final NoSuchMethodException e) {
			return null;
		}
	}

	private static UtilsException cannotConvert(final Class<?> type, final Object value, final Exception cause) {

		return new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("CONVERSION_FAILED", "Cannot convert \"{0}\" ({1}) to {2}{3}"), String.valueOf(value),
				value.getClass().getName(), type.getName(), cause == null ? "" : ": " + cause), cause);
	}
}
