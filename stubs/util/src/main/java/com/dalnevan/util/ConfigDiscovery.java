/*
 * Stand-in for com.dalnevan.util.ConfigDiscovery of the maker's utility library, which is not
 * available: loads the library configuration once and hands out the configured property
 * compiler. This stand-in has nothing to read, so the configuration is the default compiler.
 */
package com.dalnevan.util;

import com.dalnevan.util.property.PropertyCompiler;

public final class ConfigDiscovery {

	private static volatile PropertyCompiler propertyCompiler;

	private ConfigDiscovery() {
	}

	/**
	 * Loads the configuration; later calls do nothing. Never throws.
	 */
	public static void load() {

		if (propertyCompiler == null) {
			synchronized (ConfigDiscovery.class) {
				if (propertyCompiler == null) {
					propertyCompiler = PropertyCompiler.getInstance();
				}
			}
		}
	}

	/**
	 * @return the configured property compiler, loading the configuration first if needed
	 */
	public static PropertyCompiler getPropertyCompiler() {

		load();
		return propertyCompiler;
	}
}
