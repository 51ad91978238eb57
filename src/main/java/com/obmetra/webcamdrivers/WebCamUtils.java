package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.SslUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocket;

/**
 * The drivers' HTTP client on plain sockets (SSL through SslUtils' factory), with the URL, header
 * and JPEG helpers around it. Per-thread settings (HTTP version, redirects, method override,
 * error bodies, ignoring the cancel flag) are set by a driver and put back by it in a finally
 * block; the last response of each thread is kept for the UI (401 = bad credentials).
 */
public class WebCamUtils {
	static final String TAG = WebCamUtils.class.getSimpleName();

	/** Default socket read timeout, ms. */
	public static final int READ_TIMEOUT = 10000;
	/** Connect timeout, ms; the settings screen sets it. */
	public static int CONN_TIMEOUT = 15000;

	/** User agents the settings offer; index 0 is the built-in default. */
	public static final String[] BROWSER_USERAGENTS = {
		"Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:125.0) Gecko/20100101 Firefox/125.0",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
		"Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Safari/605.1.15",
		"Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1",
		"Mozilla/5.0 (Linux; Android 14; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/124.0 Mobile Safari/537.36",
	};
	public static String BROWSER_USERAGENT_DEFAULT = BROWSER_USERAGENTS[0];

	/** Set by the settings screen: this client always uses raw sockets, so nothing else reads it. */
	public static boolean g_bAvoidUrlConnection;
	/** Close sockets with a reset (SO_LINGER 0) instead of a graceful close. */
	public static boolean g_bDefaultLingerResetConnection;

	static final int MAX_REDIRECTS = 5;
	static final byte[] JPEG_SOI = { (byte) 0xFF, (byte) 0xD8 };
	static final int MJPEG_PEEK_SIZE = 2048;

	/** How a connection test talks to a camera; null (the default) sends an HTTP request. */
	public enum TEST_CAMERA_TYPE {
		/** Only connect: the server speaks first or not at all. */
		SEND_NO_REQUEST
	}

	/** Size of a grid cell, the frame size the drivers aim at. */
	public static class PictureSize {
		public int _pictureWidth;
		public int _pictureHeight;

		public PictureSize(int iWidth, int iHeight) {
			_pictureWidth = iWidth;
			_pictureHeight = iHeight;
		}
	}

	/** Turns frames by quarter turns clockwise, then mirrors them left to right if asked. */
	public static class RotateMirror {
		final int _iRotation;
		final boolean _bMirror;

		public RotateMirror(int iQuarterTurns, boolean bMirror) {
			_iRotation = ((iQuarterTurns % 4) + 4) % 4;
			_bMirror = bMirror;
		}

		public Bitmap rotateAndMirror(Bitmap bitmap, boolean bRecycleSource) {
			if (bitmap == null || (_iRotation == 0 && !_bMirror)) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(90 * _iRotation);
			if (_bMirror) {
				matrix.postScale(-1, 1);
			}
			Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (bRecycleSource && output != bitmap) {
				bitmap.recycle();
			}
			return output;
		}
	}

	/**
	 * Result of the last request on a thread. Drivers also record their own results in it: an
	 * HTTP status (401 = bad credentials) or one of the app's negative codes (-9303 = stream port
	 * not reachable...).
	 */
	public static class LastUrlResponse {
		int _iStatusCode = -1;
		int _iErrorCode = -1;
		String _strResponseHeaders;

		/**
		 * @param strUrl the request's URL (null when a driver records a result itself); not kept
		 * @param iErrorCode the app's own code, -1 for none; it wins over the status
		 */
		public void set(String strUrl, int iStatusCode, int iErrorCode, String strResponseHeaders) {
			_iStatusCode = iStatusCode;
			_iErrorCode = iErrorCode;
			_strResponseHeaders = strResponseHeaders;
		}

		public void set(String strUrl, int iStatusCode, String strResponseHeaders) {
			set(strUrl, iStatusCode, -1, strResponseHeaders);
		}

		/** The app's own code when one was set, else the HTTP status (-1 = no answer). */
		public int getStatusCode() {
			return _iErrorCode != -1 ? _iErrorCode : _iStatusCode;
		}

		public String getResponseHeaders() {
			return _strResponseHeaders;
		}
	}

	static class ThreadState {
		String _strHttpVersion = "1.0";
		boolean _bAllowRedirect = true;
		String _strMethodOverride;
		boolean _bReadResponseEvenWithError;
		boolean _bIgnoreThreadCancelled;
		final LastUrlResponse _lastUrlResponse = new LastUrlResponse();
	}

	static final ThreadLocal<ThreadState> g_threadState = new ThreadLocal<ThreadState>() {
		protected ThreadState initialValue() {
			return new ThreadState();
		}
	};

	/** The socket of the request each thread has open, so that it can be aborted. */
	static final Map<Thread, Socket> g_threadSockets = new WeakHashMap<Thread, Socket>();

