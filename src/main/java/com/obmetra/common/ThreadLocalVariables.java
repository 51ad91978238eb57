/*
 * Gives each thread one reusable Ptr per type, cleared to null on every get.
 */
package com.obmetra.common;

/**
 * Reusable per-thread out-parameters.
 */
public class ThreadLocalVariables {
	static final ThreadLocal<Ptr<Integer>> g_ptrInteger = ThreadLocal.withInitial(Ptr::new);
	static final ThreadLocal<Ptr<String>> g_ptrString = ThreadLocal.withInitial(Ptr::new);

	public static Ptr<Integer> getPtrInteger() {
		Ptr<Integer> p = g_ptrInteger.get();
		// A thread gets the same object on each call, so a nested get wipes an outer caller's
		// value.
		p.set(null);
		return p;
	}

	public static Ptr<String> getPtrString() {
		Ptr<String> p = g_ptrString.get();
		p.set(null);
		return p;
	}
}
