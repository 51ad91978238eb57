package com.obmetra.jsputils;

import com.obmetra.common.HexUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Base64, hashes, URL encoding, and the reversible encoding of stored secrets.
 */
public class EncodingUtils {
	/** Marks text written by encodeVar. */
	static final String VAR_PREFIX = "_ObVar1:";
	static final byte[] VAR_MASK = "obmetra-var".getBytes(StandardCharsets.US_ASCII);

	public static String base64Encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] base64Decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}

	/**
	 * Encodes a secret (password, account) for settings and exported files, so that it is not
	 * stored as plain text. decodeVar reverses it.
	 */
	public static String encodeVar(String str) {
		if (str == null) {
			return null;
		}
		return VAR_PREFIX + base64Encode(mask(str.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reverses encodeVar. Text that encodeVar did not write is handed back unchanged.
	 */
	public static String decodeVar(String str) {
		if (str == null || !str.startsWith(VAR_PREFIX)) {
			return str;
		}
		try {
			return new String(mask(base64Decode(str.substring(VAR_PREFIX.length()))), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return str;
		}
	}

	static byte[] mask(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= VAR_MASK[i % VAR_MASK.length];
		}
		return data;
	}

	public static String md5EncodeHex(String str) {
		return md5EncodeHex(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5EncodeHex(byte[] data) {
		byte[] hash = digest("MD5", data);
		return HexUtils.bytesToHexStr(hash, 0, hash.length, false);
	}

	public static byte[] sha256Encode(String str) {
		return digest("SHA-256", str.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] digest(String strAlgorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(strAlgorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}
}
