/*
 * Fetches frames from a DVR over a raw TCP mobile port, 8888 by default. Each connection logs in
 * by sending a fixed 116-byte header patched with the username, password and a zero-based channel
 * number, then reads length-prefixed packets. getBitmap either keeps a socket in _sData across
 * calls and decodes video packets with the inherited decoder, or falls back to getBitmapOld, which
 * saves one H.264 still to a temp file and converts it natively. Both paths do their socket work
 * while holding access to the host through HostInfo. disconnect and lostFocus drop the kept
 * socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraZmodo8104UVMobilePort extends CameraStubMpeg4 {
	static final String TAG = CameraZmodo8104UVMobilePort.class.getSimpleName();
	static final int DEFAULT_PORT = 8888;
	static final int CAPABILITIES = 17;
	public static final String CAMERA_ZMODO_8104_MOBILE			= "Zmodo DVR-8104UV Mobile Port";
	public static final String CAMERA_TALOS_H264_MOBILE			= "Talos H.264 DVR Mobile Port";
	public static final String CAMERA_CCTVFACTORY_DVR96XX			= "CCTVFACTORY DVR-96XX Mobile Port";
	public static final String CAMERA_EDR_H116_MOBILE			= "EDR-H116 Mobile Port";
	public static final String CAMERA_CCTVHOTDEALS_8108UV_MOBILE	= "CCTVHotDeals 8108UV DVR";
	public static final String CAMERA_MONACOR_DMR1840 = "Monacor DMR-1840";

	/**
	 * Each entry maps a brand and model to one of the model strings above, so that device is
	 * handled by this driver under that model.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-4000 Mobile Port", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("COP", "COP Security Inspire Blue Mobile Port", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo DVR-8108UV Mobile Port", CAMERA_ZMODO_8104_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR4004K Mobile Port", CAMERA_EDR_H116_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Linovision", "Linovision VEC-52xxHFVI", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Nava", "Nava LEXEYE-16S", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Sinocam", "Sinocam SN-HSP-7004B", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("NG", "NG IPC-8580AW", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
				new CameraProviderInterface.CompatibleMakeModel("Pulse Security", "Pulse NVR", CAMERA_CCTVHOTDEALS_8108UV_MOBILE),
		};			
		
	}
	
	int _iDefaultPort = DEFAULT_PORT;
	/**
	 * Socket kept open between getBitmap calls on the newer path; null means the next call
	 * connects and logs in again.
	 */
	Socket _sData = null;
	
	/**
	 * getLoginHeader copies this template, then fills the username at offset 60 (32 bytes), the
	 * password at 92 (16 bytes) and the channel byte at 113.
	 */
	static final byte[] LOGIN_HEADER = {
		0,0,0,0x70,	// 																0
		1,0,0,0,
		0x28,0,4,0,
		3,0,7,0,
		0x48,0,0x24,0,	// 															16
		0x30,0x30,0x30,0x31,
		0x30,0x30,0x30,0,
		0,0,0,0,
		0,0,0,0,
		0x4D,0x4F,0x42,0x49,	// 														36
		0x4C,0x45,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0x29,0,0x38,0,	// 															56
		0,0,0,0,	// username at 60
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,	// password at 92
		0,0,0,0,
		0,0,0,0,
		0,0,0,0,
		1,0,0,0,	// 																108
		0,0,0,0,	// camera instance at 113
	};

	int m_iCamInstance;

	public CameraZmodo8104UVMobilePort(CameraProviderInterface parentCpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(parentCpi, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		
		super.setCamInstance(strCamInstance);
		// Null or empty input selects channel 0; otherwise the string is read as 1-based, so "3"
		// becomes 2.
		m_iCamInstance = 0;
		if (strCamInstance != null && strCamInstance.length() > 0) {
			m_iCamInstance = StringUtils.toint(strCamInstance)-1;
		}
	}
	
	int getLoginHeader(byte[] buf) {
		// Copying the template first zeroes the username and password slots, so bytes left in a
		// reused buffer are never sent.
		System.arraycopy(LOGIN_HEADER, 0, buf, 0, LOGIN_HEADER.length);
		byte[] temp;
	
		temp = getUsername().getBytes();
		// Names longer than 32 bytes are cut; shorter ones leave the rest of the slot zero.
		System.arraycopy(temp, 0, buf, 60, Math.min(temp.length, 32));
		temp = null;
		
		temp = getPassword().getBytes();
		System.arraycopy(temp, 0, buf, 92, Math.min(temp.length, 16));
		temp = null;
		
		buf[113] = (byte)m_iCamInstance; // 0 based
		
		return LOGIN_HEADER.length;
	}
	
	/**
	 * One-shot path: opens a fresh socket, logs in, writes the first H.264 still fragment to a
	 * temp .raw file and converts it to a bitmap; returns null on a rejected login, a short read
	 * or any exception.
	 */
	Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap bitmap = null;
		Socket sock = null;
		OutputStream os = null;
		String strTempBmpFilename = null;
		
		try {
			byte[] buf = ResourceUtils.getReadBuf();
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (hi.startSynchronizedAccess() == null) return null;
			
			String strRawFilepath = null;
			boolean bGotStill = false;

			try {
				synchronized (hi) {

					sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
							_iDefaultPort, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);
					
					InputStream is = sock.getInputStream();
					os = sock.getOutputStream();
					
					int iSent = getLoginHeader(buf);
					os.write(buf, 0, iSent);
					
					
					int iRead = ResourceUtils.readIntoBuffer(is,buf,0,4);
					
					// Incorrect password giving response : 00 00 00 14
					
					if (iRead == 4 && buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0x14) {
						// Failure
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					} else if (iRead >= 4) {
						
						// A fourth header byte of 0x8C gives iStillSize 140; those 140 bytes are
						// read and dropped so the stream sits at the video data.
						if (buf[3] == (byte)0x8C) {
							
							// Raw h264 data begins
							int iStillSize = buf[3]&0xFF;
							
							iRead = ResourceUtils.readIntoBuffer(is,buf,0,iStillSize);
							// Returning here still runs both finally blocks, which release host
							// access and close the socket.
							if (iRead < iStillSize) return null;
							
							strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
							
							strRawFilepath = strTempBmpFilename+".raw";
							os = new FileOutputStream(strRawFilepath);
							
							if (H264Utils.readAndWriteH264StillFragment(is,os)) {
								// Success
								
								CloseUtils.close(os);
								os = null;
								
								// Closing the socket before the conversion frees the device while
								// the slower native step runs.
								CloseUtils.close(sock);
								sock = null;
								bGotStill = true;
							}
						}
					}
			
				}
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}

			if (bGotStill) {
				// Convert the saved still outside of the host access lock
				String strBitmapFilepath = strTempBmpFilename+".bmp";
				File fBitmap = new File(strBitmapFilepath);
				fBitmap.delete();
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
				// Native extraction is serialized on WebCamUtils.class, so it runs for only one
				// still at a time among callers using that lock.
				synchronized (WebCamUtils.class) {
					NativeLib nl = NativeLib.getNativeLib();

					int iRet = nl.extractRawH264StillToBmp(
							strRawFilepath,
							strBitmapFilepath,
							0);
					if (iRet == 0) {
						if (fBitmap.exists()) {
							bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
						}
					}
				}
			}

		} catch (OutOfMemoryError oome) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get zmodo image", ex);
		} finally {
			CloseUtils.close(os);
			CloseUtils.close(sock);
			if (strTempBmpFilename != null) {
				// Once borrowed, the temp name is handed back on every exit, success or failure.
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
	
		return bitmap;		
	}
	
	int _iTrimIFrame;

	/**
	 * Reads one packet: a 4-byte header whose first two bytes must be zero and whose last two give
	 * a big-endian length. For example, 00 00 01 2C gives 300; with pIsVideo non-null that is
	 * video, 24 prefix bytes are skipped and 276 go into bufSrc. Returns the payload length, -1
	 * for a bad header or a payload larger than bufSrc, and -10 for a short read.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pIsVideo) throws IOException {
		
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is,buf,0,4);
		int iLength;
		
		if (iRead >= 4 && (buf[0] == 0 && buf[1] == 0)) {
			iLength = buf[2]&0xFF;
			iLength<<=8;
			iLength |= buf[3]&0xFF;
			
			int iSkip = 0;
			
			if (pIsVideo != null) {
				// Packets of 128 bytes or less count as non-video and are read whole.
				pIsVideo.set(iLength <=128?false:true);
				if (iLength > 128) iSkip = 24;
			}
			
			if (iSkip > 0) {
				ResourceUtils.skipBytes(is, iSkip);
				iLength -= iSkip;
			}
			
			// The oversized payload is left unread, so the stream is off its packet boundary;
			// getBitmap drops the connection after any negative result.
			if (iLength > bufSrc.length) {
				return -1;
			}
			
			iRead = ResourceUtils.readIntoBuffer(is,bufSrc,0,iLength);
			if (iRead < iLength) iLength = -10;
			else {
				if (_iTrimIFrame > 0 && pIsVideo != null && pIsVideo.get()) {
					// If reading meant that we read a full index frame, then
					// we'll get rid of the last few bytes.
					if (bufSrc[4] == 0x67) {
						iLength -= _iTrimIFrame;
					}
				}
			}
		} else {
			iLength = -1;
		}
		
		return iLength;
	}
	/**
	 * The newer path keeps _sData open while the view is visible, so later calls go on reading the
	 * live stream without logging in again.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		boolean bNewConn = false;
		Bitmap bitmap = null;
		HostInfo hi;
		
		// option bit 32 forces the older still image method
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L)) {
			hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			
			if (hi.startSynchronizedAccess() == null) return null;
	
			try {
				synchronized (hi) {
					try {
						if (_sData == null) bNewConn = true;
						if (_sData == null) {
							_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
									_iDefaultPort, WebCamUtils.CONN_TIMEOUT,
									WebCamUtils.READ_TIMEOUT);

							InputStream is = _sData.getInputStream();
							OutputStream os = _sData.getOutputStream();
							
							byte[] buf = ResourceUtils.getReadBuf();
							int iSent = getLoginHeader(buf);
							os.write(buf, 0, iSent);
							
							
							// With pIsVideo null, no prefix is skipped and the login reply is read
							// whole.
							int iRead = getDataPacket(is, buf, null);
							
							
							// Incorrect password giving response : 00 00 00 14
							if (iRead < 0) {
								return null;
							} else if (iRead < 140) {
								// A 20-byte reply with byte 16 equal to 2 counts as a rejected
								// login, reported as HTTP 401; other short replies go on to
								// streaming.
								if (iRead == 20) {
									if (buf[16] == 0x02) {
										// Failure
										WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
										return null;
									}
								}
							}
						}
						
						if (_sData != null) {
							InputStream is = _sData.getInputStream();
							
							// Packets go straight into the array behind bbSrc, so decodeVideoFrame
							// reads them in place; one longer than that array ends the loop.
							ByteBuffer bbSrc = getVideoByteBuffer(100 * 1024);
							byte[] buf = bbSrc.array();
							
							if (!isCodecInited()) {
								setCodec(0, 0);
							}
					
							Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
							int iMaxTries = 100;
							// Non-video packets use up tries; the loop also stops on cancellation,
							// a read error or the first decoded bitmap.
							for (int i=0; i<iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
								
								int iLength = getDataPacket(is, buf, pIsVideo);
								if (iLength < 0) break;
								
								if (pIsVideo.get()) {
									if (bNewConn && buf[4] == 97) {
										// Skip non-key frames on a new connection
										i=0;
										continue;
									}
									
									bitmap = decodeVideoFrame(bbSrc,0,iLength,iScreenWidth, iScreenHeight);
									
									if (bitmap != null) {
										break;
									}
								}

							}
						}
						
					} catch (OutOfMemoryError oome) {
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", oome);
					} catch (Exception ex) {
						Log.d(TAG, "failed to get frame", ex);
					} finally {
						// The socket survives only after a decoded frame for a visible view;
						// failures, early returns and calls for a hidden view close it.
						if (bitmap == null || !bIsVisible) {
							disconnect();
						}
					}
				}
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}
		} else {
			// Used when newer decoding is off globally or option bit 32 is set for this camera.
			bitmap = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}

		
		return bitmap;
	}
	void disconnect() {
		CloseUtils.close(_sData);
		// A null _sData makes the next getBitmap reconnect, log in and skip frames whose fifth
		// byte is 97.
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {

		// Reachability is probed on _iDefaultPort, the same port used for frames.
		return canConnectPort(tppi,_iDefaultPort, false, false, true);
	}

	
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Builds text such as "The default Mobile Port is 8888" from getPortLabel and
			// getDefaultPort.
			StringBuilder sb = new StringBuilder();
			sb.append("The default ");
			sb.append(getPortLabel());
			sb.append(" is ");
			sb.append(getDefaultPort());
			return sb.toString();
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Mobile Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
