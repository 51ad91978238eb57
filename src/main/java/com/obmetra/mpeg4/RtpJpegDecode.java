package com.obmetra.mpeg4;

import com.obmetra.common.ByteUtils;

/**
 * Rebuilds a JPEG file from one RTP/JPEG frame (RFC 2435) as the manual RTSP drivers gather it:
 * the first packet's 8-byte JPEG header, its restart marker header (types 64-127) and
 * quantization table header (Q 128-255) when present, then the scan data of all the frame's
 * packets. The JPEG gets the tables and markers that RTP leaves out: DQT, DRI, SOF0, the standard
 * Huffman tables, SOS and EOI.
 */
public class RtpJpegDecode {

	/** The JPEG standard's quantization tables, in natural order (ITU T.81 Annex K.1). */
	static final int[] LUMA_QUANTIZER = {
		16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99 };
	static final int[] CHROMA_QUANTIZER = {
		17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
		24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99 };
	/** The natural index of each zigzag position. */
	static final int[] ZIGZAG = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

	/** The standard Huffman tables (ITU T.81 Annex K.3): code counts per length, then symbols. */
	static final int[] LUMA_DC_COUNTS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
	static final int[] CHROMA_DC_COUNTS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
	static final int[] DC_SYMBOLS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	static final int[] LUMA_AC_COUNTS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
	static final int[] LUMA_AC_SYMBOLS = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
		0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
		0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
		0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
		0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
		0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
		0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
		0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
		0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa };
	static final int[] CHROMA_AC_COUNTS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
	static final int[] CHROMA_AC_SYMBOLS = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
		0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
		0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
		0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
		0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
		0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
		0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
		0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
		0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
		0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa };

	byte[] _out;
	int _iOut;

	/**
	 * Writes the JPEG file for the frame's iLength bytes of payload into out; returns its length,
	 * or -1 when the payload is no baseline RTP/JPEG (types 0, 1, 64, 65), refers to tables it
	 * doesn't carry, or doesn't fit in iOutMax bytes.
	 */
	public int decodeRtpJpeg(byte[] in, int iLength, byte[] out, int iOutMax) {
		if (iLength < 8)
			return -1;
		int iType = in[4] & 0xFF;
		int iQ = in[5] & 0xFF;
		int iWidth = (in[6] & 0xFF) * 8;
		int iHeight = (in[7] & 0xFF) * 8;
		int iPos = 8;
		int iRestartInterval = 0;
		if (iType >= 64 && iType < 128) {
			if (iLength < iPos + 4)
				return -1;
			iRestartInterval = ByteUtils.convert2BytesBigEndianToInt(in, iPos);
			iPos += 4;
			iType -= 64;
		}
		if (iType > 1)
			return -1;

		// the tables in zigzag order, 64 or 128 bytes each by their precision; a sender may send
		// one table, for all three components
		byte[][] tables;
		if (iQ >= 128) {
			if (iLength < iPos + 4)
				return -1;
			int iPrecision = in[iPos + 1] & 0xFF;
			int iTablesLength = ByteUtils.convert2BytesBigEndianToInt(in, iPos + 2);
			iPos += 4;
			int iTable0 = (iPrecision & 1) != 0 ? 128 : 64, iTable1 = (iPrecision & 2) != 0 ? 128 : 64;
			if (iTablesLength < iTable0 || iLength < iPos + iTablesLength)
				return -1;
			tables = new byte[iTablesLength >= iTable0 + iTable1 ? 2 : 1][];
			tables[0] = new byte[iTable0];
			System.arraycopy(in, iPos, tables[0], 0, iTable0);
			if (tables.length > 1) {
				tables[1] = new byte[iTable1];
				System.arraycopy(in, iPos + iTable0, tables[1], 0, iTable1);
			}
			iPos += iTablesLength;
		}
		else
			tables = new byte[][] {makeTable(LUMA_QUANTIZER, iQ), makeTable(CHROMA_QUANTIZER, iQ)};

		int iScanLength = iLength - iPos;
		int iJpegLength = 2 + 5 * tables.length + tables[0].length + (tables.length > 1 ? tables[1].length : 0) + (iRestartInterval != 0 ? 6 : 0) + 19 +
				2 * (2 + 3 + 16 + DC_SYMBOLS.length) + 2 * (2 + 3 + 16 + LUMA_AC_SYMBOLS.length) + 14 + iScanLength + 2;
		if (iOutMax > out.length || iOutMax < iJpegLength)
			return -1;
		_out = out;
		_iOut = 0;
		putMarker(0xD8);
		for (int i = 0; i < tables.length; i++) {
			putMarker(0xDB);
			put16(2 + 1 + tables[i].length);
			put((tables[i].length == 128 ? 0x10 : 0) | i);
			for (byte b : tables[i])
				put(b);
		}
		if (iRestartInterval != 0) {
			putMarker(0xDD);
			put16(4);
			put16(iRestartInterval);
		}
		putMarker(0xC0);
		put16(17);
		put(8);
		put16(iHeight);
		put16(iWidth);
		put(3);
		// component 0 is the luma, 2x1 (type 0, 4:2:2) or 2x2 (type 1, 4:2:0) sampled
		put(0);
		put(iType == 0 ? 0x21 : 0x22);
		put(0);
		for (int i = 1; i <= 2; i++) {
			put(i);
			put(0x11);
			put(tables.length - 1);
		}
		putHuffmanTable(0x00, LUMA_DC_COUNTS, DC_SYMBOLS);
		putHuffmanTable(0x10, LUMA_AC_COUNTS, LUMA_AC_SYMBOLS);
		putHuffmanTable(0x01, CHROMA_DC_COUNTS, DC_SYMBOLS);
		putHuffmanTable(0x11, CHROMA_AC_COUNTS, CHROMA_AC_SYMBOLS);
		putMarker(0xDA);
		put16(12);
		put(3);
		put(0);
		put(0x00);
		for (int i = 1; i <= 2; i++) {
			put(i);
			put(0x11);
		}
		put(0);
		put(63);
		put(0);
		System.arraycopy(in, iPos, out, _iOut, iScanLength);
		_iOut += iScanLength;
		if (iScanLength < 2 || (in[iLength - 2] & 0xFF) != 0xFF || (in[iLength - 1] & 0xFF) != 0xD9)
			putMarker(0xD9);
		return _iOut;
	}

	/** A quantization table for Q 1-99, scaled as the IJG library does (RFC 2435 appendix A). */
	static byte[] makeTable(int[] quantizer, int iQ) {
		int iFactor = Math.max(1, Math.min(99, iQ));
		int iScale = iFactor < 50 ? 5000 / iFactor : 200 - iFactor * 2;
		byte[] table = new byte[64];
		for (int i = 0; i < 64; i++)
			table[i] = (byte) Math.max(1, Math.min(255, (quantizer[ZIGZAG[i]] * iScale + 50) / 100));
		return table;
	}

	void putHuffmanTable(int iClassAndId, int[] counts, int[] symbols) {
		putMarker(0xC4);
		put16(2 + 1 + 16 + symbols.length);
		put(iClassAndId);
		for (int i : counts)
			put(i);
		for (int i : symbols)
			put(i);
	}

	void putMarker(int iMarker) {
		put(0xFF);
		put(iMarker);
	}

	void put16(int i) {
		put(i >> 8);
		put(i);
	}

	void put(int i) {
		_out[_iOut++] = (byte) i;
	}
}
