/*
 * Fetches one video frame from a DVR over a raw TCP socket and decodes it with the inherited
 * MPEG-4 decoder. The first getBitmap call on a connection logs in and then selects a channel. The
 * login command is DATA_PACKET_PREFIX followed by ASCII text, and the channel command carries a
 * two-byte bitmask taken from the camera instance. Each call then reads packets through
 * getDataPacket until a usable frame is decoded or the packet limit is reached. The socket in
 * _sData survives between calls only while the caller is visible and got a bitmap; disconnect and
 * lostFocus close it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraMantisH4BA extends CameraStubMpeg4 {
	public static final String CAMERA_MANTIS_H4BA = "Mantis H4BA";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android", "SecuViewer",
						CAMERA_MANTIS_H4BA),
				new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis netDVR T410",
						CAMERA_MANTIS_H4BA), };
		return cmms;
	}

	public CameraMantisH4BA(CameraProviderInterface iProvider, String urlRoot,
			String strUsername, String strPassword) {
		super(iProvider, urlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	/**
	 * Marker written before each outgoing command; the 32-byte login reply must start with the
	 * same four bytes.
	 */
	static final byte[] DATA_PACKET_PREFIX = { 0, 0, 1, (byte) 0xfe };

	/**
	 * Shared between calls; null means the next getBitmap must reconnect, log in and select the
	 * channel again.
	 */
	Socket _sData;

	// return size of data packet on success, a negative value otherwise
	int getDataPacket(InputStream isData, byte[] bufData,
			Ptr<Integer> pFrameType) throws IOException {
		// The 32-byte header holds the little-endian total length (header included) in bytes 0-3
		// and the frame type in bytes 24-25. Byte 3, the top byte of that length, must be zero.
		byte[] bufResp = ResourceUtils.getReadBuf();
		int iByteCount = ResourceUtils.readIntoBuffer(isData, bufResp, 0, 32);
		if (iByteCount < 32) {
			return -1;
		}
		if (bufResp[3] != 0) {
			return -1;
		}
		int iFrameType = ByteUtils.convert2BytesLittleEndianToInt(
				bufResp, 24);
		if (pFrameType != null) {
			pFrameType.set(iFrameType);
		}
		int iFrameSize = ByteUtils.convert4BytesLittleEndianToInt(bufResp, 0);
		// Example: a length field of 1032 leaves 1000 payload bytes.
		iFrameSize -= 32; // header
		if (iFrameSize < 0) {
			return -2;
		}
		int iSkipNumBytes;
		switch (iFrameType) {
		case 0x801:
			// Type 0x801 carries 20 leading bytes that are skipped and subtracted from the
			// payload, so 1000 becomes 980 bytes read into bufData.
			iSkipNumBytes = 20;
			break;
		default:
			iSkipNumBytes = 0;
			break;
		}

		if (iSkipNumBytes > 0) {
			iByteCount = ResourceUtils
					.skipBytes(isData, iSkipNumBytes);
			if (iByteCount < iSkipNumBytes) {
				return -3;
			}
			iFrameSize -= iByteCount;
		}

		// An oversized payload is rejected before any of it is read, which leaves the stream
		// inside the packet; getBitmap then drops the connection.
		if (iFrameSize > bufData.length) {
			return -9;
		}
		iByteCount = ResourceUtils.readIntoBuffer(isData, bufData,
				0, iFrameSize);
		if (iByteCount < iFrameSize) {
			return -10;
		}
		// Each failure step has its own negative code, but getBitmap only tests the sign.
		return iByteCount;
	}

	@Override
	public Bitmap getBitmap(int iScaledWidth, int iScaledHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		boolean bTryAgain = true;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hi.startSynchronizedAccess() == null) {
			return null;
		}
		try {
			synchronized (hi) {
				try {
					while (bTryAgain) {
						try {
							bTryAgain = false;

							boolean bNewConn = (_sData == null);
							if (_sData == null) {
								_sData = WebCamUtils.createSocketAndConnect(
										m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT,
										WebCamUtils.READ_TIMEOUT);
								InputStream isData = _sData.getInputStream();
								OutputStream osData = _sData.getOutputStream();

								String strCommand;
								// Username and password are joined with no separator, MD5-hashed
								// to hex text, and that text follows "002C0081".
								String strValue = getUsername() + getPassword();
								strValue = EncodingUtils.md5EncodeHex(strValue);
								strCommand = "002C0081" + strValue;
								// { 0x00,0x2c,0x00,0x81 }

								byte[] bufCmdToWrite = ResourceUtils
										.getReadBuf();
								System.arraycopy(DATA_PACKET_PREFIX, 0,
										bufCmdToWrite, 0,
										DATA_PACKET_PREFIX.length);
								byte[] bufCmd = strCommand.getBytes();
								System.arraycopy(bufCmd, 0, bufCmdToWrite,
										DATA_PACKET_PREFIX.length, bufCmd.length);
								osData.write(bufCmdToWrite, 0,
										DATA_PACKET_PREFIX.length + bufCmd.length);

								// The login reply must arrive in one read of 32 bytes and start
								// with the prefix. Otherwise the loop is left with bitmap null, so
								// the finally block disconnects.
								int iByteCount = isData.read(bufCmdToWrite, 0, 32);
								if (iByteCount < 32) {
									break;
								}

								if (bufCmdToWrite[0] != DATA_PACKET_PREFIX[0]
										|| bufCmdToWrite[1] != DATA_PACKET_PREFIX[1]
										|| bufCmdToWrite[2] != DATA_PACKET_PREFIX[2]
										|| bufCmdToWrite[3] != DATA_PACKET_PREFIX[3]) {
									break;
								}

								// The instance is 1-based and defaults to 1. For example, instance
								// "3" gives bit 2, mask 0x0004, hex "0004" and the command
								// "001000940004".
								int iChannel = StringUtils.toint(m_strCamInstance,
										1) - 1;
								iChannel = 1 << iChannel;
								ByteUtils.writeIntTo2BytesBigEndian(iChannel,
										bufCmdToWrite, 0);
								strValue = HexUtils.bytesToHexStr(bufCmdToWrite, 0,
										2, false);
								strCommand = "00100094" + strValue;

								System.arraycopy(DATA_PACKET_PREFIX, 0,
										bufCmdToWrite, 0,
										DATA_PACKET_PREFIX.length);
								bufCmd = strCommand.getBytes();
								System.arraycopy(bufCmd, 0, bufCmdToWrite,
										DATA_PACKET_PREFIX.length, bufCmd.length);
								osData.write(bufCmdToWrite, 0,
										DATA_PACKET_PREFIX.length + bufCmd.length);
							}

							if (_sData != null) {
								// read video response
								// read video data
								InputStream isData = _sData.getInputStream();

								// Payloads are read into the buffer's backing array at offset 0 so
								// decodeVideoFrame can decode them in place.
								ByteBuffer bbVideo = getVideoByteBuffer(1024 * 200);
								byte[] bufData = bbVideo.array();
								int iGoodFrameCount = 0;
								final int MAX_FRAMES_TO_TRY = 20;
								Ptr<Integer> pFrameType = new Ptr<Integer>();
								// At most 20 packets are examined. Resetting iFrameCount on a
								// skipped type means skipped packets do not use up this limit.
								for (int iFrameCount = 0; iFrameCount < MAX_FRAMES_TO_TRY
										&& !WebCamUtils.isThreadCancelled(); iFrameCount++) {
									int iFrameSize = getDataPacket(isData, bufData,
											pFrameType);
									// Any packet read failure ends the call with null, and the
									// finally block closes the socket.
									if (iFrameSize < 0) {
										return null;
									}

									int iFrameType = pFrameType.get();
									if (bNewConn || !bIsVisible) {
										// skip these frame types on a new connection or when not visible
										if (iFrameType == 0x800
												|| iFrameType == 0x400) {
											iFrameCount = 0;
											continue;
										}
									}
									// Packets of type 0x801 are never decoded.
									if (iFrameType == 0x801) {
										iFrameCount = 0;
										continue;
									}
									if (iFrameType == 0x802
											|| iFrameType == 0x800
											|| iFrameType == 0x402
											|| iFrameType == 0x400) {
										bitmap = decodeVideoFrame(bbVideo, 0,
												iFrameSize, iScaledWidth,
												iScaledHeight);
										if (bitmap == null) {
											continue;
										}
										iGoodFrameCount++;
										// A gray decoder frame still counts in iGoodFrameCount but
										// does not stop reading. When visible, the first non-gray
										// frame ends the loop; when hidden, a second decoded frame
										// is needed.
										if (Mpeg4Utils.isFfmpegGray(bitmap)) {
											continue;
										} else if (bIsVisible || iGoodFrameCount >= 2) {
											break;
										}
									}
								}
							}
						} catch (OutOfMemoryError e) {
							// Cached bitmaps are dropped to free memory; bTryAgain is already
							// false, so the loop ends after this.
							LastBitmapCache.clearCache();
							// force gc
							System.gc();
							Log.e(TAG, "OutOfMemoryError", e);
						} catch (Exception e) {
							Log.d(TAG, "failed to get frame", e);
						}
					}
				} finally {
					// Only a visible caller that got a bitmap keeps the socket, so hidden fetches
					// log in again each time.
					if (bitmap == null || !bIsVisible) {
						disconnect();
					}
				}
			}
		} finally {
			// Pairs with startSynchronizedAccess and runs on every return path after it succeeded.
			hi.endSynchronizedAccessViaUrlRoot();
		}
		return bitmap;
	}

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		// The socket is closed before the base class handles the focus loss.
		disconnect();
		super.lostFocus();
	}
}
