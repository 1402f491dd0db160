/*
 * Stand-in for com.dalnevan.util.property.PropertyCompiler of the maker's utility library, which
 * is not available: compiles property paths into IProperty objects.
 *
 * Path syntax: segments separated by '.', each one of
 *   name      bean property through public getName()/isName() and setName(x) (one parameter,
 *             any return type; getter and setter types may differ; write-only works), or the
 *             key "name" when the target is a java.util.Map
 *   !name     the field "name" declared by the target class or a superclass, read and written
 *             directly (private fields too)
 *   this      the target object itself (read-only)
 * and any segment may be followed by indexes [n] (List or array element; on a Map, [key] is the
 * key), e.g. "a.b[0].!c", "items[0]", "[2]", "this".
 * Reading through a null value gives null. Writing a value that is not of the property type
 * converts it with ConvertUtils. Writing an index past the end of a List pads it with nulls.
 * When asked to create, a null value is replaced by a new ArrayList (List, Collection, Iterable),
 * LinkedHashSet (Set), TreeSet (SortedSet), HashMap (Map), TreeMap (SortedMap) or an instance of
 * the declared concrete type; when the type is unknown (Object, Map values, List elements) the
 * next segment decides: a HashMap before a name, an ArrayList before a numeric index or at the end.
 */
package com.dalnevan.util.property;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.commons.RuntimeUtilsException;
import com.dalnevan.util.convert.ConvertUtils;

public class PropertyCompiler {

	private static final PropertyCompiler INSTANCE = new PropertyCompiler();

	/** Public instance methods of each class, by name, made callable. */
	private static final ClassValue<Map<String, List<Method>>> METHODS = new ClassValue<Map<String, List<Method>>>() {

		@Override
		protected Map<String, List<Method>> computeValue(final Class<?> type) {

			final Map<String, List<Method>> byName = new HashMap<>();
			for (final Method m : type.getMethods()) {
				if (!Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
					byName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(callable(m));
				}
			}
			return byName;
		}
	};

	private final Map<String, IProperty> compiled = new ConcurrentHashMap<>();

	private PropertyCompiler() {
	}

	public static PropertyCompiler getInstance() {

		return INSTANCE;
	}

	/**
	 * Compiles a path (syntax in the header of this file); surrounding spaces are ignored.
	 *
	 * @throws UtilsException if the path is null, empty or malformed
	 */
	public IProperty compile(final String path) throws UtilsException {

		final String expr = path == null ? "" : path.trim();
		IProperty property = this.compiled.get(expr);
		if (property == null) {
			property = new CompiledProperty(expr, parse(expr));
			this.compiled.put(expr, property);
		}
		return property;
	}

	private static Step[] parse(final String expr) throws UtilsException {

		final List<Step> steps = new ArrayList<>();
		final int n = expr.length();
		int i = 0;
		do {
			final boolean field = i < n && expr.charAt(i) == '!';
			final int start = field ? i + 1 : i;
			i = start;
			while (i < n && ".[]!".indexOf(expr.charAt(i)) < 0) {
				i++;
			}
			final String name = expr.substring(start, i).trim();
			if (field || !name.isEmpty()) {
				if (name.isEmpty()) {
					throw badPath(expr);
				}
				steps.add(new Step(field ? Step.FIELD : "this".equals(name) ? Step.SELF : Step.NAME, name));
			} else if (i >= n || expr.charAt(i) != '[') {
				throw badPath(expr);
			}
			while (i < n && expr.charAt(i) == '[') {
				final int close = expr.indexOf(']', i);
				if (close < 0 || expr.substring(i + 1, close).trim().isEmpty()) {
					throw badPath(expr);
				}
				steps.add(new Step(Step.INDEX, expr.substring(i + 1, close).trim()));
				i = close + 1;
			}
			if (i < n && (expr.charAt(i) != '.' || i == n - 1)) {
				throw badPath(expr);
			}
		} while (i++ < n);
		return steps.toArray(new Step[0]);
	}

