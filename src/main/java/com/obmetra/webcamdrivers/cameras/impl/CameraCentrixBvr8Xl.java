/*
 * Pulls frames from a DVR using a control connection kept in the shared HostInfo and a data
 * connection kept in this object between calls. When the control socket is missing, getBitmap
 * sends a welcome packet and then a login, expecting reply types 0x511 and 0x4506 through
 * getControlPacket, and stores 4 bytes from the login reply. When the data socket is missing, it
 * opens one and sends a 64-byte request carrying those 4 bytes, the camera mask and a CRC-32.
 * After releasing the host lock, it reads up to 75 packets through getDataPacket, passing audio
 * packets to playback and decoding video packets until one yields a bitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.ChecksumUtils;
import com.obmetra.common.CloseUtils;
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
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraCentrixBvr8Xl extends CameraStubMpeg4 {

	public static final String CAMERA_CENTRIX_BVR8XL = "Centrix BVR8XL";
	static final int CAPABILITIES = 4113;
	static final int DEFAULT_PORT = 3357;
	static final String TAG = CameraCentrixBvr8Xl.class.getSimpleName();		

	/**
	 * Sent as is to open the control session; the reply must have type 0x511.
	 */
	static final byte [] CONTROL_WELCOME = { 0x05, 0x11, 0x00, 0x00 };
	/**
	 * Header of the 44-byte login packet; its first two bytes match the reply type 0x4506 that
	 * getBitmap then requires.
	 */
	static final byte [] CONTROL_LOGIN = { 0x45, 0x06, 0x28, 0x00 };

	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); 
		}
		public String getComment() {
			return String.format("Default %1$s is %2$d", getPortLabel(), getDefaultPort());
		}
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Ctrl Port";
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}

	}

	/**
	 * First 4 bytes of the 64-byte data-socket request, followed by the 4 bytes saved from the
	 * control login.
	 */
	static final byte [] DATA_LOGIN_PREFIX = { 0x03, (byte) 0xCF, (byte) 0xFA, (byte) 0xDB };

	/**
	 * Zero-based camera index; it becomes 0 when StringUtils.toint falls back to 1.
	 */
	int m_iCamInstance;

	public CameraCentrixBvr8Xl(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);		
	}

	@Override
	public void setCamInstance(String strCamInstance) {		
		super.setCamInstance(strCamInstance);
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}


	/**
	 * Data socket kept open across getBitmap calls; null means the next call reconnects and treats
	 * the stream as new.
	 */
	Socket _sData;


	/**
	 * Reads a control reply into the start of buf and returns its payload length, or a negative
	 * code. The codes are -1 for a header shorter than 4 bytes, -2 for an unexpected type, -100
	 * when byte 2 is 0xFF, -9 when the payload would not fit in buf and -10 for a short payload.
	 * An iExpectedType of -1 accepts any type. The payload overwrites the header, so only the
	 * returned length tells callers how much of buf is valid.
	 */
	int getControlPacket(InputStream is, byte [] buf, int iExpectedType) throws IOException {
		int iResult = -1;
		int iLength = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if (iLength >= 4) {
			// Bytes 0-1 are the big-endian type and bytes 2-3 the big-endian payload length; for
			// 05 11 00 10 the type is 0x511 and 16 payload bytes follow.
			int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
			if (iExpectedType == -1 || iType == iExpectedType) {
				if (buf[2] == -1) {
					// auth error
					iResult = -100;					
				}
				else {
					int iDataLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
					if (iDataLength > buf.length) {
						iResult = -9;
					}
					else {
						iLength = ResourceUtils.readIntoBuffer(is, buf, 0, iDataLength);
						if (iLength < iDataLength) {
							iResult = -10;
						}
						else {
							iResult = iLength;
						}
					}
				}
			}
			else {
				iResult = -2;				
			}
		}
		return iResult;
	}

	/**
	 * Reads one data packet into bufSrc and returns its payload length. It sets pType to the
	 * 4-byte code only when the header starts with 00 00 01. It returns -1 for a short or
	 * unprefixed header, -8 when the skip falls short, -9 when the payload exceeds bufSrc and -10
	 * for a short read.
	 */
	int getDataPacket(InputStream is, byte [] bufSrc, Ptr<Integer> pType) throws IOException {
		int iResult = -1;

		// The 6-byte header goes into the ResourceUtils read buffer, so bufSrc receives only
		// payload.
		byte [] buf = ResourceUtils.getReadBuf();
		int iLength = ResourceUtils.readIntoBuffer(is, buf, 0, 6);
		if (iLength >= 6 && buf[0] == 0 && buf[1] == 0 && buf[2] == 1) {
			int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			pType.set(iType);
			// Bytes 4-5 give the big-endian length of everything after the header, including the
			// skipped bytes subtracted below.
			iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 4);
			if (iType == 0x1BA) {
				// -- not sure what value to ignore here
				iLength = 8;
			}

			int iSkip = 0;
			// Codes 0x1C0 to 0x1DF, handled as audio by getBitmap, drop 12 leading bytes. Codes
			// 0x1E0 to 0x1FF, handled as video, drop 13. For type 0x1E0 with length 1000, 13 bytes
			// are skipped and 987 are read.
			if ((iType & 0xFFE0) == 0x1C0) {
				iSkip = 12;
			}
			else if ((iType & 0xFFE0) == 0x1E0) {
				iSkip = 13;				
			}
			
			if (iSkip > 0) {
				int iSkipped = ResourceUtils.skipBytes(is, iSkip);
				if (iSkipped < iSkip) { return -8; }
				iLength -= iSkipped;
			}
			
			if (iLength > bufSrc.length) {
				iResult = -9;
			}
			else {
				int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
				iResult = iRead;
				if (iRead < iLength) {
					iResult = -10;
				}				
			}
		}
		return iResult;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

  		Bitmap bmp = null;
  		
  		try {

  			// Recorded before any reconnect, so the decode loop knows whether this call opened the
  			// data socket.
  			boolean bNewConn = (_sData == null);

  			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
  			if (hostInfo.startSynchronizedAccess() == null) { return null; }
  			try {
  				synchronized (hostInfo) {

  					byte [] buf = ResourceUtils.getReadBuf();

  					Ptr<String> pstrHost = new Ptr<String>();
  					Ptr<Integer> pPort = new Ptr<Integer>();
  					Ptr<Boolean> pbUseSsl = new Ptr<Boolean>();
  					int iDefaultPort;

  					iDefaultPort = getProvider().getDefaultPort();

  					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pstrHost, pPort, pbUseSsl);

  					// The control session lives in HostInfo rather than in this object, so it
  					// survives disconnect() and is released only through logout.
  					if (hostInfo._sControl == null) {

  						hostInfo._sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), pPort.get(), pbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
  						InputStream isControl = hostInfo._sControl.getInputStream();
  						OutputStream osControl = hostInfo._sControl.getOutputStream();


  						// -- send 0x0511 (must receive 0x0511)
  						osControl.write(CONTROL_WELCOME);
  						int iExpectedType = 0x511;
  						int iLength = getControlPacket(isControl, buf, iExpectedType); 						
  						
  						// Any non-negative length passes, including an empty payload.
  						if (iLength < 0) {
  	  						return null;
  	  					}  						

  						// -- auth packet (must receive 0x4506)
  						System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);
  						// Username from byte 4 and password from byte 24, each in a zero-padded
  						// 20-byte field, giving 44 bytes in total.
  						Arrays.fill(buf, 4, 40, (byte)0);
  						byte [] usernameBytes = getUsername().getBytes();
  						System.arraycopy(usernameBytes, 0, buf, 4, usernameBytes.length);
  						byte [] passwordBytes = getPassword().getBytes();
  						System.arraycopy(passwordBytes, 0, buf, 4+20, passwordBytes.length);
  						osControl.write(buf, 0, 4+40);

  						iExpectedType = 0x4506;  						
  						iLength = getControlPacket(isControl, buf, iExpectedType); 						
  						// The auth-error code is reported as HTTP 401 through the
  						// last-URL-response record before giving up.
  						if (iLength == -100) {
  							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
  							return null;
  						}
  						else if (iLength < 4) {
  							return null;
  						}

  						// These 4 login-reply bytes are echoed in each later data-socket request
  						// made with this HostInfo.
  						hostInfo._miscBytes = new byte [4];
  						System.arraycopy(buf, 0, hostInfo._miscBytes, 0, hostInfo._miscBytes.length);						
  					}

  					if (hostInfo._sControl != null && _sData == null) {
  						
  						// The data port defaults to the control port minus one, so 3357 gives
  						// 3356, unless the Data override parses.
  						int iDataPort = pPort.get() - 1;
  						String strDataPortOverride = getPortOverrides().get("Data");
  						iDataPort = StringUtils.toint(strDataPortOverride, iDataPort);
  						iDataPort = WebCamUtils.getRealPort(iDataPort, pbUseSsl);

  						_sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iDataPort, pbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
  						OutputStream osData = _sData.getOutputStream();

  						Arrays.fill(buf, 0, 64, (byte)0);
  						System.arraycopy(DATA_LOGIN_PREFIX, 0, buf, 0, DATA_LOGIN_PREFIX.length);
  						System.arraycopy(hostInfo._miscBytes, 0, buf, 4, hostInfo._miscBytes.length);

  						// -- bitmask for camera
  						buf[10] = (m_iCamInstance >= 8 ? (byte)(1 << (m_iCamInstance - 8)) : 0);
  						// Camera mask in big-endian order: index 2 sets buf[11] to 4, and index 9
  						// sets buf[10] to 2.
  						buf[11] = (m_iCamInstance < 8 ? (byte)(1 << m_iCamInstance) : 0);

  						// buf[19] is fixed at 3; all other bytes up to 59 stay zero from the fill.
  						buf[19] = 0x3;

  						// CRC-32 of bytes 0 to 59, stored low byte first in bytes 60 to 63.
  						long checksum = ChecksumUtils.calculateCrc32(buf, 0, 64-4);
  						buf[60] = (byte)((checksum) & 0xff);
  						buf[61] = (byte)((checksum >> 8) & 0xff);
  						buf[62] = (byte)((checksum >> 16) & 0xff);
  						buf[63] = (byte)((checksum >> 24) & 0xff);
  						
  						osData.write(buf, 0, 64);
  						
  						// The codec is set up only after a data socket has been opened and logged
  						// in.
  						if (!isCodecInited()) {
	        				setCodec(0, 0);  							
  						}
  						
  					}
  				}
  			}
  			finally {
  				hostInfo.endSynchronizedAccessViaUrlRoot();
  			}
  			

  			
  			// Reading happens after the host lock is released and uses this object's own data
  			// socket.
  			if (_sData != null) {
  				
  				InputStream isData = _sData.getInputStream();
  				
  				ByteBuffer bbSrc;
  				// Requests a 153600-byte video buffer; getDataPacket returns -9 for payloads
  				// larger than the returned array.
  				int iMaxLength = 640 * 480 / 2;
  				bbSrc = getVideoByteBuffer(iMaxLength);
  				byte [] bufSrc = bbSrc.array();
  				
				int iLength = 0;
				
				Ptr<Integer> pType = new Ptr<Integer>();
				
				// At most 75 packets per call; if none decodes, bmp stays null and the finally
				// block drops the data socket.
				int iLoops = 75;
				for (int i = 0; i < iLoops; i++) {
					if (WebCamUtils.isThreadCancelled()) { break; }
					
					iLength = getDataPacket(isData, bufSrc, pType);
					// Any packet error ends the call, and the finally block then closes the data
					// socket so the next call starts fresh.
					if (iLength < 0) {
						return null;
					}
					
					int iType = pType.get();
					
					if ((iType & 0xFFE0) == 0x1C0) {

						// _audio is rechecked under _audioLock before use, and the cast expects
						// the AudioPushBlocks type that createAudio returns.
						if (_audio != null) {
							synchronized (_audioLock) {
								if (_audio != null) {
									((AudioPushBlocks)_audio).addPlaybackBlock(bufSrc, 0, iLength);
								}
							}			
						}
					}
					// -- on a new connection, start decoding at an SPS NAL unit (0x67)
					else if ((iType & 0xFFE0) == 0x1E0 && (!bNewConn || bufSrc[4] == 0x67)) {
						// -- decode
						int iSrcOffset = 0;
						// A null result keeps the loop reading further packets.
						bmp = decodeVideoFrame(bbSrc, iSrcOffset, iLength, iScreenWidth, iScreenHeight);
						if (bmp != null) {
							// -- we did it, we are done
							break;
						}
					}	
				}				
  			}

  		}
  		catch (OutOfMemoryError e) {
  			LastBitmapCache.clearCache();
  			System.gc();
  			Log.e(TAG, "OutOfMemoryError", e);							
  		}
  		catch (Exception e) {
  			Log.d(TAG, "failed to get frame", e);
  		}
  		finally {
  			// The data socket is kept only when a frame was produced and the view is visible, so
  			// the next call continues the same stream without a new data-port login.
  			if (bmp == null || !bIsVisible) {
  				disconnect();
  			}
  		}

  		return bmp;
  	}
	
	/**
	 * Closes only the data socket; the control session in HostInfo stays for later calls.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;		
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			// Shared control state is closed while holding the same lock that getBitmap takes
			// around its connection setup.
			hostInfo.close();
		}		
		super.logout();
	}
	
	@Override
	public AudioStub createAudio() {
		// getBitmap casts _audio to AudioPushBlocks when passing audio packets, and this G711
		// instance has that type.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);
		return audio;
	}	

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only DEFAULT_PORT, the control port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}	
	
}
