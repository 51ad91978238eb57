/*
 * Fetches one frame per call from a camera over a persistent TCP connection. The first call sends
 * a 20-byte login holding the user name and password, checks the 7-byte reply and discards 5 more
 * bytes; later calls reuse the socket. getDataPacket finds each frame by scanning for a "FRME"
 * marker and then reading a 4-byte big-endian length. Payloads starting with 0xFF are decoded as
 * still images, and payloads starting 00 ?? ?? 01 go to the inherited MPEG-4 decoding via
 * processFrame. The socket field s is the shared session state; disconnect clears it, so the next
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshDvTcp extends CameraStubMpeg4 {
	public static final String CAMERA_AGILEMESH_DV_TCP = "AgileMesh DV via TCP";

	static final int CAPABILITIES = 1;

	Socket s = null;

	static final int DEFAULT_PORT = 5111;

	public CameraAgileMeshDvTcp(CameraProviderInterface camInfo,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camInfo, strUrlRoot, strUsername, strPassword);
	}

	static final int PACKET_SIZE = 512 * 1024;

	/**
	 * Returns the payload size read into bufSrc at offset 0. It returns -2 if no marker appears
	 * within 256 KB, -3 if the length header is short and -9 if the declared length exceeds
	 * bufSrc. Otherwise it returns whatever readIntoBuffer reports; for example, a header of 00 00
	 * 10 00 asks for 4096 bytes.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc) throws IOException {
		int i = -1;

		boolean bSync = ResourceUtils.skipUntilMarker(is, 256 * 1024,
				(byte) 'F', (byte) 'R', (byte) 'M', (byte) 'E');

		if (!bSync)
			i = -2;
		else {
			// The shared read buffer holds only the 4-byte length header; the payload goes
			// straight into the caller's buffer.
			byte[] buf = ResourceUtils.getReadBuf();
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
			if (iRead < 4)
				i= -3;
			else {
				int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
				if (iLength > bufSrc.length)
					i = -9;
				else {
					iRead = ResourceUtils.readIntoBuffer(is,  bufSrc, 0, iLength);
					i= iRead;
				}
			}
		}

		return i;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = null;

		try {
			// A null socket means there is no logged-in session, so the codec is prepared and the
			// whole login runs before any frame is read.
			if (s == null) {
				if (!isCodecInited())
					setCodec(0,  0);

				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = s.getInputStream();

				OutputStream out = s.getOutputStream();

				// now send login msg
				{
					byte[] buf = ResourceUtils.getReadBuf();
					// Zero-filling first leaves unused bytes of the user name field (0–9) and the
					// password field (10–19) as zero padding.
					Arrays.fill(buf, 0, 20, (byte) 0);

					String strUsername = getUsername();
					byte[] field = strUsername.getBytes();
					System.arraycopy(field, 0, buf, 0, field.length);

					// password field starts at offset 10; only 20 bytes are sent
					String strPassword = getPassword();
					if (strPassword.length() > 10)
						strPassword = strPassword.substring(0, 10);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 10, field.length);
					out.write(buf, 0, 20);

					// A reply shorter than 7 bytes, or one not starting with "lo", aborts the
					// call, and finally then closes the socket.
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 7);
					if (iRead < 7)
						return null;
					else if (buf[0] != 'l' || buf[1] != 'o')
						return null;
					else if (buf[5] == 'f') {
						// Byte 5 being 'f' is recorded as a 401 status in the last URL response
						// before giving up.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}

					// Five further reply bytes are consumed and discarded so the stream is
					// positioned at frame data.
					iRead = ResourceUtils.readIntoBuffer(is,  buf,  0,  5);
					if (iRead < 5)
						return null;
				}
			}

			if (s != null) {
				InputStream is = s.getInputStream();
				ByteBuffer bb = getVideoByteBuffer(PACKET_SIZE);
				byte[] buf = bb.array();

				// At most 60 packets are read per call, unless a stale-video reset sets i back to
				// 0 and extends the loop.
				int iMaxTries = 60;
				int iRead = 0;
				int i;
				for (i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
					iRead = getDataPacket(is, buf);

					// A negative result from getDataPacket leaves bmp null, so the finally block
					// drops the connection.
					if (iRead < 0)
						break;
					else if (buf[0] == -1) {  // starts with 0xFF: still image
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						bmp = WebCamUtils.decodeBitmapFromBuf(buf,  iScaleDown);
					}
					else if (buf[0] == 0) {  // starts with 00 .. .. 01: video frame
						if (buf[3] == 1) {
							boolean bGrabFrame = processFrame(bb, 0, iRead, iScreenWidth, iScreenHeight);
							if (bGrabFrame) {
								if (isVideoStale()) {
									i = 0;
								}
								else {
									bmp = grabCurrentFrame();
								}
							}
						}
					}

					if (bmp != null)
						break;
				}
			}
		}
		catch (OutOfMemoryError oome) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The connection is kept only when a frame was returned to a visible view; a failure
			// or a hidden view forces a fresh login next time.
			if (bmp == null || !bIsVisible)
				disconnect();
		}

		return bmp;
	}

	void disconnect() {
		CloseUtils.close(s);
		// Clearing s is what makes the next getBitmap reconnect.
		s = null;
	}



	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// With the values below, this yields "The default Video Port is 5111."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Video Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

}
