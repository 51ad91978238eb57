/*
 * Streams video from devices that use a binary protocol over a plain TCP socket, by default on
 * port 9000. On a fresh connection getBitmap sends a login packet carrying MD5 hex digests of the
 * credentials, checks the reply through getPacket and sends a channel request. It then reads
 * framed packets with getPacket and passes H.264 payloads to the inherited decoder until one
 * yields a bitmap. The socket in _sData is reused across calls only while frames arrive for a
 * visible view, and calls for the same root URL are serialized through HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraSwannDvr83000v2 extends CameraStubMpeg4 {
	public static final String CAMERA_REOLINK_RLC410 = "Reolink RLC-410";
	public static final String CAMERA_SWANN_DVR8_4600 = "Swann DVR8-4600";
	public static final String CAMERA_SWANN_NVR8_7300 = "Swann NVR8-7300";
	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-423 (media)", CAMERA_REOLINK_RLC410),
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-511 (media)", CAMERA_REOLINK_RLC410),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann NVR8-7400", CAMERA_SWANN_NVR8_7300),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann SWNVK-874004", CAMERA_SWANN_NVR8_7300),
		};
	}

	
	
	static final int DEFAULT_PORT = 9000;
	/**
	 * Open data connection kept between getBitmap calls; null means the next call must connect and
	 * log in first.
	 */
	Socket _sData;
	boolean _bMainStream = false;
	
	public CameraSwannDvr83000v2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	
	// full login packet: username md5 hex str at 20, password md5 hex str at 52, then 1 at 84
	static final byte DATA_LOGIN_PACKET_PREFIX[] = {
		(byte) 0xf0, (byte) 0xde, (byte) 0xbc, 0x0a, // magic
		0x01, 0x00, 0x00, 0x00, // packet command/type
		0x28, 0x07, 0x00, 0x00, // length - little endian
		0x00, 0x00, 0x00, 0x00,
	};

	
	static final byte DATA_SET_CHANNEL[] = {
		(byte) 0xf0, (byte) 0xde, (byte) 0xbc, 0x0a, // magic
		0x03, 0x00, 0x00, 0x00, // packet command/type
		0x10, 0x00, 0x00, 0x00, // length - little endian
		0x02, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00,
		0x02, 0x00, 0x00, 0x00, // channel in first byte
		
		0x60, 0x01, 0x06, 0x00,
		0x01, 0x00, 0x00, 0x00, // 0 main, 1 sub
		
		0x00, 0x00, 0x00, 0x00,
	};
	
	static byte[] g_arrFindPFrame = { 0x30, 0x31, 0x64, 0x63 };

	/**
	 * Reads one framed packet into arrBuf and returns its payload size, or a negative code: -1 for
	 * a short header or wrong magic, -2 for a type other than iExpectedType (-1 accepts any), -3,
	 * -4 and -5 for short extra or continuation headers, -9 for a payload that would not fit.
	 * Payloads split over several chunks are joined, each later chunk bringing its own 20-byte
	 * header.
	 */
	int getPacket(InputStream isData, byte arrBuf[], int iExpectedType) throws IOException {
		byte arrHeader[] = ResourceUtils.getReadBuf();
		int iRet = -1;
		
		int iHeaderSize = 20;
		int iRead = ResourceUtils.readIntoBuffer(isData, arrHeader, 0, iHeaderSize);
		if (iRead < iHeaderSize)
			return -1;
		
		if (arrHeader[0] == (byte) 0xf0 && arrHeader[1] == (byte) 0xde && arrHeader[2] == (byte) 0xbc && arrHeader[3] == 0x0a) {
			// The type is read big-endian, so header bytes 01 00 00 00 give 0x01000000, the value
			// the login reply is checked against; the length at offset 8 is little-endian.
			int iType = ByteUtils.convert4BytesBigEndianToInt(arrHeader, 4);
			
			if (iExpectedType == -1 || iType == iExpectedType) {
				int iFullPayloadLength = ByteUtils.convert4BytesLittleEndianToInt(arrHeader, 8);
				int iPayloadLengthToReadForThisChunk = iFullPayloadLength;
				// Type 0x03000000 packets longer than 256 bytes start with a 24-byte extra header
				// that is consumed and subtracted; e.g. a length of 1000 leaves 976 bytes for this
				// chunk.
				if (iType == 0x03000000 && iPayloadLengthToReadForThisChunk > 256) {
					// extra header
					int iExtraHeaderSize = 24;
					iRead = ResourceUtils.readIntoBuffer(isData, arrHeader, 0, iExtraHeaderSize);
					if (iRead < iExtraHeaderSize)
						return -3;
					iFullPayloadLength -= iRead;
					iPayloadLengthToReadForThisChunk -= iRead;
					// An extra header marked H2 supplies its own total length at offset 8, and a
					// 0x30 at its byte 1 means 8 more header bytes precede the payload.
					if ( arrHeader[4] == 'H' && arrHeader[5] == '2' ) {
						iFullPayloadLength = ByteUtils.convert4BytesLittleEndianToInt(arrHeader, 8);
						if (arrHeader[1] == 0x30) {
							// partial extra header
							iExtraHeaderSize = 8;
							iRead = ResourceUtils.readIntoBuffer(isData, arrHeader, 0, iExtraHeaderSize);
							if (iRead < iExtraHeaderSize)
								return -4;
							iFullPayloadLength -= iRead;
							iPayloadLengthToReadForThisChunk -= iRead;
						}
					}
				}
				if (iFullPayloadLength <= arrBuf.length) {
					int iSize = 0;
					do {
						// Each chunk is checked against the space left in arrBuf, so a corrupt
						// length returns -9 instead of overrunning the buffer.
						if (iPayloadLengthToReadForThisChunk < 0 || iPayloadLengthToReadForThisChunk > arrBuf.length - iSize) {
							iSize = -9;
							break;
						}
						iRead = ResourceUtils.readIntoBuffer(isData, arrBuf, iSize, iPayloadLengthToReadForThisChunk);
						if (iRead < 0) {
							iSize = iRead;
							break;
						}
						iSize += iRead;
						// Once the declared total is collected the loop ends; otherwise the next
						// 20-byte header gives the next chunk length.
						if (iSize >= iFullPayloadLength) {
							break;
						}
						
						// payload continues in the next chunk, read its header
						iRead = ResourceUtils.readIntoBuffer(isData, arrHeader, 0, iHeaderSize);
						if (iRead < iHeaderSize)
							return -5;
						iPayloadLengthToReadForThisChunk = ByteUtils.convert4BytesLittleEndianToInt(arrHeader, 8);
					} while (!WebCamUtils.isThreadCancelled());
					iRet = iSize;
				} else {
					iRet = -9;
				}
			} else {
				iRet = -2;
			}
		}
		
		return iRet;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null lock means the host could not be claimed and null is returned; otherwise the
		// outer finally releases it.
		Object oHostLock = hi.startSynchronizedAccess();
		if (oHostLock != null) {
			try {
				synchronized (hi) {
					boolean bDidWeConnectNow = false;
					try {
						if (_sData == null)
							bDidWeConnectNow = true;
						if (_sData == null) {
							_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							InputStream isData = _sData.getInputStream();
							OutputStream osData = _sData.getOutputStream();

							final int BUF_SIZE = 10000;
							// The login packet and its reply share this buffer of at least 10000
							// bytes; a longer reply makes getPacket return -9.
							byte arrBuf[] = ResourceUtils.getArrayMinSize(BUF_SIZE);

							int iPayloadLen = 1852;

							// The packet is zeroed first, so only the prefix, the two digests, the
							// flag at 84 and the fixed tail bytes are nonzero.
							Arrays.fill(arrBuf, 0, iPayloadLen, (byte) 0);

							System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, arrBuf, 0, DATA_LOGIN_PACKET_PREFIX.length);
							// An empty username or password leaves its slot, 20 to 51 or 52 to 83,
							// zeroed.
							if (!StringUtils.isEmpty(getUsername())) {
								byte arrBufUser[] = EncodingUtils.md5EncodeHex(getUsername()).getBytes();
								System.arraycopy(arrBufUser, 0, arrBuf, 20, arrBufUser.length-1);
							}
							if (!StringUtils.isEmpty(getPassword())) {
								byte arrBufPass[] = EncodingUtils.md5EncodeHex(getPassword()).getBytes();
								System.arraycopy(arrBufPass, 0, arrBuf, 52, arrBufPass.length-1);
							}
							arrBuf[84] = 0x01;

							arrBuf[1816] = (byte) 0x80;
							arrBuf[1817] = (byte) 0x70;
							arrBuf[1824] = (byte) 0xdf;
							arrBuf[1825] = (byte) 0x07;

							arrBuf[1828] = (byte) 10;

							arrBuf[1832] = (byte) 8;

							arrBuf[1836] = (byte) 1;

							arrBuf[1840] = (byte) 35; // 0x23

							arrBuf[1844] = (byte) 25; // 0x19

							osData.write(arrBuf, 0, iPayloadLen);

							// The reply must be a type 0x01000000 packet; a failed read ends the
							// call with null and the finally block closes the socket.
							int iPacketLenReceived = getPacket(isData, arrBuf, 0x01000000);

							if (iPacketLenReceived < 0)
								return null;

							// A reply of 256 bytes or fewer counts as a refused login and is
							// recorded as HTTP 401 in the last URL response.
							if (iPacketLenReceived <= 256) { // denied
								WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
								return null;
							}

							// set channel
							System.arraycopy(DATA_SET_CHANNEL, 0, arrBuf, 0, DATA_SET_CHANNEL.length);
							// Ch.# is one-based with 1 as fallback; e.g. 3 puts 2 into byte 20,
							// and byte 28 gets 1 because the sub stream is requested.
							int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
							_bMainStream = false;
							arrBuf[20] = (byte) iCamInstance;
							arrBuf[28] = _bMainStream ? (byte) 0 : (byte) 1;
							osData.write(arrBuf, 0, DATA_SET_CHANNEL.length);
							// The decoder is set up once per camera object, so a reconnect reuses
							// it.
							if (!isCodecInited())
								setCodec(0, 0);
						}

						if (_sData != null) {
							InputStream isData = _sData.getInputStream();

							// Packets are read straight into the backing array of the inherited
							// video buffer, requested with size 307200.
							ByteBuffer bb = getVideoByteBuffer(307200);
							byte arrBuf[] = bb.array();

							// At most 80 packets are examined per call; if none decodes, null is
							// returned and the connection is dropped.
							int iFrameCheckCount = 80;
							frameLoop:
							for (int iFrameCheckIter = 0; iFrameCheckIter < iFrameCheckCount && !WebCamUtils.isThreadCancelled(); iFrameCheckIter++) {
								int iRet = getPacket(isData, arrBuf, -1);
								if (iRet < 0)
									return null;

								// only packets starting with a NAL start code are decoded
								if (arrBuf[0] == 0 && arrBuf[1] == 0 && arrBuf[2] == 0 && arrBuf[3] == 1) {
									boolean bPFrame = (arrBuf[4] == 0x21 || arrBuf[4] == 0x41);

									// on a new connection skip P frames until an I frame arrives
									if (bDidWeConnectNow && bPFrame)
										continue;

									// main stream packets may hold multiple frames
									if (_bMainStream && !bPFrame) {
										int iTotalLen = iRet;
										int iStart = 0;
										while (true) {
											int iNalUnitFound = ResourceUtils.findBytes(arrBuf, iStart, iTotalLen, g_arrFindPFrame);
											if (iNalUnitFound >= 0) {
												boolean bContinue = processFrame(bb, iStart, iNalUnitFound - iStart, iScreenWidth, iScreenHeight);
												if (!bContinue)
													break;
											} else {
												bm = decodeVideoFrame(bb, iStart, iTotalLen, iScreenWidth, iScreenHeight);
												break;
											}
											iStart = iNalUnitFound + 24;
											iTotalLen = iTotalLen - iNalUnitFound - 24;
											if (iTotalLen + 256 >= iRet || arrBuf[iStart + 3] != 0x01)
												break;
											if (WebCamUtils.isThreadCancelled())
												break;
										}
									} else {
										// The whole payload, start code included, goes to the
										// inherited decoder, which may return null until it can
										// produce a picture.
										bm = decodeVideoFrame(bb, 0, iRet, iScreenWidth, iScreenHeight);
									}
								}
								if (bm != null)
									break frameLoop;
							}
						}
					} catch (OutOfMemoryError e) {
						// On low memory the bitmap cache is cleared and a collection requested; bm
						// stays null, so the socket is closed.
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", e);
					} catch (Exception e) {
						Log.d(TAG, "failed to get frame", e);
					} finally {
						// The connection survives only when a frame was produced for a visible
						// view; otherwise the next call starts with a fresh login.
						if (bm == null || !bIsVisible) {
							disconnect();
						}
					}
				}
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}
		}
		return bm;
	}
	
	/**
	 * Nulling _sData after closing makes the next getBitmap reconnect and log in again.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo ti) {
		return canConnectPort(ti, DEFAULT_PORT, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	
	/**
	 * Provider using the custom-port protocol with 9000 as default, so its hint reads "The default
	 * Server Port is 9000."
	 */
	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		public CameraProviderDvr(String strCat, String strModel) {
			super(strCat, strModel, CAPABILITIES);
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
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}
	}
	
	/**
	 * Same settings as CameraProviderDvr, except that the models report isDvr as false.
	 */
	public static class CameraProvider extends CameraProviderDvr {

		public CameraProvider(String strCat, String strModel) { super(strCat, strModel); }

		@Override
		public boolean isDvr() {
			return false;
		}
	}

}
