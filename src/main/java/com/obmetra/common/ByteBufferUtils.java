package com.obmetra.common;

import java.nio.ByteBuffer;

/**
 * Buffers handed to the native decoders.
 */
public class ByteBufferUtils {
	/**
	 * A direct buffer, which the native code reads in place; where the platform gives direct
	 * buffers no backing array, a heap buffer, so that callers may use array().
	 */
	public static ByteBuffer allocateDirectWithArrayAccessIfPossible(int size) {
		ByteBuffer buf = ByteBuffer.allocateDirect(size);
		return buf.hasArray() ? buf : ByteBuffer.allocate(size);
	}
}
