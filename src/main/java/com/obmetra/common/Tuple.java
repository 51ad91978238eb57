/*
 * Holds two values fixed at construction, read back by get and get2.
 */
package com.obmetra.common;

/**
 * Immutable pair.
 */
public class Tuple<A, B> {
	final A _a;
	final B _b;

	public Tuple(A a, B b) {
		_a = a;
		_b = b;
	}

	public A get() {
		return _a;
	}

	public B get2() {
		return _b;
	}
}
