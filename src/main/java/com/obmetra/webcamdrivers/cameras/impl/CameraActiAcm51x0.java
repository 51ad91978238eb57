/*
 * Fetches single video frames from an ACTi camera over its own binary TCP protocol, which uses
 * three sockets: a main control port, a second control port and a data port. Every message is a
 * 12-byte header ("ACTi", then little-endian type and payload length) followed by the payload, and
 * getPacket is the single reader for all three sockets. On the first getBitmap call the driver
 * logs in on the control socket with MD5-hex credentials and receives a session id. It then signs
 * that session in on the data and second control sockets. Later calls reuse the sockets,
 * reassemble data packets into frames and send a keep-alive on the second control socket, and
 * lostFocus closes everything so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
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

public class CameraActiAcm51x0 extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_ACM51x0 = "ACTi CAM-51x0";
	static final int CAPABILITIES = 1;
	static final int DEFAULT_PORT = 6000;
	static final String TAG = CameraActiAcm51x0.class.getSimpleName();

	/**
	 * Main control socket; when null, getBitmap treats the session as gone and repeats the full
	 * login and sign-in sequence.
	 */
	Socket _sControl;
	/**
	 * Second control socket, used only for the sign-in, the 0x21 request and periodic keep-alives.
	 */
	Socket _sControl2;
	Socket _sData;
	/**
	 * Data packets read since the last keep-alive reply; once it exceeds 10, the next loop pass
	 * sends a keep-alive.
	 */
	int _iFramesWithoutKeepAlive;
	
	public CameraActiAcm51x0(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns the value of ResourceUtils.readIntoBuffer for the payload written at
	 * bufSrc[iOffset]. Returns -1 if fewer than 12 header bytes arrive or the magic is not "ACTi",
	 * and -9 if the payload would pass maxLength.
	 */
	int getPacket(InputStream is,byte[] bufSrc,int iOffset,int maxLength,Ptr<Integer> pType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iReadableBytes = 0;
		if ((iReadableBytes = ResourceUtils.readIntoBuffer(is, buf, 0, WELCOME_PACKET_SIZE)) >= WELCOME_PACKET_SIZE) {
			if (buf[0] == 'A' && buf[1] == 'C' && buf[2] == 'T' && buf[3] == 'i') {
				// Header layout: bytes 0-3 magic, 4-7 packet type, 8-11 payload length, all
				// little-endian.
				int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
				int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
				// The type is stored before the bounds check, so pType is updated even when -9 is
				// returned.
				if (pType != null)
					pType.set(iType);
				
				// do bounds check
				if (iOffset + iLength > maxLength)
					return -9;
				iReadableBytes = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
				return iReadableBytes;
			} else
				return -1;
		} else
			return -1;
	}
	

	/**
	 * Header template; callers copy it and then patch the type at offset 4 and the length at
	 * offset 8.
	 */
	static final byte[] CONTROL_WELCOME_PACKET = {'A','C','T','i',0,0,0,0,0,0,0,0};
	static final int WELCOME_PACKET_SIZE = CONTROL_WELCOME_PACKET.length;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		// If access cannot be started, return at once without touching the sockets or the
		// unlocking finally below.
		if (hostInfo.startSynchronizedAccess() == null)
			return null;
		
		Ptr<Integer> pType;
		Bitmap bm = null;
		try {
			synchronized (hostInfo) {
				try {
					// issue the initial login request to the server
					if (_sControl == null) {
						// Reached only when there is no session, so all three sockets and the
						// whole handshake are created together.
						_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						
						InputStream is = _sControl.getInputStream();
						OutputStream os = _sControl.getOutputStream();
	
						// create a secondary control port and connect to it, which does a different but
						// required "sign in" procedure
						Ptr<String> pHost = new Ptr<String>();
						Ptr<Integer> pPort = new Ptr<Integer>();
						Ptr<Boolean> pIsSsl = new Ptr<Boolean>();
						WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, pIsSsl);
	    				// Example: with the default 6000, the second control port is 6001 and the
	    				// data port is 6002, unless the "Control 2" or "Data" overrides (the names
	    				// CameraProvider reports) set them.
	    				int iPort = pPort.get() + 1;
	    				iPort = StringUtils.toint(getPortOverrides().get("Control 2"), iPort);
	    				iPort = WebCamUtils.getRealPort(iPort, pIsSsl);
						_sControl2 = WebCamUtils.createSocketAndConnect(pHost.get(), iPort, pIsSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isC2 = _sControl2.getInputStream();
						OutputStream osC2 = _sControl2.getOutputStream();
						
						iPort = pPort.get() + 2;
	    				iPort = StringUtils.toint(getPortOverrides().get("Data"), iPort);
	    				iPort = WebCamUtils.getRealPort(iPort, pIsSsl);
						_sData = WebCamUtils.createSocketAndConnect(pHost.get(), iPort, pIsSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isD = _sData.getInputStream();
						OutputStream osD = _sData.getOutputStream();
						
						// send the initial request
						os.write(CONTROL_WELCOME_PACKET);
		
						// get the response
						byte[] buf = ResourceUtils.getReadBuf();
						int iReadableBytes = -1;
						pType = new Ptr<Integer>();
						
						// should be an ACTi packet carrying the session id
						if ((iReadableBytes = getPacket(is, buf, 0, buf.length, pType)) >= 4 && pType.get() == 0x010000) {
							// send the login packet with the hashed credentials and the session id
							final int LOGIN_REQULT_PACKET_SIZE = WELCOME_PACKET_SIZE + 120;
							// The session id is the first 4 payload bytes of the 0x010000 reply
							// and is later echoed in the login and both sign-in packets.
							byte[] session = new byte[4];
							System.arraycopy(buf, 0, session, 0, session.length);
							
							// Builds the 132-byte login packet: type 1 at offset 4, length 120 at
							// offset 8, user MD5 hex at 12, password MD5 hex at 52, 2 at 109,
							// session at 116-119, four fixed bytes at 120-123 and 1 at 128; the
							// point increments produce exactly these offsets.
							java.util.Arrays.fill(buf, 0,LOGIN_REQULT_PACKET_SIZE,(byte)0);
							System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, WELCOME_PACKET_SIZE);
							int point = 4;
							buf[point] = 1;
							point = 8;
							buf[point] = 0x78;
							point += 4;
							byte[] userStrBytes = EncodingUtils.md5EncodeHex(getUsername()).toLowerCase().getBytes();
							System.arraycopy(userStrBytes, 0, buf, point, userStrBytes.length);
							point += 40;
							userStrBytes = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase().getBytes();
							System.arraycopy(userStrBytes, 0, buf, point, userStrBytes.length);
							point += 57;
							buf[point] = 2;
							point += 7;
							System.arraycopy(session, 0, buf, point, session.length);
							point += 4;
							buf[point] = 0x59;
							buf[point+1] = 0x4A;
							buf[point+2] = 0x3D;
							buf[point+3] = 0x79;
							point += 8;
							buf[point] = 0x01;
							os.write(buf, 0, LOGIN_REQULT_PACKET_SIZE);
							
							// login reply
							if ((iReadableBytes = getPacket(is, buf, 0, buf.length, pType)) < 8 || pType.get() != 0x010001)
								return null;
							// The first payload byte of the 0x010001 reply is the result; any
							// value other than 1 is reported as HTTP 401.
							if (buf[0] != (byte)0x01) {
								// login rejected
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
								return null;
							}
							
							// sign in on the data socket
							java.util.Arrays.fill(buf, 0,4*4,(byte)0);
							// Sign-in packet is 16 bytes: type 2, length 4 and the 4-byte session
							// as payload; both sockets expect a 0x010002 reply whose first byte is
							// 1.
							System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, WELCOME_PACKET_SIZE);
							buf[4] = 2;
							buf[8] = 4;
							System.arraycopy(session, 0, buf, 12, session.length);
							osD.write(buf, 0, 16);
							
							if ((iReadableBytes = getPacket(isD, buf, 0, buf.length, pType)) >= 8 && pType.get() == 0x010002 && buf[0] == (byte)0x01) {
								// sign in on the second control socket
								java.util.Arrays.fill(buf, 0,4*4,(byte)0);
								System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, WELCOME_PACKET_SIZE);
								buf[4] = 2;
								buf[8] = 4;
								System.arraycopy(session, 0, buf, 12, session.length);
								osC2.write(buf, 0, 16);
								
								if ((iReadableBytes = getPacket(isC2, buf, 0, buf.length, pType)) >= 8 && pType.get() == 0x010002 && buf[0] == (byte)0x01) {
									// Header-only request (type 0x21, length 0) on the second
									// control socket; its reply is not read here.
									java.util.Arrays.fill(buf, 0,3*4,(byte)0);
									System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, WELCOME_PACKET_SIZE);
									buf[4] = 0x21;
									osC2.write(buf, 0, 12);
									_iFramesWithoutKeepAlive = 0;
								} else {
									return null;
								}
							} else {
								return null;
							}
						} else {
							return null;
						}
					}

					if (_sData != null) {
						InputStream isD = _sData.getInputStream();
						// Frames are assembled at the start of this array, and its length is the
						// bound passed to getPacket, so an oversized packet yields -9 and ends the
						// loop.
						ByteBuffer bbSrc = getVideoByteBuffer(153600);
						byte[] bufSrc = bbSrc.array();

						int iMaxTries = 20;
						pType = new Ptr<Integer>();
						int iOffset = 0;
						boolean bUseNextFrame = false;
						for (int iTry = 0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); iTry++) {
							// keep some traffic going on the second control socket
							if (_iFramesWithoutKeepAlive > 10) {
								byte[] buf = ResourceUtils.getReadBuf();
								java.util.Arrays.fill(buf, 0,3*4,(byte)0);
								System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, WELCOME_PACKET_SIZE);
								buf[4] = 0x3;
								_sControl2.getOutputStream().write(buf, 0, 12);
							}
							
							int iNumReadableBytes = -1;
							if ((iNumReadableBytes = getPacket(isD, bufSrc, iOffset, bufSrc.length, pType)) >= 0) {

								if (_iFramesWithoutKeepAlive > 10) {
									// The counter resets to 0 and the increment below makes it 1,
									// so a keep-alive goes out about every 11 data packets.
									_iFramesWithoutKeepAlive = 0;
									// retrieve the keep-alive reply
									byte[] buf = ResourceUtils.getReadBuf();
									getPacket(_sControl2.getInputStream(), buf, 0, buf.length, null);
								}
								_iFramesWithoutKeepAlive++;

								int iType = pType.get();
								// Example: 0x010021 of 1000 bytes sets iOffset to 1000; a
								// following 0x010022 of 500 is appended (iOffset 1500) and clears
								// the flag; the next 0x010022 of 800 is appended at 1500, and
								// bytes 0-2299 are decoded. Other types are counted but ignored.
								if (iType == 0x010021) {
									// partial frame, the next packet gets appended
									iOffset += iNumReadableBytes;
									bUseNextFrame = true;
								} else if (iType == 0x010022) {
									if (bUseNextFrame) {
										iOffset += iNumReadableBytes;
										bUseNextFrame = false;
									} else {
										int iFrameLength = iOffset + iNumReadableBytes;
										iOffset = 0;
										bm = decodeVideoFrame(bbSrc,0,iFrameLength,iScreenWidth,iScreenHeight);
										if (bm != null)
											break;
									}
								}
							} else {
								// A failed or oversized packet ends this call, and because bm
								// stays null, the finally block closes the session.
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.d(TAG,"failed to get frame",e);
				} finally {
					// Also runs after every early return in the handshake, so a failed login never
					// leaves sockets half open.
					if (bm == null)
						lostFocus();
				}
			}
		} finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		
		return bm;
	}


	@Override
	public void lostFocus() {
		// Nulling each field makes the next getBitmap rebuild all three connections from scratch.
		CloseUtils.close(_sData);
		_sData = null;

		CloseUtils.close(_sControl2);
		_sControl2 = null;
		
		CloseUtils.close(_sControl);
		_sControl = null;
	}


	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the main control port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	//-------------------------------------------------------------
	/**
	 * CameraProvider
	 * 
	 * Provide data for the concrete CameraInterface class
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Control Port";
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		public String getComment() {
			return String.format("The default %1$s is %2$d.",getPortLabel(),getDefaultPort());
		}
		@Override
		public int getPortOverrideCount() {
			// Two overrides, indexed to match the switch below; any other index yields null.
			return 2;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			switch (iIndex) {
			// These strings are the keys that getBitmap looks up in getPortOverrides().
			case 0: return "Control 2";
			case 1: return "Data";
			}
			return null;
		}
	}
}