	/**
	 * The method itself when its class is public, else the same method of a public supertype, else
	 * the method made accessible if possible.
	 */
	private static Method callable(final Method m) {

		if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			return m;
		}
		final List<Class<?>> supertypes = new ArrayList<>(ClassUtils.getAllSuperclasses(m.getDeclaringClass()));
		supertypes.addAll(ClassUtils.getAllInterfaces(m.getDeclaringClass()));
		for (final Class<?> c : supertypes) {
			if (Modifier.isPublic(c.getModifiers())) {
				try {
					return c.getMethod(m.getName(), m.getParameterTypes());
				} catch (final NoSuchMethodException e) {
					// not declared there
				}
			}
		}
		m.trySetAccessible();
		return m;
	}

	private static UtilsException error(final String code, final String text, final Exception cause, final Object... args) {

		return new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode(code, text), args), cause);
	}

	private static UtilsException badPath(final String expr) {

		return error("PROPERTY_PATH_INVALID", "Invalid property path \"{0}\"", null, expr);
	}

	/**
	 * A compiled path.
	 */
	private static final class CompiledProperty implements IProperty {

		private static final long serialVersionUID = 1L;

		private final String expr;

		private final Step[] steps;

		CompiledProperty(final String expr, final Step[] steps) {

			this.expr = expr;
			this.steps = steps;
		}

		@Override
		public Object get(final PropertySource source) throws UtilsException {

			return get(source, false);
		}

		@Override
		public Object get(final PropertySource source, final boolean create) throws UtilsException {

			Object cur = source.getCurSource();
			for (int i = 0; i < this.steps.length && cur != null; i++) {
				cur = this.steps[i].get(cur, create, i + 1 < this.steps.length ? this.steps[i + 1] : null);
			}
			return cur;
		}

		@Override
		public void set(final PropertySource source, final Object value) throws UtilsException {

			set(source, value, false);
		}

		@Override
		public void set(final PropertySource source, final Object value, final boolean create) throws UtilsException {

			Object cur = source.getCurSource();
			for (int i = 0; i < this.steps.length - 1 && cur != null; i++) {
				cur = this.steps[i].get(cur, create, this.steps[i + 1]);
			}
			if (cur == null) {
				throw error("PROPERTY_NULL_PATH", "Cannot set \"{0}\": null value on the way", null, this.expr);
			}
			this.steps[this.steps.length - 1].write(cur, value);
		}

		@Override
		public boolean isWriteable(final Object target) {

			Object cur = target instanceof PropertySource ? ((PropertySource) target).getCurSource() : target;
			try {
				for (int i = 0; i < this.steps.length - 1 && cur != null; i++) {
					cur = this.steps[i].read(cur);
				}
			} catch (final UtilsException e) {
				return false;
			}
			return cur != null && this.steps[this.steps.length - 1].canWrite(cur);
		}

		@Override
		public String toString() {

			return this.expr;
		}
	}

	/**
	 * One segment of a path.
	 */
	private static final class Step implements Serializable {

		private static final long serialVersionUID = 1L;

		static final char NAME = 'n';

		static final char FIELD = 'f';

		static final char SELF = 's';

		static final char INDEX = 'i';

		private final char kind;

		private final String name;

		Step(final char kind, final String name) {

			this.kind = kind;
			this.name = name;
		}

		/**
		 * Reads the segment on the target, creating a null value when asked (next: the following
		 * segment, null for the last one).
		 */
		Object get(final Object target, final boolean create, final Step next) throws UtilsException {

			Object value = read(target);
			if (value == null && create) {
				value = newValue(type(target), next);
				write(target, value);
			}
			return value;
		}

		Object read(final Object target) throws UtilsException {

			switch (this.kind) {
			case SELF:
				return target;
			case FIELD:
				try {
					return field(target).get(target);
				} catch (final IllegalAccessException e) {
					throw error("PROPERTY_FIELD_ACCESS", "Cannot access field {0} of {1}", e, this.name, target.getClass().getName());
				}
			case INDEX:
				if (target instanceof Map) {
					return ((Map<?, ?>) target).get(this.name);
				} else if (target instanceof List) {
					final List<?> list = (List<?>) target;
					return index() < list.size() ? list.get(index()) : null;
				} else if (target.getClass().isArray()) {
					return index() < Array.getLength(target) ? Array.get(target, index()) : null;
				}
				throw notIndexable(target);
			default:
				if (target instanceof Map) {
					return ((Map<?, ?>) target).get(this.name);
				}
				final Method getter = getter(target.getClass());
				if (getter == null) {
					throw error("PROPERTY_NOT_READABLE", "Property {0} of {1} is not readable", null, this.name, target.getClass().getName());
				}
				return invoke(getter, target);
			}
		}

		@SuppressWarnings("unchecked")
		void write(final Object target, final Object value) throws UtilsException {

			switch (this.kind) {
			case SELF:
				throw error("PROPERTY_SELF_WRITE", "The path this cannot be written", null);
			case FIELD:
				final Field f = field(target);
				try {
					f.set(target, adapt(f.getType(), value));
				} catch (final IllegalAccessException | IllegalArgumentException e) {
					throw error("PROPERTY_FIELD_ACCESS", "Cannot access field {0} of {1}", e, this.name, target.getClass().getName());
				}
				return;
			case INDEX:
				if (target instanceof Map) {
					((Map<Object, Object>) target).put(this.name, value);
				} else if (target instanceof List) {
					final List<Object> list = (List<Object>) target;
					while (list.size() < index()) {
						list.add(null);
					}
					if (index() < list.size()) {
						list.set(index(), value);
					} else {
						list.add(value);
					}
				} else if (target.getClass().isArray()) {
					try {
						Array.set(target, index(), adapt(target.getClass().getComponentType(), value));
					} catch (final RuntimeException e) {
						throw error("PROPERTY_INDEX", "Cannot set element {0} of {1}", e, this.name, target.getClass().getName());
					}
				} else {
					throw notIndexable(target);
				}
				return;
			default:
				if (target instanceof Map) {
					((Map<Object, Object>) target).put(this.name, value);
					return;
				}
				final List<Method> setters = setters(target.getClass());
				if (setters.isEmpty()) {
					throw error("PROPERTY_NOT_WRITABLE", "Property {0} of {1} is not writable", null, this.name, target.getClass().getName());
				}
				for (final Method m : setters) {
					if (accepts(m.getParameterTypes()[0], value)) {
						invoke(m, target, value);
						return;
					}
				}
				UtilsException failure = null;
				for (final Method m : setters) {
					final Object converted;
					try {
						converted = ConvertUtils.getDefaultInstance().convert(m.getParameterTypes()[0], value);
					} catch (final UtilsException e) {
						failure = failure == null ? e : failure;
						continue;
					}
					invoke(m, target, converted);
					return;
				}
				throw failure;
			}
		}

		boolean canWrite(final Object target) {

			switch (this.kind) {
			case SELF:
				return false;
			case FIELD:
				try {
					return !Modifier.isStatic(field(target).getModifiers()) || !Modifier.isFinal(field(target).getModifiers());
				} catch (final UtilsException e) {
					return false;
				}
			case INDEX:
				return target instanceof Map || target instanceof List || target.getClass().isArray();
			default:
				return target instanceof Map || !setters(target.getClass()).isEmpty();
			}
		}

		/**
		 * The declared type of the segment on the target (getter type first), Object if unknown.
		 */
		Class<?> type(final Object target) throws UtilsException {

			switch (this.kind) {
			case SELF:
				return target.getClass();
			case FIELD:
				return field(target).getType();
			case INDEX:
				return target.getClass().isArray() ? target.getClass().getComponentType() : Object.class;
			default:
				if (target instanceof Map) {
					return Object.class;
				}
				final Method getter = getter(target.getClass());
				if (getter != null) {
					return getter.getReturnType();
				}
				final List<Method> setters = setters(target.getClass());
				return setters.isEmpty() ? Object.class : setters.get(0).getParameterTypes()[0];
			}
		}

		private static Object newValue(final Class<?> declared, final Step next) throws UtilsException {

			Class<?> type = declared;
			if (type == Object.class) {
				type = next == null || next.kind == INDEX && next.name.matches("\\d+") ? ArrayList.class : HashMap.class;
			}
			if (!type.isInterface() && !type.isPrimitive() && !type.isArray() && !Modifier.isAbstract(type.getModifiers())) {
				return MBeanUtils.newInstance(type);
			}
			for (final Class<?> c : new Class<?>[] { ArrayList.class, LinkedHashSet.class, TreeSet.class, HashMap.class, TreeMap.class }) {
				if (type.isAssignableFrom(c)) {
					return MBeanUtils.newInstance(c);
				}
			}
			throw error("PROPERTY_CREATE", "Cannot create a value of type {0}", null, type.getName());
		}

		private Method getter(final Class<?> type) {

			final String cap = Character.toUpperCase(this.name.charAt(0)) + this.name.substring(1);
			for (final String prefix : new String[] { "get", "is" }) {
				for (final Method m : METHODS.get(type).getOrDefault(prefix + cap, Collections.emptyList())) {
					if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
						return m;
					}
				}
			}
			return null;
		}

		private List<Method> setters(final Class<?> type) {

			final List<Method> setters = new ArrayList<>(1);
			for (final Method m : METHODS.get(type).getOrDefault("set" + Character.toUpperCase(this.name.charAt(0)) + this.name.substring(1),
					Collections.emptyList())) {
				if (m.getParameterCount() == 1) {
					setters.add(m);
				}
			}
			return setters;
		}

		private Field field(final Object target) throws UtilsException {

			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				try {
					final Field f = c.getDeclaredField(this.name);
					if (!f.trySetAccessible()) {
						throw error("PROPERTY_FIELD_ACCESS", "Cannot access field {0} of {1}", null, this.name, target.getClass().getName());
					}
					return f;
				} catch (final NoSuchFieldException e) {
					// look in the superclass
				}
			}
			throw error("PROPERTY_NO_FIELD", "No field {0} in {1}", null, this.name, target.getClass().getName());
		}

		private int index() throws UtilsException {

			try {
				return Integer.parseInt(this.name);
			} catch (final NumberFormatException e) {
				throw error("PROPERTY_INDEX", "Index {0} is not a number", e, this.name);
			}
		}

		private UtilsException notIndexable(final Object target) {

			return error("PROPERTY_INDEX", "Cannot index [{0}] on {1}", null, this.name, target.getClass().getName());
		}

		private static boolean accepts(final Class<?> type, final Object value) {

			return value == null ? !type.isPrimitive() : ClassUtils.primitiveToWrapper(type).isInstance(value);
		}

		private static Object adapt(final Class<?> type, final Object value) throws UtilsException {

			return accepts(type, value) ? value : ConvertUtils.getDefaultInstance().convert(type, value);
		}

		/**
		 * Calls the method; a UtilsException thrown by it (also inside a RuntimeUtilsException) is
		 * rethrown as it is, any other exception is wrapped.
		 */
		private Object invoke(final Method m, final Object target, final Object... args) throws UtilsException {

			try {
				return m.invoke(target, args);
			} catch (final InvocationTargetException e) {
				final Throwable cause = e.getCause();
				if (cause instanceof UtilsException) {
					throw (UtilsException) cause;
				} else if (cause instanceof RuntimeUtilsException && cause.getCause() instanceof UtilsException) {
					throw (UtilsException) cause.getCause();
				} else if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw error("PROPERTY_ACCESS", "Access to property {0} of {1} failed: {2}", (Exception) cause, this.name, target.getClass().getName(), cause);
			} catch (final IllegalAccessException | IllegalArgumentException e) {
				throw error("PROPERTY_ACCESS", "Access to property {0} of {1} failed: {2}", e, this.name, target.getClass().getName(), e);
			}
		}
	}
}
