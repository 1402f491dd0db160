package com.dalnevan.dsl.doc;

/**
 * Provides documentation for objects and handle the usual getter/setter convention
 */
public interface Documented {
	/**
	 * Accessor pair for the documentation attached to an object; it may be null.
	 */
	public DslDoc getDslDoc();
	public void setDslDoc(DslDoc dslDoc);
}
