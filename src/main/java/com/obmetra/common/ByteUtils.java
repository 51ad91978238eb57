/*
 * Packs and unpacks 16- and 32-bit integers at an offset in a byte array, in big- or little-endian
 * order. Each read masks every byte with 0xff, so Java's signed bytes add no stray high bits.
 */
package com.obmetra.common;

/**
 * Reads and writes unsigned integers in byte arrays.
 */
public class ByteUtils {
	public static int convert2BytesBigEndianToInt(byte[] buf, int off) {
		// Bytes 0x12 0x34 give 0x1234 (4660); the little-endian reader gives 0x3412 from the same
		// two bytes.
		return ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
	}

	public static int convert2BytesLittleEndianToInt(byte[] buf, int off) {
		return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8);
	}

	public static int convert4BytesBigEndianToInt(byte[] buf, int off) {
		// A first byte of 0x80 or more lands in the sign bit, so the int comes out negative.
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}

	public static int convert4BytesLittleEndianToInt(byte[] buf, int off) {
		return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8) | ((buf[off + 2] & 0xff) << 16) | ((buf[off + 3] & 0xff) << 24);
	}

	/**
	 * Only the low 16 bits are written: 0x12345 becomes 0x23 0x45.
	 */
	public static void writeIntTo2BytesBigEndian(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >> 8);
		buf[off + 1] = (byte) value;
	}

	public static void writeIntTo2BytesLittleEndian(int value, byte[] buf, int off) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
	}

	public static void writeIntTo4BytesBigEndian(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >> 24);
		buf[off + 1] = (byte) (value >> 16);
		buf[off + 2] = (byte) (value >> 8);
		buf[off + 3] = (byte) value;
	}

	public static void writeIntTo4BytesLittleEndian(int value, byte[] buf, int off) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
		buf[off + 2] = (byte) (value >> 16);
		buf[off + 3] = (byte) (value >> 24);
	}
}
