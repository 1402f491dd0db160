/*
 * Stand-in for com.dalnevan.util.io.AdvancedReaderDefaultCommentHandler of the maker's utility
 * library, which is not available: makes an AdvancedReader skip line comments, each running
 * from a begin marker to the end of its line (the line break itself is kept).
 */
package com.dalnevan.util.io;

public class AdvancedReaderDefaultCommentHandler {

	private final AdvancedReader reader;

	private final String commentBegin;

	private boolean deactivated;

	/**
	 * @param reader The reader whose comments are skipped, once installed with
	 *            {@link AdvancedReader#setCommentHandler(AdvancedReaderDefaultCommentHandler)}.
	 * @param commentBegin The text that opens a comment; null or empty for no comments.
	 */
	public AdvancedReaderDefaultCommentHandler(final AdvancedReader reader, final String commentBegin) {

		this.reader = reader;
		this.commentBegin = commentBegin;
	}

	/**
	 * Switches comment skipping off (true) or back on (false).
	 */
	public void setDeactivated(final boolean deactivated) {

		this.deactivated = deactivated;
	}

	/**
	 * With true, makes the reader forget the comments it skipped so far: characters already
	 * buffered are checked again under the current state, both when read again and when
	 * stepped back over. Comments are always looked for at read time, so false does nothing.
	 */
	public void setForceReanalyze(final boolean forceReanalyze) {

		if (forceReanalyze && this.reader != null) {
			this.reader.forgetSkippedComments();
		}
	}

	/**
	 * Returns the begin marker when comments are to be skipped, else null.
	 */
	String activeBegin() {

		return this.deactivated || this.commentBegin == null || this.commentBegin.isEmpty() ? null : this.commentBegin;
	}
}
