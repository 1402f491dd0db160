/*
 * Stand-in for com.dalnevan.util.io.CharDetectorFactory of the maker's utility library, which
 * is not available: makes a fresh (possibly stateful) CharDetector for each read.
 */
package com.dalnevan.util.io;

import java.io.Serializable;

public interface CharDetectorFactory extends Serializable {

	/**
	 * Returns a new detector, with no state carried over from earlier reads.
	 */
	CharDetector detector();
}
