/*
 * Opens and runs a WebSocket over the drivers' HTTP client. connect sends the upgrade request
 * through WebCamUtils.createSocketResponse, with this thread's HTTP version set to 1.1 for that
 * request, and wraps a 101 response in a WebSocketConn. WebSocketConn writes masked frames to the
 * response's output stream. WebSocketInputStream reads the same connection's input, drops frame
 * headers and unmasks payload. It answers pings through the same synchronized sendFrame that
 * outgoing messages use, so the frames never interleave.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * A WebSocket client (RFC 6455) on the drivers' HTTP client: the upgrade handshake, masked text
 * messages out, and the payload of incoming data frames as one byte stream.
 */
public class WebSocketUtils {
	static final String TAG = WebSocketUtils.class.getSimpleName();
	static final int OPCODE_TEXT = 0x1;
	static final int OPCODE_CLOSE = 0x8;
	static final int OPCODE_PING = 0x9;
	static final int OPCODE_PONG = 0xA;
	/**
	 * One shared generator makes both the handshake keys and the frame masks.
	 */
	static final SecureRandom g_random = new SecureRandom();

	/** An open WebSocket connection. */
	public static class WebSocketConn {
		final WebCamUtils.CreateSocketResponse _response;
		final InputStream _is;
		final OutputStream _os;

		WebSocketConn(WebCamUtils.CreateSocketResponse response) {
			_response = response;
			_is = response.getInputStream();
			_os = response.getOutputStream();
		}

		public void sendMessageString(String strMessage) throws IOException {
			sendFrame(OPCODE_TEXT, strMessage.getBytes(StandardCharsets.UTF_8));
		}

		/** One final frame, masked as a client must. */
		synchronized void sendFrame(int iOpcode, byte[] payload) throws IOException {
			// Each frame gets its own fresh mask.
			byte[] mask = new byte[4];
			g_random.nextBytes(mask);
			int iLength = payload.length;
			byte[] frame;
			int iOffset;
			// Header is 2 bytes plus the 4-byte mask. A 5-byte payload gives an 11-byte frame
			// whose second byte is 0x85.
			if (iLength < 126) {
				frame = new byte[6 + iLength];
				frame[1] = (byte) (0x80 | iLength);
				iOffset = 2;
			} else if (iLength < 65536) {
				// Length marker 126 is followed by a 2-byte length, so the header is 8 bytes.
				frame = new byte[8 + iLength];
				frame[1] = (byte) (0x80 | 126);
				ByteUtils.writeIntTo2BytesBigEndian(iLength, frame, 2);
				iOffset = 4;
			} else {
				// Marker 127 takes an 8-byte length at offset 2. Only its low 4 bytes are written;
				// the high 4 stay zero from the new array, which a Java array length always fits.
				frame = new byte[14 + iLength];
				frame[1] = (byte) (0x80 | 127);
				ByteUtils.writeIntTo4BytesBigEndian(iLength, frame, 6);
				iOffset = 10;
			}
			// Sets the FIN bit with the opcode, so a text frame starts with 0x81.
			frame[0] = (byte) (0x80 | iOpcode);
			System.arraycopy(mask, 0, frame, iOffset, 4);
			for (int i = 0; i < iLength; i++) {
				// i & 3 cycles through the 4 mask bytes.
				frame[iOffset + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
			}
			_os.write(frame);
			_os.flush();
		}
	}

	/** The payload of the incoming data frames, in order; ends with a close frame. */
	public static class WebSocketInputStream extends InputStream {
		final WebSocketConn _conn;
		/**
		 * Payload bytes of the current data frame not yet read. _lMaskIndex carries the mask
		 * position across partial reads.
		 */
		long _lLeft;
		byte[] _mask;
		long _lMaskIndex;
		boolean _bClosed;

		public WebSocketInputStream(WebSocketConn conn) {
			_conn = conn;
		}

