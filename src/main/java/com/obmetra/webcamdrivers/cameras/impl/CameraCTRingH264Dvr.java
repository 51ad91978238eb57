/*
 * Fetches one still frame from a networked DVR, opening two TCP connections for each call. A login
 * packet holding the username and password goes to the command port. If the 8-byte reply is not a
 * login failure, a second socket is opened on the stream port, and a stream request naming the
 * chosen camera as a bitmask is written on the command socket. The acknowledgement and one H.264
 * fragment are then read from the stream socket, both sockets are closed, and the bytes go to the
 * inherited decoder. The whole exchange runs while holding the HostInfo for the URL root and
 * class, through startSynchronizedAccess and a synchronized block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraCTRingH264Dvr extends CameraStubMpeg4 {

	public static final String CAMERA_CTRING_H264_DVR = "CTRing H264 DVR";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 5920;
	static final String TAG = CameraCTRingH264Dvr.class.getSimpleName();		

	/**
	 * Copied unchanged into the first 8 bytes of the login packet sent on the command port.
	 */
	static final byte [] START_HEADER = { 0, 1, 0, 0, -128, 0, 0, 0};

	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Default Command Port is " + DEFAULT_PORT + ".  Assumes Streaming Port is Command Port + 1.";
		}
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Command Port";
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int iIndex) {
			return "Stream";
		}
	}	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		// Innotech, Innotech, H960 DVR
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Innotech", "Innotech H960 DVR", CAMERA_CTRING_H264_DVR),				
		};
	}	

	/**
	 * Camera bitmask bytes filled by setCamInstance and sent at offsets 2 and 3 of the stream
	 * request.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;	
	
	public CameraCTRingH264Dvr(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}	
	
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);		
		m_iCamInstance1 = (byte) 1;
		m_iCamInstance2 = 0;
		if (strCamInstance != null && strCamInstance.length() > 0) {
			int i = StringUtils.toint(strCamInstance) - 1;
			m_iCamInstance1 = (byte) (1 << i);
			if (i >= 8) {
				m_iCamInstance2 = (byte) (1 << (i - 8));
			}
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

  		Bitmap bmp = null;
  		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Without host access nothing is opened and the call returns null.
		if (hostInfo.startSynchronizedAccess() == null) { return null; }
		try {
			synchronized (hostInfo) {
				Socket sControl = null;
				Socket sData = null;
				try {
					
					byte [] buf = ResourceUtils.getReadBuf();
					
					Ptr<String> pstrHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pbUseSsl = new Ptr<Boolean>();
					int iDefaultPort;
					
					iDefaultPort = getProvider().getDefaultPort();
					
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pstrHost, pPort, pbUseSsl);
										
					ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();

					// Sets the codec up only when it is not already initialised, before any socket
					// is opened.
					if (!isCodecInited()) {
	    				setCodec(0, 0);
					}
					
					sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), pPort.get(), pbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();

					// -- construct cmd and send
					System.arraycopy(START_HEADER, 0, buf, 0, START_HEADER.length);
					
					// Login body after the header: bytes 8 to 71 hold the username and bytes 72 to
					// 135 the password, each zero-padded, which gives a 136-byte packet.
					Arrays.fill(buf, 8, 128, (byte)0);
					byte [] usernameBytes = getUsername().getBytes();
					System.arraycopy(usernameBytes, 0, buf, 8, usernameBytes.length);
					byte [] passwordBytes = getPassword().getBytes();
					System.arraycopy(passwordBytes, 0, buf, 8 + 64, passwordBytes.length);
					
					osControl.write(buf, 0, 8+128);

					int iLength;
					iLength = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
					
					if (iLength < 8) { return null; }
					if (buf[2] == 2 || buf[2] == 3) {
						// login failure
						return null;
					}
										
					// -- brief pause before connecting the stream socket
					if (!WebCamUtils.isThreadCancelled()) { Thread.sleep(250); }

					// The stream port defaults to the command port plus one, so 5920 gives 5921.
					// The Stream override, parsed by StringUtils.toint with that value as
					// fallback, can replace it before it passes through getRealPort with the SSL
					// flag.
					int iStreamPort = pPort.get() + 1;
					String strStreamPortOverride = getPortOverrides().get("Stream");
					iStreamPort = StringUtils.toint(strStreamPortOverride, iStreamPort);
					iStreamPort = WebCamUtils.getRealPort(iStreamPort, pbUseSsl);
														
					
					// The stream socket is connected before the request is written, so it is
					// already open when the acknowledgement and video come back on it.
					sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iStreamPort, pbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = sData.getInputStream();
					
					// -- request the stream for the selected camera
					Arrays.fill(buf, 0, 8, (byte)0);
					// Bytes 0 and 1 of the request are fixed at 1 and 7, bytes 2 and 3 carry the
					// camera mask, and the rest stay zero. The request goes out on the command
					// socket, not the stream socket.
					buf[0] = 1;
					buf[1] = 7;	
					buf[2] = m_iCamInstance1;
					buf[3] = m_iCamInstance2;
					osControl.write(buf, 0, 8);
					
					// -- read 8 byte ack
					iLength = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
					if (iLength < 8) {
						return null;
					}
										
					// -- read it
					if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf)) {
						return null;
					}
					
					// -- we are done with these now
					CloseUtils.close(sData);
					sData = null;
					CloseUtils.close(sControl);
					sControl = null;
						
					byte [] bufSrc = baBuf.toByteArray();

					// -- decode
					int iSrcOffset = 0;
					int iSrcLength = bufSrc.length;
					bmp = decodeVideoFrame(bufSrc, iSrcOffset, iSrcLength, iScreenWidth, iScreenHeight);
					
				}
				catch (OutOfMemoryError e) {
					// Out of memory drops the cached bitmaps, asks for a collection and lets the
					// call return null.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);							
				}
				catch (Exception e) {
					Log.d(TAG, "failed to get ctring image", e);
				}
				finally {
					CloseUtils.close(sData);
					CloseUtils.close(sControl);
				}
			}			
		}
		finally {
			// Ends host access on every path, including the early returns inside the synchronized
			// block.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		
		return bmp;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Connection probing checks only the default command port, not the stream port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}	
	
}
