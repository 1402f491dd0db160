/*
 * Stand-in for com.dalnevan.util.property.PropertySource of the maker's utility library, which is
 * not available: the object a property path is evaluated on. It holds a root and a current
 * source, which is the root until setCurSource changes it.
 */
package com.dalnevan.util.property;

public class PropertySource {

	private final Object root;

	private Object curSource;

	public PropertySource(final Object root) {

		this.root = root;
		this.curSource = root;
	}

	/**
	 * Sets the object paths are evaluated on; null returns to the root.
	 */
	public void setCurSource(final Object curSource) {

		this.curSource = curSource;
	}

	Object getCurSource() {

		return this.curSource == null ? this.root : this.curSource;
	}
}
