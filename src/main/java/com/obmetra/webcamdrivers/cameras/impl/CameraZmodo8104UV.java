/*
 * Fetches still frames and drives pan, tilt and zoom on a DVR that speaks a custom binary protocol
 * over TCP port 7777. A frame is fetched in four steps: log in on a control socket, open a second
 * data socket, select a channel on the control socket, then read length-prefixed H.264 packets
 * from the data socket. getBitmapOld opens fresh sockets on each call, writes the fragment to a
 * temp file and converts it with the native library. getBitmap keeps both sockets in fields
 * between calls, decodes in memory and sends a heartbeat on the control socket. PTZ commands reuse
 * that same control socket, so they only work while getBitmap holds a connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraZmodo8104UV extends CameraStubMpeg4 {
	public static final String CAMERA_ZMODO_8104 = "Zmodo DVR-8104UV";
	public static final String CAMERA_VISORTECH_8008 = "VisorTech DVR-8008 Server Port";
	public static final String CAMERA_CCTVHOTDEALS_8108UV = "CCTVHotDeals 8108UV Server Port";
	public static final String CAMERA_TALOS_H264 = "Talos H.264 DVR";
	public static final String CAMERA_EDR_H116_SERVER = "EDR-H116 Server Port";
	
    /**
     * Each entry pairs another make and model with one of the model names above, so those devices
     * are served by this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] cmms =
			new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-4000 Server Port", CAMERA_VISORTECH_8008),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR4004K", CAMERA_EDR_H116_SERVER),
				new CameraProviderInterface.CompatibleMakeModel("Android", "QQEye (2)", CAMERA_TALOS_H264),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Naway", CAMERA_TALOS_H264),
			};
		return cmms;
    }

	static final String TAG = CameraZmodo8104UV.class.getSimpleName();
    final static int CAPABILITIES = 285;
    
    final static int DEFAULT_PORT = 7777;
    
    /**
     * These persist between getBitmap calls, and a null _sData is what triggers a fresh login
     * handshake. disconnect() closes and nulls both. Code that talks on _sControl locks on it, so
     * a PTZ command and the heartbeat never interleave.
     */
    Socket _sControl=null;
    Socket _sData=null;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Recommend you use the Mobile Port driver instead. The default Server Port is 7777.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
    }
    
	public CameraZmodo8104UV(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		// The fixed root, not the raw argument, is what every socket connect uses as its host.
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	int m_iCamInstance;
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the 1-based instance string to a 0-based channel, and null or empty gives 0;
		// for example "3" gives 2. The value is written at byte 10 of SET_CHANNEL.
		m_iCamInstance = 0;
		if (strCamInstance != null && strCamInstance.length() > 0)
			m_iCamInstance = StringUtils.toint(strCamInstance)-1;
	}

	/**
	 * Per-call path that returns null on any failure. The finally block always closes whatever
	 * sockets are still open and returns the borrowed temp filename.
	 */
	Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		Socket sControl=null;
		Socket sData=null;
		String strTempBmpFilename = null;
		String strBitmapFilepath;
		File fBitmap; 
		OutputStream os = null;
		String strRawFilepath = null;
		BitmapFactory.Options options;
		
		try {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
	        // If access to the host cannot be started, nothing is fetched and null is returned.
	        if (hi.startSynchronizedAccess() != null) {
				try {
				synchronized (hi) {

				final byte[] bufTmp = ResourceUtils.getReadBuf();
		        sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 7777, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		        InputStream is = sControl.getInputStream();
		        OutputStream out = sControl.getOutputStream();
		        
				// The shared read buffer may still hold earlier bytes, so the 36-byte login packet
				// is zeroed first. The username is cut to 8 bytes at offset 20, and the password
				// starts at offset 28.
				Arrays.fill(bufTmp, 0, 36, (byte)0);
				bufTmp[0] = 3;
				bufTmp[2] = 2;
				bufTmp[8] = 4;
				bufTmp[16] = 16;
				byte[] buf = getUsername().getBytes();
				System.arraycopy(buf, 0, bufTmp, 20, Math.min(buf.length, 8));
				buf = getPassword().getBytes();
				System.arraycopy(buf, 0, bufTmp, 28, buf.length);
				out.write(bufTmp, 0, 36);
				int iRead = is.read(bufTmp);
				// A reply shorter than 20 bytes, or one with a zero at byte 16, leaves
				// strTempBmpFilename null, so the conversion step below is skipped.
				if (iRead >= 20 && bufTmp[16] != 0) {
					// the stream comes over a second connection
					sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 7777, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = sData.getInputStream();
					OutputStream osData = sData.getOutputStream();
					System.arraycopy(DATA_HEADER, 0, bufTmp, 0, DATA_HEADER.length);
					osData.write(bufTmp, 0, DATA_HEADER.length);
					// The reply to the data header is read and discarded.
					isData.read(bufTmp);

					// One more control reply is consumed and discarded before the channel is
					// selected.
					iRead = is.read(bufTmp);
					System.arraycopy(SET_CHANNEL, 0, bufTmp, 0, SET_CHANNEL.length);
					bufTmp[10] = (byte)m_iCamInstance;
					out.write(bufTmp, 0, SET_CHANNEL.length);
					iRead = is.read(bufTmp);
					if (iRead < 0) {
						return null;
					}

					// The borrowed name is the base for both files: name + ".raw" for the fragment
					// and name + ".bmp" for the converted image.
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilepath = strTempBmpFilename + ".raw";
					os = new FileOutputStream(strRawFilepath, false);
					if (H264Utils.readAndWriteH264StillFragment(isData, os, 40000,0) == false) {
						return null;
					}
					
					// Closing and nulling the sockets here frees the host before the slower native
					// conversion, and it turns the finally block's close calls into no-ops.
					CloseUtils.close(os);
					os = null;
					CloseUtils.close(sData);
					sData = null;
					CloseUtils.close(sControl);
					sControl = null;
				}
				
				}// synchronized
				} finally {
					hi.endSynchronizedAccessViaUrlRoot();
				}

				if (strTempBmpFilename != null) {
					strBitmapFilepath = strTempBmpFilename + ".bmp";
					fBitmap = new File(strBitmapFilepath);
					// A stale BMP from an earlier use of the same name is deleted, so the exists()
					// check reflects only this conversion.
					fBitmap.delete();
					options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					// Native conversion is serialized across the process by locking on
					// WebCamUtils.class. The file is decoded only when the call returns 0 and the
					// BMP exists.
					synchronized (WebCamUtils.class) {
						NativeLib nl = NativeLib.getNativeLib();
						if (nl.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0 && fBitmap.exists())
							output = BitmapFactory.decodeFile(strBitmapFilepath, options);
					}
				}
	        }// startSynchronizedAccess != null

        } catch (OutOfMemoryError oom) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oom);
			
        } catch (Exception e) {
        	Log.d(TAG, "failed to get zmodo image", e);
        	
        } finally {
		    CloseUtils.close(os);
		    CloseUtils.close(sData);
		    CloseUtils.close(sControl);
		    if (strTempBmpFilename != null)
		    	H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
        }
        	
		return output;
	}

    /**
     * Reads a 16-byte header whose first four bytes hold the little-endian type, then a separate
     * 4-byte little-endian length, then that many payload bytes into bufSrc. An iExpectType of -1
     * accepts any type. The result is the payload length, or -1, -3, -9, -10 for a short header, a
     * short length, a payload too big for bufSrc, or a short payload, and -2 for a type mismatch.
     * A zero-length payload returns 0.
     */
    int getControlPacket(final InputStream is, final int iExpectType, final byte[] bufSrc) throws IOException {
		final byte[] bufTmp = ResourceUtils.getReadBuf();

		final int iFullHeaderLen = 16;

		int iRead = ResourceUtils.readIntoBuffer(is, bufTmp, 0, iFullHeaderLen);
		if (iRead < iFullHeaderLen) {
			return -1;
		}
		// The type must be taken now, because the length read below overwrites the same buffer
		// bytes.
		int iType = ByteUtils.convert4BytesLittleEndianToInt(bufTmp, 0);
		
		iRead = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 4);
		if (iRead < 4) {
			return -3;
		}
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufTmp, 0);
		if (iLength > bufSrc.length) {
			return -9;
		}
		
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength) {
			return -10;
		}
		
		// The type is checked only after the payload has been read, so even a mismatch leaves the
		// stream at the start of the next packet.
		if (iType != iExpectType && iExpectType != -1) {
			return -2;
		}
		
		return iLength;
	}

	/**
	 * Discards a 16-byte header, reads a 4-byte little-endian length and subtracts 4 from it. If
	 * more than 12 bytes remain, 12 are skipped before the payload is read. For example, a field
	 * of 1016 gives 1012, and after the skip 1000 bytes are read and returned. The codes are -1,
	 * -3, -9 and -10 as in getControlPacket, plus -4 for a short skip.
	 */
	int getDataPacket(final InputStream is, final byte[] bufSrc) throws IOException {
		final byte[] bufTmp = ResourceUtils.getReadBuf();

		int iSkipSize = 12;
		int iRead = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 16);
		if (iRead < 16) {
			return -1;
		}
		
		iRead = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 4);
		if (iRead < 4) {
			return -3;
		}
		
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufTmp, 0);
		
		iLength -= 4;
		if (iLength > iSkipSize) {
			iRead = ResourceUtils.skipBytes(is, iSkipSize);
			if (iRead < iSkipSize) {
				return -4;
			}
			// iRead is 12 here, because a shorter skip has already returned -4.
			iLength -= iRead;
		}
		if (iLength > bufSrc.length) {
			return -9;
		}
		
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength) {
			return -10;
		}
		
		return iLength;
	}
	
	/**
	 * Written first on every new data socket. It is always copied into the read buffer before
	 * writing, so the static array is never sent directly.
	 */
	final static byte[] DATA_HEADER = new byte[24];
	static {
		DATA_HEADER[0] = 30;
		DATA_HEADER[2] = 2;
		DATA_HEADER[4] = 1;
		DATA_HEADER[8] = 4;
		DATA_HEADER[16] = 4;
		DATA_HEADER[22] = 2;
	}
	
	/**
	 * Used as a template: each send copies it into bufTmp and sets byte 10 on the copy, so the
	 * static array keeps its contents.
	 */
	final static byte[] SET_CHANNEL = new byte[20];
	static {
		SET_CHANNEL[0] = 6;
		SET_CHANNEL[2] = 3;
		SET_CHANNEL[4] = 3;
		SET_CHANNEL[8] = 4;
	}
	
	/**
	 * Written as-is on the control socket after a frame is decoded while the view is visible.
	 */
	final static byte[] HEARTBEAT = new byte[20];
	static {
		HEARTBEAT[0] = 28;
		HEARTBEAT[2] = 2;
		HEARTBEAT[4] = 23;
		HEARTBEAT[8] = 2;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The per-call path is used when the newer-code flag is off or option bit 32 is set.
		if (H264Utils.g_bUseNewerQseeCode == false || isOptionSet(32L))
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hi.startSynchronizedAccess() == null)
        	return null;
	
        try {
		synchronized (hi) {
	        // The body runs at most once, because every path ends in return or break. A break
	        // leads past the loops to the final return null, after the inner finally has
	        // disconnected.
	        for (;true;) {
				try {
					// The handshake runs only when no data socket is held. Login expects a reply
					// of type 0x00020003: a negative result aborts the attempt, and a zero-length
					// reply counts as rejected credentials.
					if (_sData == null) {
						_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 7777, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				        InputStream is = _sControl.getInputStream();
				        OutputStream os = _sControl.getOutputStream();
				
						final byte[] bufTmp = ResourceUtils.getReadBuf();
				        
						Arrays.fill(bufTmp, 0, 36, (byte)0);
						bufTmp[0] = 3;
						bufTmp[2] = 2;
						bufTmp[8] = 4;
						bufTmp[16] = 16;
						byte[] buf = getUsername().getBytes();
						System.arraycopy(buf, 0, bufTmp, 20, Math.min(buf.length, 8));
						buf = getPassword().getBytes();
						System.arraycopy(buf, 0, bufTmp, 28, buf.length);
						os.write(bufTmp, 0, 36);
	
						int iRead = getControlPacket(is, 0x00020003, bufTmp);
						if (iRead < 0)
							break;
						
						if (iRead == 0) {
							// login rejected: report 401 Unauthorized
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}

						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 7777, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						_sData.getInputStream();
						OutputStream osData = _sData.getOutputStream();
						
						System.arraycopy(DATA_HEADER, 0, bufTmp, 0, DATA_HEADER.length);
						osData.write(bufTmp, 0, DATA_HEADER.length);
						
						// The 100 ms pause, skipped when the thread is cancelled, lets the control
						// socket's pending reply arrive. That reply is drained and discarded, so
						// the next getControlPacket reads the reply to SET_CHANNEL.
						if (WebCamUtils.isThreadCancelled() == false)
							Thread.sleep(100);
						
						if (is.available() > 0)
							iRead = is.read(bufTmp);
						
						System.arraycopy(SET_CHANNEL, 0, bufTmp, 0, SET_CHANNEL.length);
						bufTmp[10] = (byte)m_iCamInstance;
						os.write(bufTmp, 0, SET_CHANNEL.length);

						iRead = getControlPacket(is, -1, bufTmp);
						if (iRead < 0)
							break;
					}
					
					if (_sData != null) {
						InputStream is = _sData.getInputStream();
						// Payloads larger than 320*480 = 153600 bytes make getDataPacket return
						// -9, which ends this attempt.
						ByteBuffer bbSrc = getVideoByteBuffer(320*480);
						byte[] bufSrc = bbSrc.array();
						
						if (isCodecInited() == false)
							setCodec(0, 0);
						
						// Up to 20 data packets are read per call. Packets without the start code,
						// and start-code packets that fail to decode, each use up a try.
						int maxTries = 20;
						for (int iRetry=0; iRetry < maxTries; iRetry++) {
							if (WebCamUtils.isThreadCancelled())
								break;
							final int iLength = getDataPacket(is, bufSrc);
							if (iLength < 0)
								break;
							
							// only packets starting with an H.264 start code are decoded
							if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 0 && bufSrc[3] == 1) {
								output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
								if (output == null)
									continue;
								
								// If the byte after the start code is 0x67, or the view is not
								// visible, the frame is returned without the heartbeat exchange.
								if (bufSrc[4] == 0x67 || bIsVisible == false)
									break;

								// keep the control connection alive; a second reply packet may be pending
								synchronized (_sControl) {
									InputStream isControl = _sControl.getInputStream();
									OutputStream osControl = _sControl.getOutputStream();
									osControl.write(HEARTBEAT);
									// One reply is read, and a second only if bytes are already
									// waiting. Any failure disconnects, but the decoded frame is
									// still returned, and the next call logs in again.
									int iRead = getControlPacket(isControl, -1, bufSrc);
									if (iRead < 0)
										disconnect();
									else if (isControl.available() > 0 && getControlPacket(isControl, -1, bufSrc) < 0)
										disconnect();
								}
								break;
							}
						}// data read
					}// check control
				} catch (OutOfMemoryError oom) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", oom);
					
				} catch (Exception e) {
		        	Log.d(TAG, "failed to get frame", e);
		        	
				} finally {
					// The sockets stay open between calls only when a frame was produced and the
					// view is visible. Otherwise the next call starts a new handshake.
					if (output == null || bIsVisible == false) {
						disconnect();
					}
				}
		
		        return output;
			}// always true
		}// synchronized
        } finally {
        	hi.endSynchronizedAccessViaUrlRoot();
    	}
			
		return null;
	}

	/**
	 * Data is closed before control. Nulling _sData is what makes the next getBitmap log in again.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	int getChannelIndex() {
		// Converts the 1-based m_strCamInstance to 0-based for PTZ packets; for example "2" gives
		// 1.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		--iCamInstance;
		return iCamInstance;
	}
	
    /**
     * Builds a 24-byte packet with bStart at byte 8, the channel at byte 10 and the three command
     * bytes at 20 to 22, then sends it and reads one reply of any type. If _sControl is null, the
     * synchronized statement throws NullPointerException, which is caught and yields false.
     * Otherwise the result is true whenever the write and the read complete without throwing.
     */
    boolean sendPtz(byte bStart, byte bCmdPtz1, byte bCmdPtz2, byte bParam) {
        boolean bRet = false;
        
    	try {
        byte[] bufTmp = new byte[256];
        Arrays.fill(bufTmp, 0, 24, (byte)0);
        bufTmp[0] = 3;
        bufTmp[2] = 5;
        bufTmp[4] = (byte)(128|5);
        bufTmp[8] = bStart;
        bufTmp[10] = (byte)getChannelIndex();
        bufTmp[16] = 4;
        bufTmp[20] = bCmdPtz1;
        bufTmp[21] = bCmdPtz2;
        bufTmp[22] = bParam;
        
			synchronized (_sControl) {
				_sControl.getOutputStream().write(bufTmp, 0, 24);
				InputStream is = _sControl.getInputStream();
				getControlPacket(is, -1, bufTmp);
				bRet = true;
			}
    	} catch (Exception e) {
    		bRet = false;
    	}
             
        return bRet;
    }

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number goes in the parameter byte, sent with start byte 4.
		return sendPtz((byte)4, (byte)3, (byte)2, (byte)iPreset);
    }

	@Override
	public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;
        byte bCmdPtz = -1;
        
        // Up maps to 0, Down to 1, Left to 2 and Right to 3. Any other direction leaves -1, so
        // nothing is sent and false is returned. Key down uses start byte 4.
        switch (pan) {
        case Left:
        	bCmdPtz = 2;
        	break;
        case Right:
        	bCmdPtz = 3;
        	break;
        case Up:
        	bCmdPtz = 0;
        	break;
        case Down:
        	bCmdPtz = 1;
        	break;
        }
        
        if (bCmdPtz != -1) {
        	bRet = sendPtz((byte)4, (byte)1, bCmdPtz, (byte)0x20);
        }
        
        return bRet;
    }

	@Override
    public boolean panKeyUp(PanDirection pan) {
        boolean bRet = false;
        byte bCmdPtz = -1;
        
        // Same direction codes as panKeyDown, sent with start byte 8 for key release.
        switch (pan) {
        case Left:
        	bCmdPtz = 2;
        	break;
        case Right:
        	bCmdPtz = 3;
        	break;
        case Up:
        	bCmdPtz = 0;
        	break;
        case Down:
        	bCmdPtz = 1;
        	break;
        }
        
        if (bCmdPtz != -1) {
        	bRet = sendPtz((byte)8, (byte)1, bCmdPtz, (byte)0x20);
        }
        
        return bRet;
    }

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bRet = false;
        byte bCmdPtz = -1;
        
        // IN maps to 5 and OUT to 4 under command group 2. Key down sends start byte 4, and
        // zoomKeyUp sends the same codes with 8.
        switch (dir) {
        case IN:
        	bCmdPtz = 5;
        	break;
        case OUT:
        	bCmdPtz = 4;
        	break;
        }
        
        if (bCmdPtz != -1) {
        	bRet = sendPtz((byte)4, (byte)2,bCmdPtz, (byte)0x20);
        }
        
        return bRet;
    }

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        boolean bRet = false;
        byte bCmdPtz = -1;
        
        switch (dir) {
        case IN:
        	bCmdPtz = 5;
        	break;
        case OUT:
        	bCmdPtz = 4;
        	break;
        }
        
        if (bCmdPtz != -1) {
        	bRet = sendPtz((byte)8, (byte)2, bCmdPtz, (byte)0x20);
        }
        
        return bRet;
    }

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the fixed port 7777, the same port every socket in this class connects to.
		return canConnectPort(tcpProbeInfo, 7777, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
