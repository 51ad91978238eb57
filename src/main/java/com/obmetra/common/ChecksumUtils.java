/*
 * Computes the standard CRC-32 of len bytes of buf, starting at off.
 */
package com.obmetra.common;

import java.util.zip.CRC32;

public class ChecksumUtils {
	public static long calculateCrc32(byte[] buf, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(buf, off, len);
		return crc.getValue();
	}
}
