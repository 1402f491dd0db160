/*
 * Stand-in for com.dalnevan.util.StringUtils of the maker's utility library, which is not
 * available: null-safe string helpers, handed on to commons-lang3 and commons-text.
 */
package com.dalnevan.util;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(final String s) {

		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	public static String trim(final String s) {

		return org.apache.commons.lang3.StringUtils.trim(s);
	}

	public static String nullIfEmpty(final String s) {

		return isEmpty(s) ? null : s;
	}

	/**
	 * Joins the items with the separator, between the prefix and the suffix.
	 */
	public static String concat(final Collection<?> items, final String prefix, final String separator, final String suffix) {

		return items.stream().map(String::valueOf).collect(Collectors.joining(separator, prefix, suffix));
	}

	public static String escapeXml(final String s) {

		return StringEscapeUtils.escapeXml10(s);
	}

	public static String unescapeJava(final String s) {

		return StringEscapeUtils.unescapeJava(s);
	}
}
