/*
 * Fetches MPEG-4 frames from a DVR over a raw TCP socket and decodes them into bitmaps. When no
 * socket is open, getBitmap finds the data port by scraping one of several HTML pages, connects,
 * sends a 42-byte login packet and, if the reply is accepted, sends a per-channel frame request.
 * getVideoPacket then reads framed packets from that socket into the shared video buffer until one
 * decodes. The socket stays in _sData between calls, and disconnect closes it when no frame
 * results, when the view is hidden, or when focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTecVozMpeg4Dvr extends CameraStubMpeg4 {
	public static final String CAMERA_TECVOZ_MPEG4_DVR = "TECVOZ MPEG4 DVR", CAMERA_TALON_MPEG4_NVR = "Talon MPEG4 NVR", CAMERA_DIVIS_DVR_2 = "DiVis DVR (2)";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 3000;
	
	Socket _sData;
	/**
	 * Command strings built once from the camera instance; the I-frame request is sent after login
	 * and again after each decoded frame.
	 */
	String _strGetIFrame, _strGetPFrame;
		
	public CameraTecVozMpeg4Dvr (CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Reads one packet. It expects a 40-byte header starting "DG", then a 10-byte subheader
	 * starting "M4" whose bytes 4–7 hold the big-endian payload length, then the payload into
	 * bufSrc, then 3 trailer bytes. It returns the payload bytes read, -9 if the payload exceeds
	 * bufSrc, or -1 on a short read or header mismatch.
	 */
	int getVideoPacket (InputStream is, byte []bufSrc) throws IOException {
		int iRet = -1;
		byte []buf = ResourceUtils.getReadBuf();
		
		int  iBytesRead, iBytesPayload;
		
		iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, 40);
		if (iBytesRead >= 40 && buf[0] == 'D' && buf[1] == 'G') {
			iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, 10);
			if (iBytesRead >= 10 && buf[0] == 'M' && buf[1] == '4') {
				iBytesPayload = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
				
				// An oversized payload is left unread, so the stream is out of step; the caller
				// stops on the negative result and its finally block drops the socket.
				if (iBytesPayload > bufSrc.length) {
					iRet = -9;
				} else {
					iRet = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iBytesPayload);
				
					// skip the trailer bytes
					ResourceUtils.skipBytes(is, 3);
				}
			}
		}	
		
		return iRet;
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		try {
				// Port discovery and login run only while no socket is held; later calls reuse the
				// open connection.
				if (_sData == null) {
					String strUrlHtml, strHtml, strPort;
					int iPort=-1;
					strUrlHtml = m_strUrlRoot+"/void.html";
					strHtml = WebCamUtils.loadWebCamTextManual(strUrlHtml, null, null, 15000);
					strPort = StringUtils.getValueBetween(strHtml, "g_nImage = ", ";");
					// If void.html gives no usable "g_nImage" value, the port is taken from the
					// "GeneralPort" field of the root page or windows.html.
					if ((iPort = StringUtils.toint(strPort, -1)) < 0) {
						strUrlHtml = m_strUrlRoot+"/";
						strHtml = WebCamUtils.loadWebCamTextManual(strUrlHtml, null, null, 15000);
						
						strPort = StringUtils.getValueBetween(strHtml, "GeneralPort\" VALUE=\"", "\"");
						if (strPort == null) {
							strUrlHtml = m_strUrlRoot+"/windows.html";
							strHtml = WebCamUtils.loadWebCamTextManual(strUrlHtml, null, null, 15000);
							
							strPort = StringUtils.getValueBetween(strHtml, "GeneralPort\" VALUE=\"", "\"");
						}
						
						// Falls back to port 3000 when no port is found, and a positive "DATA"
						// override replaces it; only a negative number parsed from a page ends the
						// attempt here.
						iPort = StringUtils.toint(strPort, DEFAULT_PORT);
						int iPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
						if (iPortOverride > 0)
							iPort = iPortOverride;
						
						if (iPort < 0) {
							return null;
						}
					}
					
					String strHostSanitized = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
					
					_sData = WebCamUtils.createSocketAndConnect(strHostSanitized, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();					  
						
					byte []buf = ResourceUtils.getReadBuf();
					
					// Zeroing first leaves unused name bytes as nulls: the username field spans
					// offsets 2–21 and the password field spans offsets 22–41.
					Arrays.fill(buf, 0, 42, (byte)0);
						
					// login packet: "FA", username at offset 2, password at offset 22
					buf[0] = 'F';
					buf[1] = 'A';
					byte []byConverted = this.getUsername().getBytes();
					System.arraycopy(byConverted, 0, buf, 2, byConverted.length);
					byConverted = this.getPassword().getBytes();
					System.arraycopy(byConverted, 0, buf, 22, byConverted.length);
				
					osData.write(buf, 0, 42);
					
					int iBytesRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 64);
					
					// The reply must be 64 bytes starting "F" then "A" or "Z"; a "Z" reply carries
					// 2 extra bytes that are skipped. "O" at offset 2 means the login was
					// accepted; otherwise a 401 is recorded.
					if (iBytesRead >= 64 && buf[0] == 'F' && (buf[1] == 'A' || buf[1] == 'Z')) {
						if (buf[1] == 'Z') {
							ResourceUtils.skipBytes(isData, 2);
						}
						
						if (buf[2] == 'O') {
							if (_strGetIFrame == null) {								
								// The 1-based instance becomes a 0-based, two-digit channel, e.g.
								// "3" gives 2, then "02", then "DG02SS"; an unset instance gives
								// "00".
								int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
								String strCamInstance = Integer.toString(iCamInstance);
								if (strCamInstance.length() < 2)
									strCamInstance = "0"+strCamInstance;
								_strGetIFrame = "DG"+
												strCamInstance+
												"SS";
								_strGetPFrame = "DG"+
												strCamInstance+
												"11";
							}
							
							osData.write(_strGetIFrame.getBytes());
						} else {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}
					} else {
						return null;
					}
				}
				
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();	
					
					ByteBuffer bb = this.getVideoByteBuffer(100 * 1024);
					byte []bufSrc = bb.array();
					int iBytesPayload;
					// Reads up to 20 packets looking for one that decodes, stopping early on a
					// read error or a cancelled thread.
					int iMaxRetries = 20;
					
					for (int i=0;i < iMaxRetries && !WebCamUtils.isThreadCancelled();i++) {					
							iBytesPayload = getVideoPacket(isData, bufSrc);
							
							if (iBytesPayload >= 0) {		
								bmp = this.decodeVideoFrame(bb, 0, iBytesPayload, iScreenWidth, iScreenHeight);
								
								if (bmp != null) {
									osData.write(_strGetIFrame.getBytes());
									break;
								}
							} else {
								break;
							}
					}				
				}
		} catch (OutOfMemoryError ex) {
			  // Frees cached bitmaps and requests garbage collection so later frames have room.
			  Log.e(TAG, "OutOfMemoryError", ex);
			  
			  LastBitmapCache.clearCache();
			  System.gc();
		} catch (Exception ex) {
			Log.d(TAG, "failed to get frame", ex);
		} finally {
			// Dropping the socket here makes the next call reconnect and log in again.
			if (bmp == null || !bIsVisible)
				disconnect();
		}

		return bmp;
	}
	
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}

	/**
	 * Declares the single "DATA" port override that getBitmap reads through getPortOverrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int iIndex) {
			return "DATA";
		}
	}
}
