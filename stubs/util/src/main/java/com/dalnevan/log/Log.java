/*
 * Stand-in for com.dalnevan.log.Log of the maker's logging library, which is not available.
 */
package com.dalnevan.log;

public interface Log {

	boolean isTraceEnabled();

	void trace(String message);

	boolean isDebugEnabled();

	void debug(String message);

	boolean isInfoEnabled();

	void info(String message);

	boolean isWarnEnabled();

	void warn(String message);
}
