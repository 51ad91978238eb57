/*
 * Works like the TCP variant: it uses the same TCP login on port 5111, but frames arrive as UDP
 * datagrams on local port 11000, which the login announces inside the user name field.
 * getDataPacket joins consecutive datagrams into one payload while each ends in "Pt2". Only MPEG-4
 * payloads starting 00 ?? ?? 01 are decoded; there is no still-image branch. Two sockets make up
 * the session, TCP s and UDP _sUdp, and disconnect closes both. canConnect always returns false,
 * so no port probe succeeds for this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshDvUdp extends CameraStubMpeg4 {
	public static final String CAMERA_AGILEMESH_DV_UDP = "AgileMesh DV via UDP";

	static final int CAPABILITIES = 1;

	Socket s = null;

	static final int DEFAULT_PORT = 5111;

	public CameraAgileMeshDvUdp(CameraProviderInterface camInfo,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camInfo, strUrlRoot, strUsername, strPassword);
	}

	static final int PACKET_SIZE = 400 * 1024;

	/**
	 * Worked example: a 1000-byte datagram ending "Pt2" is copied at offset 0 and the total
	 * becomes 997. A following 500-byte datagram is then copied at offset 997, overwriting the
	 * marker, and 1497 is returned. The method returns -9 when the payload would overflow bufSrc,
	 * and -1 if the thread is cancelled before any datagram arrives.
	 */
	int getDataPacket(DatagramSocket sUdp, byte[] bufSrc) throws IOException {
		// 64 KB is enough for the largest possible UDP datagram payload.
		byte[] buf = new byte[64 * 1024];
		DatagramPacket packetUdp = new DatagramPacket(buf,  buf.length);
		int iTotalRead = -1;

		while (!WebCamUtils.isThreadCancelled()) {
			// receive blocks for up to READ_TIMEOUT. A timeout throws and is caught in getBitmap,
			// which then disconnects.
			sUdp.receive(packetUdp);
			int iRead = packetUdp.getLength();
			if (iRead < 0) {
				iTotalRead = -1;
				break;
			}
			// The first datagram turns the -1 "nothing read" value into a 0 offset.
			if (iTotalRead < 0)
				iTotalRead = 0;
			if (iTotalRead + iRead > bufSrc.length) {
				iTotalRead = -9;
				break;
			}
			System.arraycopy(buf, 0, bufSrc, iTotalRead, iRead);
			iTotalRead += iRead;

			// a packet ending in "Pt2" is continued by the next packet
			if (iRead > 3 && buf[iRead-3] == 'P' && buf[iRead-2] == 't' && buf[iRead-1] == '2')
				iTotalRead -= 3;
			else
				break;
		}

		return iTotalRead;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return false;
	}

	/**
	 * This socket receives frame datagrams; it is created and closed together with s.
	 */
	DatagramSocket _sUdp;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = null;

		try {
			if (s == null) {
				if (!isCodecInited())
					setCodec(0,  0);

				int iPortDestination = 11000;
				// The UDP socket is bound before the login message tells the camera which port to
				// send to.
				_sUdp = new DatagramSocket(iPortDestination);
				_sUdp.setSoTimeout(WebCamUtils.READ_TIMEOUT);
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = s.getInputStream();

				OutputStream out = s.getOutputStream();

				// now send login msg
				{
					byte[] buf = ResourceUtils.getReadBuf();
					Arrays.fill(buf, 0, 20, (byte) 0);

					// user name is followed by the local UDP port
					String strUsername = getUsername();
					// The 10-byte field holds up to 5 user name characters plus the 5-digit port;
					// for example, "operator" becomes "opera11000".
					if (strUsername.length() > 5)
						strUsername = strUsername.substring(0, 5);
					strUsername += StringUtils.toString(iPortDestination);
					byte[] field = strUsername.getBytes();
					System.arraycopy(field, 0, buf, 0, field.length);

					// password field starts at offset 10; only 20 bytes are sent
					String strPassword = getPassword();
					if (strPassword.length() > 10)
						strPassword = strPassword.substring(0, 10);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 10, field.length);
					out.write(buf, 0, 20);

					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 7);
					if (iRead < 7)
						return null;
					else if (buf[0] != 'l' || buf[1] != 'o')
						return null;
					else if (buf[5] == 'f') {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}

					iRead = ResourceUtils.readIntoBuffer(is,  buf,  0,  5);
					if (iRead < 5)
						return null;
				}
			}

			if (s != null) {
				ByteBuffer bb = getVideoByteBuffer(PACKET_SIZE);
				byte[] buf = bb.array();

				// At most 50 payloads are read per call, unless a stale-video reset sets i back to
				// 0.
				int iMaxTries = 50;
				int iRead = 0;
				int i;
				for (i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
					iRead = getDataPacket(_sUdp, buf);
					if (iRead < 0)
						break;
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
			// Either failure or an invisible view closes both sockets, so the next call repeats
			// the login and rebinds port 11000.
			if (bmp == null || !bIsVisible)
				disconnect();
		}

		return bmp;
	}

	void disconnect() {
		// The UDP socket is closed first so that port 11000 is freed before the TCP session ends.
		CloseUtils.close(_sUdp);
		_sUdp = null;
		CloseUtils.close(s);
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
