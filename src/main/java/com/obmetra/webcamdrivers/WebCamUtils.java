package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * SKELETON: completed in Step 2.
 */
public class WebCamUtils {
	public enum TEST_CAMERA_TYPE {
		SEND_NO_REQUEST
	}

	public static boolean isThreadCancelled() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> pHost, Ptr<Integer> pPort,
			Ptr<Boolean> pSsl) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static int getRealPort(int iPort, Ptr<Boolean> pSsl) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean canConnectToHostPort(String strHost, int iPort, boolean bSsl, TEST_CAMERA_TYPE type) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iTimeout) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static final int READ_TIMEOUT = 15000;

	public static class CreateSocketResponse {
		public InputStream getInputStream() {
		throw new UnsupportedOperationException("SKELETON");
		}

		public OutputStream getOutputStream() {
		throw new UnsupportedOperationException("SKELETON");
		}

		public List<Header> getResponseHeadersMap() {
		throw new UnsupportedOperationException("SKELETON");
		}

		public String getContentType() {
		throw new UnsupportedOperationException("SKELETON");
		}

		public int getContentLength() {
		throw new UnsupportedOperationException("SKELETON");
		}
	}

	public static CreateSocketResponse createSocketResponse(String strUrl, String strUsername, String strPassword,
			List<Header> headers, int iReadTimeout, String strPostData, boolean bFlag) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void close(CreateSocketResponse response) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void setThreadLocalHttpVersion(String strHttpVersion) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getHeaderValue(List<Header> headers, String strName) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String getHeaderValueFromHeaderBlock(String strHeaderBlock, String strName) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static int readStatusCode(InputStream is) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String readResponseHeaders(InputStream is) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream is, boolean bFlag, int iScaleDown, byte[] endMarker,
			Object unknown, int iLength) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap readBitmapFromInputStream(InputStream is, boolean bFlag, int iScaleDown, byte[] endMarker,
			Object unknown, int iLength) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown,
			byte[] data, List<Header> headers) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static StringBuilder getHttpRequestAndHeaders(String strUrl, Object unknown1, Object unknown2,
			Object unknown3, String strUsername, String strPassword, String strMethod, String strHttpVersion,
			List<Header> headers, Object unknown4) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iScaleDown) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iOffset, int iScaleDown) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
