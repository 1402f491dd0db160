/*
 * Stand-in for com.dalnevan.util.MessageCode of the maker's utility library, which is not
 * available: a message code whose text comes either from a resource bundle (MessageCodeFromField)
 * or from the code itself (DynamicMessageCode).
 */
package com.dalnevan.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class MessageCode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the code, for instance DSL_IO
	 */
	public abstract String getCode();

	/**
	 * @return the message pattern of the code, in the default locale
	 */
	public abstract String getText();

	/**
	 * Binds every static MessageCodeFromField of the holder to its field name, the bundle base and
	 * the key prefix: the key of a code is prefix + "." + field name.
	 *
	 * @throws UtilsException if the bundle is missing or lacks the text of a code
	 */
	public static void initMessages(final Class<?> holder, final String bundleBase, final String keyPrefix) throws UtilsException {

		final ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundleBase);
		} catch (final MissingResourceException e) {
			throw new UtilsException(new MessageInfo(new DynamicMessageCode("MISSING_BUNDLE", "Message bundle {0} not found"), bundleBase), e);
		}
		for (final Field field : holder.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && MessageCode.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					final Object code = field.get(null);
					if (code instanceof MessageCodeFromField) {
						final MessageCodeFromField fromField = (MessageCodeFromField) code;
						fromField.code = field.getName();
						fromField.bundleBase = bundleBase;
						fromField.key = keyPrefix + "." + field.getName();
						bundle.getString(fromField.key);
					}
				} catch (final IllegalAccessException | MissingResourceException e) {
					throw new UtilsException(new MessageInfo(new DynamicMessageCode("MISSING_MESSAGE", "No text for message {0} in {1}"), field.getName(), bundleBase), e);
				}
			}
		}
	}

	@Override
	public String toString() {

		return getCode();
	}

	/**
	 * A code declared as a static field; initMessages gives it its name and its text.
	 */
	public static class MessageCodeFromField extends MessageCode {

		private static final long serialVersionUID = 1L;

		private String code;

		private String bundleBase;

		private String key;

		@Override
		public String getCode() {

			return this.code;
		}

		@Override
		public String getText() {

			return ResourceBundle.getBundle(this.bundleBase).getString(this.key);
		}
	}

	/**
	 * A code that carries its own text.
	 */
	public static class DynamicMessageCode extends MessageCode {

		private static final long serialVersionUID = 1L;

		private final String code;

		private final String text;

		public DynamicMessageCode(final String code, final String text) {

			this.code = code;
			this.text = text;
		}

		@Override
		public String getCode() {

			return this.code;
		}

		@Override
		public String getText() {

			return this.text;
		}
	}
}
