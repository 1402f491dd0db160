/*
 * Stand-in for com.dalnevan.log.LogFactory of the maker's logging library, which is not available:
 * its logs are handed on to java.util.logging (trace FINEST, debug FINE, info INFO, warn WARNING).
 */
package com.dalnevan.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(final String name) {

		final Logger logger = Logger.getLogger(name);
		return new Log() {

			@Override
			public boolean isTraceEnabled() {

				return logger.isLoggable(Level.FINEST);
			}

			@Override
			public void trace(final String message) {

				logger.finest(message);
			}

			@Override
			public boolean isDebugEnabled() {

				return logger.isLoggable(Level.FINE);
			}

			@Override
			public void debug(final String message) {

				logger.fine(message);
			}

			@Override
			public boolean isInfoEnabled() {

				return logger.isLoggable(Level.INFO);
			}

			@Override
			public void info(final String message) {

				logger.info(message);
			}

			@Override
			public boolean isWarnEnabled() {

				return logger.isLoggable(Level.WARNING);
			}

			@Override
			public void warn(final String message) {

				logger.warning(message);
			}
		};
	}
}