	/** An HTTP response whose body is left unread on the open socket. */
	public static class CreateSocketResponse {
		final Socket _socket;
		final InputStream _is;
		final OutputStream _os;
		int _iStatusCode = -1;
		String _strResponseHeaders;
		List<Header> _headers = new ArrayList<Header>();

		CreateSocketResponse(Socket socket, boolean bBuffered) throws IOException {
			_socket = socket;
			_is = bBuffered ? new BufferedInputStream(socket.getInputStream()) : socket.getInputStream();
			_os = socket.getOutputStream();
		}

		public InputStream getInputStream() {
			return _is;
		}

		public OutputStream getOutputStream() {
			return _os;
		}

		public List<Header> getResponseHeadersMap() {
			return _headers;
		}

		public String getResponseHeadersString() {
			return _strResponseHeaders;
		}

		public int getStatusCode() {
			return _iStatusCode;
		}

		public String getContentType() {
			return getHeaderValue(_headers, "Content-Type");
		}

		/** -1 when the response has no Content-Length. */
		public int getContentLength() {
			return StringUtils.toint(getHeaderValue(_headers, "Content-Length"), -1);
		}
	}

	public static LastUrlResponse getLastUrlResponse() {
		return g_threadState.get()._lastUrlResponse;
	}

	/** The thread was interrupted, unless the driver asked to run on regardless (logout, teardown). */
	public static boolean isThreadCancelled() {
		return !g_threadState.get()._bIgnoreThreadCancelled && Thread.currentThread().isInterrupted();
	}

	public static void setIgnoreThreadCancelled(boolean bIgnore) {
		g_threadState.get()._bIgnoreThreadCancelled = bIgnore;
	}

	public static void setAllowRedirect(boolean bAllow) {
		g_threadState.get()._bAllowRedirect = bAllow;
	}

	/** "1.0" or "1.1" for this thread's requests. */
	public static void setThreadLocalHttpVersion(String strVersion) {
		g_threadState.get()._strHttpVersion = strVersion;
	}

	/** Sends this thread's requests with another method (PUT, DELETE...); null goes back to GET/POST. */
	public static void setMethodOverride(String strMethod) {
		g_threadState.get()._strMethodOverride = strMethod;
	}

	/** Hands back the body of 4xx/5xx answers too instead of null. */
	public static void setReadResponseEvenWithError(boolean bRead) {
		g_threadState.get()._bReadResponseEvenWithError = bRead;
	}

	static void setThreadSocket(Socket socket) {
		synchronized (g_threadSockets) {
			g_threadSockets.put(Thread.currentThread(), socket);
		}
	}

	/** Closes the socket of this thread's open request, which ends any read blocked on it. */
	public static void abortThreadLocalHttpClient() {
		Socket socket;
		synchronized (g_threadSockets) {
			socket = g_threadSockets.remove(Thread.currentThread());
		}
		CloseUtils.close(socket);
	}

	/**
	 * Called when the camera grid stops. Unless the app only goes to the background (where the
	 * background service may still fetch), every open request of every thread is closed.
	 */
	public static void shutdownThreadStructs(boolean bIsBackgrounding) {
		if (bIsBackgrounding) {
			return;
		}
		ArrayList<Socket> sockets;
		synchronized (g_threadSockets) {
			sockets = new ArrayList<Socket>(g_threadSockets.values());
			g_threadSockets.clear();
		}
		for (Socket socket : sockets) {
			CloseUtils.close(socket);
		}
	}

	/** Splits a URL into scheme with "://", user info with "@", host, port (null if none) and path. */
	static String[] splitUrl(String strUrl) {
		String strScheme = "";
		int iStart = strUrl.indexOf("://");
		if (iStart >= 0) {
			iStart += 3;
			strScheme = strUrl.substring(0, iStart);
		} else {
			iStart = 0;
		}
		int iPathStart = iStart;
		while (iPathStart < strUrl.length() && "/?#".indexOf(strUrl.charAt(iPathStart)) < 0) {
			iPathStart++;
		}
		String strAuthority = strUrl.substring(iStart, iPathStart);
		String strUserInfo = "";
		int iAt = strAuthority.lastIndexOf('@');
		if (iAt >= 0) {
			strUserInfo = strAuthority.substring(0, iAt + 1);
			strAuthority = strAuthority.substring(iAt + 1);
		}
		String strHost = strAuthority;
		String strPort = null;
		int iColon = strAuthority.lastIndexOf(':');
		if (iColon >= 0 && iColon > strAuthority.lastIndexOf(']')) {
			strHost = strAuthority.substring(0, iColon);
			strPort = strAuthority.substring(iColon + 1);
		}
		return new String[] { strScheme, strUserInfo, strHost, strPort, strUrl.substring(iPathStart) };
	}

	static String joinUrl(String[] parts) {
		return parts[0] + parts[1] + parts[2] + (parts[3] != null ? ":" + parts[3] : "") + parts[4];
	}

	static boolean isSslScheme(String strScheme) {
		return strScheme.startsWith("https") || strScheme.startsWith("rtsps") || strScheme.startsWith("wss");
	}

