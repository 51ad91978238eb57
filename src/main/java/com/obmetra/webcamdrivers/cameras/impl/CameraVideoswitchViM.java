/*
 * Shows one channel of a multi-channel DVR that sends video over two TCP sockets: a command port
 * and a data port one above it. The sockets and per-channel frame buffers live in a HostInfo
 * looked up by URL root and class, and every use of it is synchronized on that object. getBitmap
 * connects on first use, then pulls packets through getVideoPacket. It decodes packets for its own
 * channel and leaves packets for other channels in their buffers, where the instance for that
 * channel decodes them on its next call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class CameraVideoswitchViM extends CameraStubMpeg4 {
    public static final String CAMERA_VIDEOSWITCH_VIM = "Videoswitch Vi-M DVR";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 9221;
	static final int MAX_CHANNELS = 16;
	/**
	 * Zero-based channel index this instance decodes; it is compared with the channel byte of each
	 * packet header.
	 */
	int _iCamInstance;
	static final String CONTROL_PACKET_1 = "[60004A0F]";
	static final String CONTROL_PACKET_2 = "[60004B00]";

	public CameraVideoswitchViM(CameraProviderInterface cameraProviderInterface,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// Converts the one-based instance string to a zero-based channel, e.g. "3" gives channel
		// 2.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	// returns the payload length read into the channel buffer, or a negative error code
	int getVideoPacket(InputStream is, HostInfo hostInfo, Ptr<Integer> pChannel) throws IOException {

		int iResult = 0;
		int iRead = 0;
		int iChannel;

		byte[] buf = ResourceUtils.getReadBuf();

		// Every packet starts with a 76-byte header: byte 23 holds the channel, and the first four
		// bytes hold the total packet length, header included, in big-endian order.
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 76);
		if (iRead < 76) {
			iResult = -1;
		} else {
			iChannel = buf[23];

			if (pChannel != null)
				pChannel.set(iChannel);

			iResult = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			// Payload length is total minus header, e.g. a stated length of 1076 leaves 1000
			// payload bytes.
			iResult -= 76;

			// -2 is returned when HostInfo gives no slot for this channel number, which is bounded
			// by MAX_CHANNELS.
			HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);
			if (perChannel == null) {
				iResult = -2;
			} else {
				if (perChannel._data == null) {
					// Each channel's buffer is allocated once at 100 KiB and reused; the direct
					// buffer goes to the decoder and its backing array receives the reads.
					perChannel._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
					perChannel._data = perChannel._dataDirect.array();
				}

				// Larger payloads are rejected with -9 without being read, so the stream is left
				// mid-packet; getBitmap returns null on any negative code, and the connection is
				// then dropped.
				if (iResult > 100 * 1024) {
					iResult = -9;
				} else {
					iRead = ResourceUtils.readIntoBuffer(is, perChannel._data, 0, iResult);
					if (iRead < iResult) {
						iResult = -3;
					} else {
						iResult = iRead;
					}
				}
			}
		}

		return iResult;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Sockets and per-channel buffers in hostInfo are used by every instance that gets this
		// object, so reads and decodes are serialized here.
		synchronized (hostInfo) {

			try {

				// check first if we have anything saved
				HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);

				int iLength;
				// A frame for this channel may have been stored by another instance while it read
				// the stream; the length is cleared after the attempt so the frame is not decoded
				// twice.
				if (perChannel._data != null && perChannel._dataLength > 0) {
					output = decodeVideoFrame(perChannel._dataDirect, 0, perChannel._dataLength, iScreenWidth, iScreenHeight);
					perChannel._dataLength = 0;

					if (output != null) {
						return output;
					}
				}

				// Connects only when no control socket exists: the data socket must greet first,
				// then the control socket gets two packets, and a reply is checked between them.
				if (hostInfo._sControl == null) {
					URL url = new URL(m_strUrlRoot);
					String strIp = url.getHost();
					int iPort = url.getPort();

					if (iPort < 0)
						iPort = DEFAULT_PORT;

					// The data port is the command port plus one, e.g. the default 9221 gives
					// 9222.
					int iDataPort = iPort + 1;

					hostInfo._sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);

					InputStream isData = hostInfo._sData.getInputStream();
					hostInfo._sData.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();

					int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 12);
					// The greeting must be 12 bytes long and start with three fixed byte values;
					// otherwise null is returned and the finally block disconnects.
					if (iRead < 12 || buf[0] != 1 || buf[1] != 54 || buf[2] != 48) {
						return null;
					}

					hostInfo._sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);

					InputStream isControl = hostInfo._sControl.getInputStream();
					OutputStream osControl = hostInfo._sControl.getOutputStream();

					osControl.write(CONTROL_PACKET_1.getBytes(), 0, CONTROL_PACKET_1.length());

					// The control reply must be a full 132 bytes with its own fixed leading bytes
					// before the second packet is sent.
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 132);
					if (iRead < 132 || buf[0] != 1 || buf[1] != 48 || buf[2] != 48) {
						return null;
					}

					osControl.write(CONTROL_PACKET_2.getBytes(), 0, CONTROL_PACKET_2.length());

					// read in any remaining data
					ResourceUtils.skipBytes(isControl, 2000);
				}

				if (hostInfo._sData != null) {
					InputStream is = hostInfo._sData.getInputStream();

					int iTry = 0;
					Ptr<Integer> pChannel = new Ptr<Integer>();

					// Reads at most 32 packets per call, and stops early if the thread is
					// interrupted.
					while (iTry++ < 32 && !Thread.currentThread().isInterrupted()) {
						iLength = getVideoPacket(is, hostInfo, pChannel);

						// A negative code means the stream is out of step or short; returning null
						// lets the finally block close the connection.
						if (iLength < 0) {
							return null;
						}
						int iChannel = pChannel.get().intValue();

						perChannel = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);

						// decode frames of our channel, keep the others for their own instances
						if (iChannel == _iCamInstance) {
							output = decodeVideoFrame(perChannel._dataDirect, iLength, iScreenWidth, iScreenHeight);
							perChannel._dataLength = 0;

							if (output != null) {
								// drain anything left
								InputStream isControl = hostInfo._sControl.getInputStream();
								byte[] buf = ResourceUtils.getReadBuf();
								if (isControl.available() > buf.length)
									isControl.read(buf);

								break;
							}
						} else {
							// Stores the length so the instance for that channel decodes this
							// payload at its next getBitmap.
							perChannel._dataLength = iLength;
						}
					}

					// If 32 packets bring no decodable frame for this channel, the last cached
					// bitmap for this URL is returned. When one exists, output is non-null and the
					// connection stays open.
					if (iTry >= 32 && output == null)
						output = LastBitmapCache.getLastBitmap(getUrlRoot());
				}
			} catch (OutOfMemoryError ex) {
				// On memory exhaustion the bitmap cache is emptied and collection is requested;
				// output stays null.
				LastBitmapCache.clearCache();
				System.gc();

				Log.e(TAG, "OutOfMemoryError", ex);
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
			} finally {
				// The connection is dropped only on failure of a call that was not interrupted, so
				// a cancelled call leaves the sockets for the next one.
				if (output == null && !Thread.currentThread().isInterrupted())
					disconnect();
			}
		}

		return output;
	}

	void disconnect() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
		}
	}

	@Override
	public void logout() {
		disconnect();
		super.logout();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraCategory, String strCameraModel) {
			super(strCameraCategory, strCameraModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Reads, e.g., "The default Command Port is 9221".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	};

}
