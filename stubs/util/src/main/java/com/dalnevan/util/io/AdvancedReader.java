/*
 * Stand-in for com.dalnevan.util.io.AdvancedReader of the maker's utility library, which is not
 * available: a character reader over a java.io.Reader that keeps everything it has read, so it
 * can step back, jump to marks (backwards or forwards), report 1-based lines and columns and,
 * with a comment handler, skip line comments.
 */
package com.dalnevan.util.io;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedReader {

	private final Reader in;

	/** Every character taken from {@link #in}; marks are never released. */
	private final StringBuilder buffer = new StringBuilder();

	/** Offsets in the buffer where a line starts; the first is 0. */
	private final List<Integer> lineStarts = new ArrayList<>();

	/** Buffer offsets of the marks; mark id n is at index n - 1. */
	private final List<Integer> marks = new ArrayList<>();

	/** Id of the first mark at each buffer offset that holds one. */
	private final Map<Integer, Integer> markIds = new HashMap<>();

	/** Comments skipped by read: offset of the line break (or end) that ends one -> its start. */
	private final Map<Integer, Integer> skippedComments = new HashMap<>();

	private AdvancedReaderDefaultCommentHandler commentHandler;

	/** Offset of the next character to read. */
	private int position;

	private boolean endReached;

	public AdvancedReader(final Reader in) {

		this.in = in;
		this.lineStarts.add(Integer.valueOf(0));
	}

	/**
	 * Returns the next character, or -1 at the end. A comment starting here is skipped up to the
	 * line break that ends it, which is returned.
	 */
	public int read() throws IOException {

		return next(skipComment(this.position, true));
	}

	/**
	 * Returns the next character only if it is already buffered (nothing is taken from the
	 * underlying reader), else -1.
	 */
	public int readFromCache() {

		final int at = skipCached(this.position);
		return at < this.buffer.length() ? next(at) : -1;
	}

	/**
	 * Steps back one character and returns it (a read then returns it again), or returns -1 at
	 * the start. A comment skipped by the last read is stepped over as a whole.
	 */
	public int unread() {

		final Integer commentStart = activeBegin() == null ? null : this.skippedComments.get(Integer.valueOf(this.position));
		final int target = (commentStart == null ? this.position : commentStart.intValue()) - 1;
		if (target < 0) {
			this.position = 0;
			return -1;
		}
		this.position = target;
		return this.buffer.charAt(target);
	}

	/**
	 * Steps back n characters, stopping at the start.
	 */
	public void unread(final int n) {

		for (int i = 0; i < n && unread() >= 0; i++) {
			// Stepping back.
		}
	}

	/**
	 * Removes the last n characters before the position from the source, as if never read.
	 * Marks in the removed part move to where it was.
	 */
	public void clearLast(final int n) {

		final int count = Math.min(Math.max(n, 0), this.position);
		final int start = this.position - count;
		this.buffer.delete(start, this.position);
		this.markIds.clear();
		for (int i = 0; i < this.marks.size(); i++) {
			this.marks.set(i, Integer.valueOf(shift(this.marks.get(i).intValue(), start, count)));
			this.markIds.putIfAbsent(this.marks.get(i), Integer.valueOf(i + 1));
		}
		final Map<Integer, Integer> comments = new HashMap<>(this.skippedComments);
		this.skippedComments.clear();
		comments.forEach((end, begin) -> {
			if (begin.intValue() >= this.position || end.intValue() < start) {
				this.skippedComments.put(Integer.valueOf(shift(end.intValue(), start, count)),
						Integer.valueOf(shift(begin.intValue(), start, count)));
			}
		});
		this.lineStarts.subList(1, this.lineStarts.size()).clear();
		for (int i = 0; i < this.buffer.length(); i++) {
			addLineStart(i);
		}
		this.position = start;
	}

	/**
	 * Records the current position and returns its id, always > 0. A mark is a position: where a
	 * mark already is, its id is returned, so callers can look earlier results up by mark.
	 */
	public int putMark() {

		return this.markIds.computeIfAbsent(Integer.valueOf(this.position), at -> {
			this.marks.add(at);
			return Integer.valueOf(this.marks.size());
		}).intValue();
	}

	/**
	 * Moves to the mark, backwards or forwards.
	 *
	 * @throws IllegalArgumentException The mark is unknown.
	 */
	public void returnToMark(final int mark) {

		this.position = markPosition(mark);
	}

	public boolean isAtMark(final int mark) {

		return this.position == markPosition(mark);
	}

	/**
	 * Tells whether a read would return -1 (only a comment, if any, is left).
	 */
	public boolean isAtEnd() throws IOException {

		return skipComment(this.position, true) >= this.buffer.length();
	}

	/**
	 * Reads from the position up to the mark (comments skipped) and leaves the position at the
	 * mark. Returns null, without moving, if the mark is behind the position.
	 */
	public char[] readUntilMark(final int mark) throws IOException {

		final int end = markPosition(mark);
		if (end < this.position) {
			return null;
		}
		final StringBuilder text = new StringBuilder();
		int at;
		while ((at = skipComment(this.position, true)) < end) {
			text.append((char) next(at));
		}
		this.position = end;
		return text.toString().toCharArray();
	}

	/**
	 * Returns the text between the mark and the position (comments skipped), in either order,
	 * without moving.
	 */
	public char[] readFromMark(final int mark) {

		final int markAt = markPosition(mark);
		final int end = Math.max(markAt, this.position);
		final StringBuilder text = new StringBuilder();
		int at = Math.min(markAt, this.position);
		while ((at = skipCached(at)) < end) {
			text.append(this.buffer.charAt(at++));
		}
		return text.toString().toCharArray();
	}

	/**
	 * Reads into text (if not null) until the detector stops; the stopping character is consumed
	 * and not appended. With no detector, reads to the end.
	 *
	 * @return true if the detector stopped, false at the end (text keeps what was read).
	 */
	public boolean readUntil(final StringBuilder text, final CharDetector detector) throws IOException {

		if (detector != null) {
			detector.reset();
		}
		int c;
		while ((c = read()) >= 0) {
			final int action = detector == null ? CharDetector.APPEND : detector.accept(c);
			if (action == CharDetector.STOP) {
				return true;
			}
			if (action == CharDetector.APPEND && text != null) {
				text.append((char) c);
			}
		}
		return false;
	}

	/**
	 * Steps back into text (if not null) until the detector stops: text gets the characters in
	 * forward order, without the stopping one, and the position is left on the stopping one.
	 * Characters are given to the detector backwards.
	 *
	 * @return true if the detector stopped, false at the start.
	 */
	public boolean unreadUntil(final StringBuilder text, final CharDetector detector) {

		if (detector != null) {
			detector.reset();
		}
		final StringBuilder reversed = new StringBuilder();
		boolean found = false;
		int c;
		while (!found && (c = unread()) >= 0) {
			final int action = detector == null ? CharDetector.APPEND : detector.accept(c);
			found = action == CharDetector.STOP;
			if (action == CharDetector.APPEND) {
				reversed.append((char) c);
			}
		}
		if (text != null) {
			text.append(reversed.reverse());
		}
		return found;
	}

	/** Line (1-based) of the next character to read. */
	public int getLineNumber() {

		return lineIndex(this.position) + 1;
	}

	/** Column (1-based) of the next character to read. */
	public int getColumnNumber() {

		return columnAt(this.position);
	}

	public int getLineNumberAtMark(final int mark) {

		return lineIndex(markPosition(mark)) + 1;
	}

	public int getColumnNumberAtMark(final int mark) {

		return columnAt(markPosition(mark));
	}

	/**
	 * Installs the comment handler; null for no comment skipping.
	 */
	public void setCommentHandler(final AdvancedReaderDefaultCommentHandler commentHandler) {

		this.commentHandler = commentHandler;
		this.skippedComments.clear();
	}

	/**
	 * Returns the comment handler; when none was installed, an inactive one is installed and
	 * returned, so callers can always switch it.
	 */
	public AdvancedReaderDefaultCommentHandler getCommentHandler() {

		if (this.commentHandler == null) {
			this.commentHandler = new AdvancedReaderDefaultCommentHandler(this, null);
		}
		return this.commentHandler;
	}

	/** Called by the comment handler to have comments looked for afresh. */
	void forgetSkippedComments() {

		this.skippedComments.clear();
	}

	/** Moves past the character at offset at (recording a skipped comment) and returns it, or -1. */
	private int next(final int at) {

		if (at != this.position) {
			this.skippedComments.put(Integer.valueOf(at), Integer.valueOf(this.position));
		}
		if (at >= this.buffer.length()) {
			this.position = at;
			return -1;
		}
		this.position = at + 1;
		return this.buffer.charAt(at);
	}

	/**
	 * Returns the offset of the character a read at offset at delivers: at itself, or the line
	 * break (or end of buffer) that ends a comment starting there. Without fill, nothing is taken
	 * from the underlying reader and a comment not fully buffered counts as reaching the end.
	 */
	private int skipComment(final int at, final boolean fill) throws IOException {

		final String begin = activeBegin();
		if (!available(at, fill) || begin == null) {
			return at;
		}
		for (int i = 0; i < begin.length(); i++) {
			if (!available(at + i, fill)) {
				return fill ? at : this.buffer.length();
			}
			if (this.buffer.charAt(at + i) != begin.charAt(i)) {
				return at;
			}
		}
		int end = at + begin.length();
		while (available(end, fill) && this.buffer.charAt(end) != '\n' && this.buffer.charAt(end) != '\r') {
			end++;
		}
		return end;
	}

	/** {@link #skipComment(int, boolean)} on the buffered characters only. */
	private int skipCached(final int at) {

		try {
			return skipComment(at, false);
		}
		catch (final IOException ex) {
			// Not reached: nothing is taken from the underlying reader.
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Tells whether offset at is buffered, first taking characters (one at a time, so nothing
	 * more than needed is cached) from the underlying reader when fill is set.
	 */
	private boolean available(final int at, final boolean fill) throws IOException {

		while (fill && at >= this.buffer.length() && !this.endReached) {
			final int c = this.in.read();
			if (c < 0) {
				this.endReached = true;
			}
			else {
				this.buffer.append((char) c);
				addLineStart(this.buffer.length() - 1);
			}
		}
		return at < this.buffer.length();
	}

	/** Updates the line starts for the buffered character at offset i; CR LF is one break. */
	private void addLineStart(final int i) {

		final char c = this.buffer.charAt(i);
		if (c == '\n' && i > 0 && this.buffer.charAt(i - 1) == '\r') {
			this.lineStarts.set(this.lineStarts.size() - 1, Integer.valueOf(i + 1));
		}
		else if (c == '\n' || c == '\r') {
			this.lineStarts.add(Integer.valueOf(i + 1));
		}
	}

	private int lineIndex(final int offset) {

		final int found = Collections.binarySearch(this.lineStarts, Integer.valueOf(offset));
		return found >= 0 ? found : -found - 2;
	}

	private int columnAt(final int offset) {

		return offset - this.lineStarts.get(lineIndex(offset)).intValue() + 1;
	}

	private int markPosition(final int mark) {

		if (mark <= 0 || mark > this.marks.size()) {
			throw new IllegalArgumentException("Unknown mark: " + mark);
		}
		return this.marks.get(mark - 1).intValue();
	}

	private String activeBegin() {

		return this.commentHandler == null ? null : this.commentHandler.activeBegin();
	}

	/** Where offset goes once count characters before removedEnd = start + count are removed. */
	private static int shift(final int offset, final int start, final int count) {

		return offset >= start + count ? offset - count : Math.min(offset, start);
	}
}