	static int getDefaultPortForScheme(String strScheme) {
		if (strScheme.startsWith("rtsp")) {
			return 554;
		}
		if (strScheme.startsWith("rtmp")) {
			return 1935;
		}
		return isSslScheme(strScheme) ? 443 : 80;
	}

	/**
	 * Host, port and SSL of a URL (or of a bare host). A URL without a port gets iDefaultPort, or
	 * its scheme's port when that is -1. Any of the out parameters may be null.
	 */
	public static void getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> pHost,
			Ptr<Integer> pPort, Ptr<Boolean> pSsl) {
		String[] parts = splitUrl(strUrl);
		int iPort = StringUtils.toint(parts[3], -1);
		if (iPort <= 0) {
			iPort = iDefaultPort != -1 ? iDefaultPort : getDefaultPortForScheme(parts[0]);
		}
		if (pHost != null) {
			pHost.set(parts[2]);
		}
		if (pPort != null) {
			pPort.set(iPort);
		}
		if (pSsl != null) {
			pSsl.set(isSslScheme(parts[0]));
		}
	}

	/** A port of -1 (or 0) becomes 443 with SSL, else 80. */
	public static int getRealPort(int iPort, Ptr<Boolean> pSsl) {
		if (iPort > 0) {
			return iPort;
		}
		return pSsl != null && Boolean.TRUE.equals(pSsl.get()) ? 443 : 80;
	}

	/** "/path?query" of a URL, "" when it has none. */
	public static String getUrlPathAndBeyond(String strUrl) {
		return splitUrl(strUrl)[4];
	}

	public static String replaceUrlPath(String strUrl, String strNewPath) {
		String[] parts = splitUrl(strUrl);
		parts[4] = strNewPath;
		return joinUrl(parts);
	}

	public static String replaceUrlScheme(String strUrl, String strScheme) {
		String[] parts = splitUrl(strUrl);
		parts[0] = strScheme + "://";
		return joinUrl(parts);
	}

	/** Writes the port out when the URL has none: iPort, or the scheme's port when iPort is -1. */
	public static String replaceDefaultPort(String strUrl, int iPort) {
		String[] parts = splitUrl(strUrl);
		if (parts[3] == null) {
			parts[3] = Integer.toString(iPort != -1 ? iPort : getDefaultPortForScheme(parts[0]));
		}
		return joinUrl(parts);
	}

	public static String changePort(String strUrl, int iPort) {
		String[] parts = splitUrl(strUrl);
		parts[3] = Integer.toString(iPort);
		return joinUrl(parts);
	}

	public static String changeHost(String strUrl, String strHost) {
		String[] parts = splitUrl(strUrl);
		parts[2] = strHost;
		return joinUrl(parts);
	}

	/**
	 * Puts a stream port on a URL root that the drivers then turn into an RTSP URL. A root the user
	 * wrote as rtsp(s):// counts as http(s):// so that the conversion applies; tcp:// and udp://
	 * roots keep their scheme.
	 */
	public static String changeToOptionalRtspTcpUdpAndPort(String strUrl, int iPort) {
		String[] parts = splitUrl(changePort(strUrl, iPort));
		if (parts[0].startsWith("rtsp")) {
			parts[0] = isSslScheme(parts[0]) ? "https://" : "http://";
		}
		return joinUrl(parts);
	}

	/** A root with any scheme (rtsp, tcp...) as an http(s) URL on the given port. */
	public static String changeToOptionalHttpAndPort(String strUrl, int iPort) {
		String[] parts = splitUrl(changePort(strUrl, iPort));
		parts[0] = isSslScheme(parts[0]) ? "https://" : "http://";
		return joinUrl(parts);
	}

	public static Socket createSocketAndConnect(String strHostOrUrl, int iPort, int iConnTimeout, int iReadTimeout) throws IOException {
		return createSocketAndConnect(-1, strHostOrUrl, iPort, iConnTimeout, iReadTimeout, false);
	}

	public static Socket createSocketAndConnect(String strHostOrUrl, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout) throws IOException {
		return createSocketAndConnect(-1, strHostOrUrl, iPort, iConnTimeout, iReadTimeout, bSsl);
	}

	/**
	 * Connects to a host, or to the host of a URL (https means SSL; a URL without a port gets
	 * iPort). iLingerSeconds -1 follows g_bDefaultLingerResetConnection.
	 */
	public static Socket createSocketAndConnect(int iLingerSeconds, String strHostOrUrl, int iPort, int iConnTimeout,
			int iReadTimeout, boolean bSsl) throws IOException {
		String strHost = strHostOrUrl;
		if (strHostOrUrl.contains("://")) {
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>();
			Ptr<Boolean> pSsl = new Ptr<Boolean>();
			getHostAndPortFromUrl(strHostOrUrl, iPort, pHost, pPort, pSsl);
			strHost = pHost.get();
			iPort = pPort.get();
			bSsl |= pSsl.get();
		}
		iPort = getRealPort(iPort, new Ptr<Boolean>(bSsl));
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(strHost, iPort), iConnTimeout);
			socket.setSoTimeout(iReadTimeout);
			if (iLingerSeconds >= 0 || g_bDefaultLingerResetConnection) {
				socket.setSoLinger(true, Math.max(iLingerSeconds, 0));
			}
			if (bSsl) {
				socket = SslUtils.MySSLSocketFactory.getSingleton().createSocket(socket, strHost, iPort, true);
			}
			return socket;
		} catch (IOException e) {
			CloseUtils.close(socket);
			throw e;
		}
	}

	/** TCP probe: connects (and shakes hands for SSL); unless SEND_NO_REQUEST, an HTTP answer is wanted too. */
	public static boolean canConnectToHostPort(String strHost, int iPort, boolean bSsl, TEST_CAMERA_TYPE type) {
		Socket socket = null;
		try {
			socket = createSocketAndConnect(strHost, iPort, bSsl, CONN_TIMEOUT, READ_TIMEOUT);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).startHandshake();
			}
			if (type == TEST_CAMERA_TYPE.SEND_NO_REQUEST) {
				return true;
			}
			socket.getOutputStream().write(("HEAD / HTTP/1.0\r\nHost: " + strHost + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return readStatusCode(socket.getInputStream()) > 0;
		} catch (Exception e) {
			return false;
		} finally {
			CloseUtils.close(socket);
		}
	}

	public static String getBasicAuthString(String strUsername, String strPassword) {
		if (StringUtils.isEmpty(strUsername)) {
			return null;
		}
		return EncodingUtils.base64Encode((strUsername + ":" + StringUtils.toString(strPassword, "")).getBytes(StandardCharsets.UTF_8));
	}

	/** Request headers of a desktop Firefox, for cameras that serve browsers only. */
	public static ArrayList<Header> getFirefoxRequestHeader() {
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new Header("User-Agent", BROWSER_USERAGENTS[1]));
		headers.add(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		headers.add(new Header("Accept-Language", "en-US,en;q=0.5"));
		return headers;
	}

	static boolean hasHeader(List<Header> headers, String strName) {
		return getHeaderValue(headers, strName) != null;
	}

	/**
	 * The request text: request line, Host, User-Agent, Authorization (a cached digest, else Basic
	 * when a user is given), the caller's headers, Content-Length and the body. The out parameters
	 * (any may be null) receive where to connect. A null version is the thread's version.
	 */
	public static StringBuilder getHttpRequestAndHeaders(String strUrl, Ptr<String> pHost, Ptr<Integer> pPort,
			Ptr<Boolean> pSsl, String strUsername, String strPassword, String strMethod, String strHttpVersion,
			List<Header> headers, String strPostData) {
		String[] parts = splitUrl(strUrl);
		Ptr<Integer> pRealPort = new Ptr<Integer>();
		getHostAndPortFromUrl(strUrl, -1, pHost, pRealPort, pSsl);
		if (pPort != null) {
			pPort.set(pRealPort.get());
		}
		if (strHttpVersion == null) {
			strHttpVersion = g_threadState.get()._strHttpVersion;
		}
		String strPath = parts[4].length() > 0 && parts[4].charAt(0) == '/' ? parts[4] : "/" + parts[4];
		StringBuilder sb = new StringBuilder();
		sb.append(strMethod).append(' ').append(strPath).append(" HTTP/").append(strHttpVersion).append("\r\n");
		if (!hasHeader(headers, "Host")) {
			sb.append("Host: ").append(parts[2]);
			if (pRealPort.get() != getDefaultPortForScheme(parts[0])) {
				sb.append(':').append(pRealPort.get());
			}
			sb.append("\r\n");
		}
		if (!hasHeader(headers, "User-Agent")) {
			sb.append("User-Agent: ").append(BROWSER_USERAGENT_DEFAULT).append("\r\n");
		}
		if (!StringUtils.isEmpty(strUsername) && !hasHeader(headers, "Authorization")) {
			String strDigest = DigestAuthUtils.calculateDigestForClientResponseFromCache(strUrl, strUsername, strPassword, strMethod, null);
			sb.append("Authorization: ").append(strDigest != null ? strDigest : "Basic " + getBasicAuthString(strUsername, strPassword)).append("\r\n");
		}
		if (headers != null) {
			for (Header header : headers) {
				sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
			}
		}
		if ("1.1".equals(strHttpVersion) && !hasHeader(headers, "Connection")) {
			sb.append("Connection: close\r\n");
		}
		if (strPostData != null) {
			if (!hasHeader(headers, "Content-Type")) {
				sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			}
			sb.append("Content-Length: ").append(strPostData.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
		}
		sb.append("\r\n");
		if (strPostData != null) {
			sb.append(strPostData);
		}
		return sb;
	}

	/**
	 * Sends a request and reads the status and headers, leaving the body on the open socket. A
	 * Digest challenge to a request with a user is answered once; redirects are followed while the
	 * thread allows them. A body makes it a POST unless a method override is set.
	 */
	public static CreateSocketResponse createSocketResponse(String strUrl, String strUsername, String strPassword,
			List<Header> headers, int iReadTimeout, String strPostData, boolean bBufferedInput) throws IOException {
		ThreadState state = g_threadState.get();
		String strMethod = state._strMethodOverride != null ? state._strMethodOverride : strPostData != null ? "POST" : "GET";
		boolean bDigestSent = false;
		for (int iRedirects = 0; ; ) {
			if (isThreadCancelled()) {
				throw new InterruptedIOException("cancelled");
			}
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>();
			Ptr<Boolean> pSsl = new Ptr<Boolean>();
			String strRequest = getHttpRequestAndHeaders(strUrl, pHost, pPort, pSsl, strUsername, strPassword,
					strMethod, null, headers, strPostData).toString();
			CreateSocketResponse response = new CreateSocketResponse(
					createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), CONN_TIMEOUT, iReadTimeout), bBufferedInput);
			setThreadSocket(response._socket);
			try {
				response._os.write(strRequest.getBytes(StandardCharsets.UTF_8));
				response._os.flush();
				response._iStatusCode = readStatusCode(response._is);
				response._strResponseHeaders = readResponseHeaders(response._is);
				response._headers = getHeaders(response._strResponseHeaders);
			} catch (IOException e) {
				close(response);
				throw e;
			}
			int iStatus = response._iStatusCode;
			state._lastUrlResponse.set(strUrl, iStatus, response._strResponseHeaders);
			if (iStatus == 401 && !bDigestSent && !StringUtils.isEmpty(strUsername) && hasDigestChallenge(response._headers)) {
				DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, response._strResponseHeaders);
				bDigestSent = true;
				close(response);
				continue;
			}
			String strLocation = getHeaderValue(response._headers, "Location");
			if (iStatus >= 300 && iStatus < 400 && strLocation != null && state._bAllowRedirect && iRedirects++ < MAX_REDIRECTS) {
				close(response);
				String strPreviousUrl = strUrl;
				strUrl = strLocation.contains("://") ? strLocation
						: replaceUrlPath(strUrl, strLocation.startsWith("/") ? strLocation : "/" + strLocation);
				if (!keepsCredentials(strPreviousUrl, strUrl)) {
					strUsername = null;
					strPassword = null;
				}
				if (iStatus == 303 || ((iStatus == 301 || iStatus == 302) && "POST".equals(strMethod))) {
					strMethod = "GET";
					strPostData = null;
				}
				continue;
			}
			return response;
		}
	}

	/** Credentials go along a redirect only to the same host and never from SSL to plain. */
	private static boolean keepsCredentials(String strFromUrl, String strToUrl) {
		Ptr<String> pFromHost = new Ptr<String>();
		Ptr<Boolean> pFromSsl = new Ptr<Boolean>();
		Ptr<String> pToHost = new Ptr<String>();
		Ptr<Boolean> pToSsl = new Ptr<Boolean>();
		getHostAndPortFromUrl(strFromUrl, -1, pFromHost, null, pFromSsl);
		getHostAndPortFromUrl(strToUrl, -1, pToHost, null, pToSsl);
		return pFromHost.get().equalsIgnoreCase(pToHost.get()) && (pToSsl.get() || !pFromSsl.get());
	}

	static boolean hasDigestChallenge(List<Header> headers) {
		for (Header header : headers) {
			if ("WWW-Authenticate".equalsIgnoreCase(header.getName()) && header.getValue().regionMatches(true, 0, "Digest", 0, 6)) {
				return true;
			}
		}
		return false;
	}

	/** Connects and sends the request; the answer is left to the caller on the returned socket. */
	public static Socket createSocketManual(String strUrl, String strUsername, String strPassword, List<Header> headers,
			int iReadTimeout, String strPostData) throws IOException {
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		String strRequest = getHttpRequestAndHeaders(strUrl, pHost, pPort, pSsl, strUsername, strPassword,
				strPostData != null ? "POST" : "GET", null, headers, strPostData).toString();
		Socket socket = createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), CONN_TIMEOUT, iReadTimeout);
		try {
			socket.getOutputStream().write(strRequest.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			CloseUtils.close(socket);
			throw e;
		}
		return socket;
	}

	public static void close(CreateSocketResponse response) {
		if (response == null) {
			return;
		}
		synchronized (g_threadSockets) {
			if (g_threadSockets.get(Thread.currentThread()) == response._socket) {
				g_threadSockets.remove(Thread.currentThread());
			}
		}
		CloseUtils.close(response._is);
		CloseUtils.close(response._os);
		CloseUtils.close(response._socket);
	}

	/** The body, chunked or not; null when the thread was cancelled or it exceeds memory limits. */
	static byte[] readBody(CreateSocketResponse response) throws Exception {
		if (response._iStatusCode == 204 || response._iStatusCode == 304) {
			return new byte[0];
		}
		if (StringUtils.contains(StringUtils.toString(getHeaderValue(response._headers, "Transfer-Encoding"), "").toLowerCase(), "chunked")) {
			byte[] body = ResourceUtils.readFromInputStreamChunked(response._is, ResourceUtils.MAX_DATA_IN_MEMORY, null);
			return body != null || isThreadCancelled() ? body : new byte[0];
		}
		int iLength = response.getContentLength();
		return ResourceUtils.readFromInputStream(response._is, iLength >= 0 ? iLength : ResourceUtils.MAX_DATA_IN_MEMORY);
	}

	static Charset getCharset(CreateSocketResponse response) {
		String strCharset = StringUtils.getValueBetween(response.getContentType(), "charset=", null);
		try {
			if (strCharset != null) {
				return Charset.forName(StringUtils.removeQuotes(strCharset.split(";")[0].trim()));
			}
		} catch (Exception e) {
			// unknown charset: UTF-8 below
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * A request's body, or null on failure: no answer, a 4xx/5xx status (unless the thread reads
	 * error bodies), or cancellation. The response headers are added to responseHeadersOut. With
	 * endMarker the body is multipart and only its first JPEG is read.
	 */
	static byte[] loadBody(String strUrl, String strUsername, String strPassword, List<Header> headers, int iReadTimeout,
			String strPostData, List<Header> responseHeadersOut, Ptr<Charset> pCharset, byte[] endMarker) {
		CreateSocketResponse response = null;
		try {
			response = createSocketResponse(strUrl, strUsername, strPassword, headers, iReadTimeout, strPostData, true);
			if (responseHeadersOut != null) {
				responseHeadersOut.addAll(response._headers);
			}
			int iStatus = response._iStatusCode;
			if (iStatus <= 0 || (iStatus >= 400 && !g_threadState.get()._bReadResponseEvenWithError)) {
				return null;
			}
			if (pCharset != null) {
				pCharset.set(getCharset(response));
			}
			return endMarker != null ? ResourceUtils.readFirstJpegFromInputStream(response._is, ResourceUtils.MAX_DATA_IN_MEMORY, endMarker)
					: readBody(response);
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + e);
			if (response == null) {
				getLastUrlResponse().set(strUrl, -1, null);
			}
			return null;
		} finally {
			close(response);
		}
	}

	static String loadText(String strUrl, String strUsername, String strPassword, List<Header> headers, int iReadTimeout,
			String strPostData, List<Header> responseHeadersOut) {
		Ptr<Charset> pCharset = new Ptr<Charset>(StandardCharsets.UTF_8);
		byte[] body = loadBody(strUrl, strUsername, strPassword, headers, iReadTimeout, strPostData, responseHeadersOut, pCharset, null);
		return body != null ? new String(body, pCharset.get()) : null;
	}

	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeout) {
		return loadText(strUrl, strUsername, strPassword, null, iReadTimeout, null, null);
	}

	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iReadTimeout) {
		return loadText(strUrl, strUsername, strPassword, headers, iReadTimeout, null, null);
	}

	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers,
			int iReadTimeout, List<Header> responseHeadersOut) {
		return loadText(strUrl, strUsername, strPassword, headers, iReadTimeout, null, responseHeadersOut);
	}

	public static String loadWebCamText(String strUrl, String strUsername, String strPassword, List<Header> headers, int iReadTimeout) {
		return loadText(strUrl, strUsername, strPassword, headers, iReadTimeout, null, null);
	}

	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeout, String strPostData) {
		return loadText(strUrl, strUsername, strPassword, null, iReadTimeout, strPostData, null);
	}

	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers,
			int iReadTimeout, String strPostData) {
		return loadText(strUrl, strUsername, strPassword, headers, iReadTimeout, strPostData, null);
	}

	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers,
			int iReadTimeout, String strPostData, List<Header> responseHeadersOut) {
		return loadText(strUrl, strUsername, strPassword, headers, iReadTimeout, strPostData, responseHeadersOut);
	}

	/** POST of text fields as multipart/form-data. */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword,
			HashMap<String, String> fields, List<Header> headers, int iReadTimeout) {
		String strBoundary = "----FormBoundary" + Long.toHexString(System.nanoTime());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			sb.append("--").append(strBoundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n");
			sb.append(field.getValue()).append("\r\n");
		}
		sb.append("--").append(strBoundary).append("--\r\n");
		ArrayList<Header> allHeaders = new ArrayList<Header>();
		if (headers != null) {
			allHeaders.addAll(headers);
		}
		allHeaders.add(new Header("Content-Type", "multipart/form-data; boundary=" + strBoundary));
		return loadText(strUrl, strUsername, strPassword, allHeaders, iReadTimeout, sb.toString(), null);
	}

	public static byte[] loadWebCamBinary(String strUrl, String strUsername, String strPassword, List<Header> headers,
			List<Header> responseHeadersOut) {
		return loadBody(strUrl, strUsername, strPassword, headers, READ_TIMEOUT, null, responseHeadersOut, null, null);
	}

	/** HTTP status of a GET, -1 when there was no answer. */
	public static int getStatusCode(String strUrl, String strUsername, String strPassword) {
		CreateSocketResponse response = null;
		try {
			response = createSocketResponse(strUrl, strUsername, strPassword, null, READ_TIMEOUT, null, true);
			return response._iStatusCode;
		} catch (Exception e) {
			getLastUrlResponse().set(strUrl, -1, null);
			return -1;
		} finally {
			close(response);
		}
	}

	/** The cookies a GET sets, as a Cookie header value; null when none. */
	public static String getCookieManual(String strUrl, String strUsername, String strPassword, List<Header> headers) {
		ArrayList<Header> responseHeaders = new ArrayList<Header>();
		CreateSocketResponse response = null;
		try {
			response = createSocketResponse(strUrl, strUsername, strPassword, headers, READ_TIMEOUT, null, true);
			responseHeaders.addAll(response._headers);
		} catch (Exception e) {
			getLastUrlResponse().set(strUrl, -1, null);
		} finally {
			close(response);
		}
		return getCookie(responseHeaders);
	}

	/** "name=value; name2=value2" from the Set-Cookie headers, null when there are none. */
	public static String getCookie(List<Header> responseHeaders) {
		StringBuilder sb = new StringBuilder();
		if (responseHeaders != null) {
			for (Header header : responseHeaders) {
				if ("Set-Cookie".equalsIgnoreCase(header.getName()) && header.getValue() != null) {
					StringUtils.appendWithSeparator(sb, "; ", header.getValue().split(";")[0].trim());
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** One line of ASCII text without its line end; null at the end of the stream. */
	static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = is.read()) >= 0 && b != '\n') {
			if (b != '\r' && sb.length() < 8192) {
				sb.append((char) b);
			}
		}
		return b < 0 && sb.length() == 0 ? null : sb.toString();
	}

	/** Status of an "HTTP/1.x NNN" (or RTSP) status line, -1 when there is none. */
	public static int readStatusCode(InputStream is) throws IOException {
		return readStatusCode(is, null);
	}

	public static int readStatusCode(InputStream is, Ptr<String> pStatusLine) throws IOException {
		String strLine = readLine(is);
		while (strLine != null && strLine.trim().length() == 0) {
			strLine = readLine(is);
		}
		if (pStatusLine != null) {
			pStatusLine.set(strLine);
		}
		if (strLine == null) {
			return -1;
		}
		String[] tokens = strLine.trim().split("\\s+");
		return tokens.length > 1 && tokens[0].contains("/") ? StringUtils.toint(tokens[1], -1) : -1;
	}

	/** Header lines up to the blank line, each ended by CRLF. */
	public static String readResponseHeaders(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String strLine;
		while ((strLine = readLine(is)) != null && strLine.length() > 0) {
			sb.append(strLine).append("\r\n");
		}
		return sb.toString();
	}

	/** Headers of the next part of a multipart stream (the boundary line skipped); null at the end. */
	public static String readMjpegHeader(InputStream is) throws IOException {
		String strLine;
		do {
			strLine = readLine(is);
		} while (strLine != null && (strLine.trim().length() == 0 || strLine.startsWith("--")));
		if (strLine == null) {
			return null;
		}
		return strLine + "\r\n" + readResponseHeaders(is);
	}

	public static String getHeaderValueFromHeaderBlock(String strHeaderBlock, String strName) {
		return getHeaderValue(getHeaders(strHeaderBlock), strName);
	}

	public static List<Header> getHeaders(String strHeaderBlock) {
		List<Header> headers = new ArrayList<Header>();
		if (strHeaderBlock != null) {
			for (String strLine : strHeaderBlock.split("\n")) {
				int iColon = strLine.indexOf(':');
				if (iColon > 0) {
					headers.add(new Header(strLine.substring(0, iColon).trim(), strLine.substring(iColon + 1).trim()));
				}
			}
		}
		return headers;
	}

	/** First value of a header, name compared without case; null when absent. */
	public static String getHeaderValue(List<Header> headers, String strName) {
		if (headers != null) {
			for (Header header : headers) {
				if (strName.equalsIgnoreCase(header.getName())) {
					return header.getValue();
				}
			}
		}
		return null;
	}

	static final ThreadLocal<byte[]> g_decodeTempStorage = new ThreadLocal<byte[]>() {
		protected byte[] initialValue() {
			return new byte[16 * 1024];
		}
	};

	/** Decode options that shrink by iScaleDown (a power of 2) with per-thread temp storage. */
	public static BitmapFactory.Options getScaleDownOptions(int iScaleDown) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(iScaleDown, 1);
		options.inTempStorage = g_decodeTempStorage.get();
		return options;
	}

	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iScaleDown) {
		return decodeBitmapFromBuf(buf, 0, iScaleDown);
	}

	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iOffset, int iScaleDown) {
		return decode(buf, iOffset, buf != null ? buf.length - iOffset : 0, getScaleDownOptions(iScaleDown));
	}

	static Bitmap decode(byte[] buf, int iOffset, int iLength, BitmapFactory.Options options) {
		if (buf == null || iLength <= 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(buf, iOffset, iLength, options);
	}

	/** The top half of a frame whose two fields are stacked. */
	public static Bitmap removeBottomHalfOfFrame(Bitmap bitmap, boolean bRecycleSource) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
		if (bRecycleSource && output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * One JPEG from a stream: exactly iLength bytes when iLength > 0, else from its start marker
	 * to endMarker (to the end of the stream when endMarker is null). options null = iScaleDown.
	 */
	public static Bitmap readBitmapFromInputStream(InputStream is, boolean bCloseStream, int iScaleDown, byte[] endMarker,
			BitmapFactory.Options options, int iLength) throws Exception {
		return readJpeg(is, bCloseStream, iScaleDown, endMarker, options, iLength, ResourceUtils.MAX_DATA_IN_MEMORY);
	}

	static Bitmap readJpeg(InputStream is, boolean bCloseStream, int iScaleDown, byte[] endMarker,
			BitmapFactory.Options options, int iLength, int iMaxLength) throws Exception {
		try {
			byte[] buf;
			if (iLength > 0) {
				ByteArrayOutputStream data = ResourceUtils.readIntoBuffer(is, iLength);
				buf = data != null ? data.toByteArray() : null;
			} else {
				buf = ResourceUtils.readFirstJpegFromInputStream(is, iMaxLength, endMarker);
			}
			return decode(buf, 0, buf != null ? buf.length : 0, options != null ? options : getScaleDownOptions(iScaleDown));
		} finally {
			if (bCloseStream) {
				CloseUtils.close(is);
			}
		}
	}

	/**
	 * The next frame of an MJPEG stream (mark-capable). With iMaxLength <= 0 the part's
	 * Content-Length is honoured when the part headers give one; otherwise the frame runs from
	 * the JPEG start marker to endMarker, at most iMaxLength bytes when that is > 0.
	 */
	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream is, boolean bCloseStream, int iScaleDown, byte[] endMarker,
			BitmapFactory.Options options, int iMaxLength) throws Exception {
		int iLength = -1;
		if (iMaxLength <= 0) {
			byte[] peek = new byte[MJPEG_PEEK_SIZE];
			is.mark(MJPEG_PEEK_SIZE);
			int iPeeked = 0, iRead;
			while (iPeeked < MJPEG_PEEK_SIZE && (iRead = is.read(peek, iPeeked, MJPEG_PEEK_SIZE - iPeeked)) > 0) {
				iPeeked += iRead;
				if (ResourceUtils.findBytes(peek, 0, iPeeked, JPEG_SOI) >= 0) {
					break;
				}
			}
			is.reset();
			int iJpegStart = ResourceUtils.findBytes(peek, 0, iPeeked, JPEG_SOI);
			if (iJpegStart >= 0) {
				iLength = StringUtils.toint(getHeaderValueFromHeaderBlock(
						new String(peek, 0, iJpegStart, StandardCharsets.ISO_8859_1), "Content-Length"), -1);
			}
			if (iLength > 0 && ResourceUtils.skipBytes(is, iJpegStart) < 0) {
				return null;
			}
		}
		return readJpeg(is, bCloseStream, iScaleDown, endMarker, options, iLength,
				iMaxLength > 0 ? iMaxLength : ResourceUtils.MAX_DATA_IN_MEMORY);
	}

	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, null, null, null);
	}

	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown,
			byte[] endMarker, List<Header> headers) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, endMarker, headers, null);
	}

	/**
	 * GET (POST with strPostData) of an image. With endMarker the answer is multipart and its
	 * first JPEG is taken. Null on failure.
	 */
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown,
			byte[] endMarker, List<Header> headers, String strPostData) {
		return decodeBitmapFromBuf(loadBody(strUrl, strUsername, strPassword, headers, READ_TIMEOUT, strPostData, null, null, endMarker), iScaleDown);
	}

	/** Sends the magic packet for the MAC address to UDP port 9 of the URL root's host. */
	public static void sendWakeOnLan(String strUrlRoot, String strMacAddress) {
		DatagramSocket socket = null;
		try {
			String strHex = strMacAddress.replaceAll("[^0-9A-Fa-f]", "");
			if (strHex.length() != 12) {
				Log.e(TAG, "bad MAC address for wake-on-LAN: " + strMacAddress);
				return;
			}
			byte[] mac = HexUtils.hexStrToBytes(strHex);
			byte[] packet = new byte[6 + 16 * 6];
			for (int i = 0; i < 6; i++) {
				packet[i] = (byte) 0xFF;
			}
			for (int i = 6; i < packet.length; i += 6) {
				System.arraycopy(mac, 0, packet, i, 6);
			}
			Ptr<String> pHost = new Ptr<String>();
			getHostAndPortFromUrl(strUrlRoot, -1, pHost, null, null);
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(pHost.get()), 9));
		} catch (Exception e) {
			Log.e(TAG, "wake-on-LAN failed", e);
		} finally {
			CloseUtils.close(socket);
		}
	}
}
