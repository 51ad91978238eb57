package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the parts of a multipart (server push) stream whose parts are not all JPEGs, such as
 * H.264 or audio blocks.
 */
public class MjpegUtils {

	/**
	 * Longest header block of one part.
	 */
	static final int MAX_HEADER_LENGTH = 8 * 1024;

	/**
	 * Reads the next part into buf and returns its length, or -1 when the stream ends, the part
	 * is malformed or longer than buf and iMaxLength (it is then skipped). The part's header
	 * lines, including the boundary line, go into pBlockHeaders. A part without Content-Length
	 * ends at endMarker.
	 */
	public static int getNextBoundaryBlock(InputStream is, byte[] endMarker, byte[] buf, int iMaxLength,
			Ptr<String> pBlockHeaders) throws IOException {
		String strHeaders = readBlockHeaders(is);
		if (pBlockHeaders != null) {
			pBlockHeaders.set(strHeaders);
		}
		if (strHeaders == null) {
			return -1;
		}
		int iMax = Math.min(iMaxLength, buf.length);
		int iLength = getContentLength(strHeaders);
		if (iLength >= 0) {
			if (iLength > iMax) {
				ResourceUtils.skipBytes(is, iLength);
				return -1;
			}
			return ResourceUtils.readIntoBuffer(is, buf, 0, iLength);
		}
		return readUntilMarker(is, endMarker, buf, iMax);
	}

	/**
	 * Like the other form, but returns the part's bytes in a new stream, or null.
	 */
	public static ByteArrayOutputStream getNextBoundaryBlock(InputStream is, byte[] endMarker, int iMaxLength,
			Ptr<String> pBlockHeaders) throws IOException {
		String strHeaders = readBlockHeaders(is);
		if (pBlockHeaders != null) {
			pBlockHeaders.set(strHeaders);
		}
		if (strHeaders == null) {
			return null;
		}
		int iLength = getContentLength(strHeaders);
		byte[] buf = new byte[iLength >= 0 ? Math.min(iLength, iMaxLength) : iMaxLength];
		int iRead;
		if (iLength > iMaxLength) {
			ResourceUtils.skipBytes(is, iLength);
			iRead = -1;
		} else if (iLength >= 0) {
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLength);
		} else {
			iRead = readUntilMarker(is, endMarker, buf, iMaxLength);
		}
		if (iRead < 0) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream(iRead);
		output.write(buf, 0, iRead);
		return output;
	}

	/**
	 * Skips the blank lines before a part, then reads its lines up to the blank line that ends
	 * them. Null when the stream ends first or the block is too long.
	 */
	static String readBlockHeaders(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int iLineLength = 0;
		int c;
		while ((c = is.read()) >= 0) {
			if (WebCamUtils.isThreadCancelled() || sb.length() > MAX_HEADER_LENGTH) {
				return null;
			}
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				if (iLineLength == 0) {
					if (sb.length() > 0) {
						return sb.toString();
					}
					continue;
				}
				sb.append("\r\n");
				iLineLength = 0;
				continue;
			}
			sb.append((char) c);
			iLineLength++;
		}
		return null;
	}

	static int getContentLength(String strHeaders) {
		return StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), -1);
	}

	/**
	 * Reads into buf up to endMarker, which is consumed; returns the bytes before it, or -1 when
	 * the stream ends or buf fills first.
	 */
	static int readUntilMarker(InputStream is, byte[] endMarker, byte[] buf, int iMax) throws IOException {
		int iLength = 0;
		int c;
		while ((c = is.read()) >= 0) {
			if (iLength >= iMax) {
				return -1;
			}
			buf[iLength++] = (byte) c;
			if (iLength >= endMarker.length
					&& ResourceUtils.findBytes(buf, iLength - endMarker.length, iLength, endMarker) >= 0) {
				return iLength - endMarker.length;
			}
		}
		return -1;
	}
}