		/** Reads frame headers until a data frame with payload left, answering pings. False at the end. */
		boolean nextDataFrame() throws IOException {
			while (_lLeft == 0 && !_bClosed) {
				int b0 = _conn._is.read(), b1 = _conn._is.read();
				// If the stream ends before a full two-byte header, the input is treated as
				// closed.
				if (b1 < 0) {
					_bClosed = true;
					break;
				}
				long lLength = b1 & 0x7F;
				// Length 126 means a 16-bit extended length follows, and 127 means a 64-bit one.
				int iLengthBytes = lLength == 126 ? 2 : lLength == 127 ? 8 : 0;
				if (iLengthBytes > 0) {
					lLength = 0;
					for (int i = 0; i < iLengthBytes; i++) {
						lLength = (lLength << 8) | readByte();
					}
				}
				_mask = null;
				if ((b1 & 0x80) != 0) {
					_mask = new byte[4];
					for (int i = 0; i < 4; i++) {
						_mask[i] = (byte) readByte();
					}
				}
				// The mask position restarts with each frame.
				_lMaskIndex = 0;
				int iOpcode = b0 & 0x0F;
				// Opcodes below 8 are data frames. Their payload stays in the stream for read, so
				// message boundaries are not reported. A zero-length data frame just loops on to
				// the next header.
				if (iOpcode < OPCODE_CLOSE) {
					_lLeft = lLength;
					continue;
				}
				// Control payload is read in full. A close frame ends the input, a ping is echoed
				// as a pong, and any other control frame is dropped.
				byte[] control = new byte[(int) lLength];
				for (int i = 0; i < control.length; i++) {
					control[i] = (byte) (readByte() ^ (_mask != null ? _mask[i & 3] : 0));
				}
				if (iOpcode == OPCODE_CLOSE) {
					_bClosed = true;
				} else if (iOpcode == OPCODE_PING) {
					_conn.sendFrame(OPCODE_PONG, control);
				}
			}
			return _lLeft > 0;
		}

		/**
		 * Ending inside a frame is an error, unlike ending at a frame boundary, which
		 * nextDataFrame reports as closed.
		 */
		int readByte() throws IOException {
			int b = _conn._is.read();
			if (b < 0) {
				throw new IOException("WebSocket closed inside a frame");
			}
			return b;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// & 0xFF turns the signed byte into 0..255, keeping -1 for the end only.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] buf, int iOffset, int iLength) throws IOException {
			if (iLength == 0) {
				return 0;
			}
			if (!nextDataFrame()) {
				return -1;
			}
			// The read is capped at the current frame so the next header is not taken as payload.
			// With a 100-byte buffer and 30 bytes left, at most 30 are read.
			int iRead = _conn._is.read(buf, iOffset, (int) Math.min(iLength, _lLeft));
			if (iRead < 0) {
				_bClosed = true;
				return -1;
			}
			if (_mask != null) {
				for (int i = 0; i < iRead; i++) {
					buf[iOffset + i] ^= _mask[(int) (_lMaskIndex++ & 3)];
				}
			}
			_lLeft -= iRead;
			return iRead;
		}
	}

	/**
	 * Opens a WebSocket on a ws(s):// or http(s):// URL, with the user's credentials as the HTTP
	 * client sends them. Null when the server does not switch protocols.
	 */
	public static WebSocketConn connect(String strUrl, String strUsername, String strPassword, String strSubprotocol) {
		// Maps ws and wss onto the http and https the HTTP client speaks.
		String strHttpUrl = strUrl.replaceFirst("^ws://", "http://").replaceFirst("^wss://", "https://");
		byte[] key = new byte[16];
		g_random.nextBytes(key);
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Upgrade", "websocket"));
		headers.add(new Header("Connection", "Upgrade"));
		// The key is 16 random bytes, base64-encoded.
		headers.add(new Header("Sec-WebSocket-Key", EncodingUtils.base64Encode(key)));
		headers.add(new Header("Sec-WebSocket-Version", "13"));
		if (strSubprotocol != null) {
			headers.add(new Header("Sec-WebSocket-Protocol", strSubprotocol));
		}
		WebCamUtils.ThreadState state = WebCamUtils.g_threadState.get();
		String strVersion = state._strHttpVersion;
		WebCamUtils.CreateSocketResponse response = null;
		try {
			// The upgrade needs HTTP/1.1. The thread's own version is restored in finally.
			state._strHttpVersion = "1.1";
			response = WebCamUtils.createSocketResponse(strHttpUrl, strUsername, strPassword, headers,
					WebCamUtils.READ_TIMEOUT, null, true);
			// Any status other than 101, or an exception, falls through to close the response and
			// return null.
			if (response.getStatusCode() == 101) {
				return new WebSocketConn(response);
			}
		} catch (Exception e) {
			Log.d(TAG, "WebSocket connect failed: " + e);
		} finally {
			state._strHttpVersion = strVersion;
		}
		// response is still null here if the request threw.
		WebCamUtils.close(response);
		return null;
	}

	/** Sends a close frame and closes the connection; null is fine. */
	public static void close(WebSocketConn conn) {
		if (conn == null) {
			return;
		}
		try {
			// Sends a close frame with no payload. A failure here is ignored, and the response is
			// closed either way.
			conn.sendFrame(OPCODE_CLOSE, new byte[0]);
		} catch (IOException e) {
			// the connection is gone already
		}
		WebCamUtils.close(conn._response);
	}
}
