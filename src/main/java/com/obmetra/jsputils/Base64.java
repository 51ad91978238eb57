/*
 * Base64 text of a byte array, with no line breaks.
 */
package com.obmetra.jsputils;

public class Base64 {
	public static String encodeBytes(byte[] data) {
		return EncodingUtils.base64Encode(data);
	}
}
