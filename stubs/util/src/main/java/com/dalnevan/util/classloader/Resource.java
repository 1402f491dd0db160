/*
 * Stand-in for com.dalnevan.util.classloader.Resource of the maker's utility library, which is
 * not available: a classpath resource found by ResourceLoader.getMatchingResources.
 */
package com.dalnevan.util.classloader;

import java.net.URL;

public class Resource {

	private final URL resourceUrl;

	Resource(final URL resourceUrl) {

		this.resourceUrl = resourceUrl;
	}

	public URL getResourceUrl() {

		return this.resourceUrl;
	}

	@Override
	public String toString() {

		return this.resourceUrl.toExternalForm();
	}
}
