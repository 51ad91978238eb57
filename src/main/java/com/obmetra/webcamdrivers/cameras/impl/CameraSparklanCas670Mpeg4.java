/*
 * Streams MPEG-4 video from a camera that needs a web login and two raw sockets. getClientId posts
 * the encoded credentials to a login form and keeps a time-based client id as the per-host session
 * key. getBitmap reads the control and video ports from the main menu page and opens the control
 * socket with an init block. It waits for two framed replies, then opens the video socket with a
 * start block that carries the client id. Frames come through getPacket and are decoded by the
 * base class; disconnect closes both sockets and logout clears the shared session key.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraSparklanCas670Mpeg4 extends CameraStubMpeg4 {
	public static final String CAMERA_SPARKLAN_CAS670_MPEG4 = "SparkLan CAS-670 (2)";
	final static int CAPABILITIES = 15;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Camera's AV Control and Streaming Ports must be accessible.";
		}
	}
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Aragorn", "Aragorn Server (2)", CAMERA_SPARKLAN_CAS670_MPEG4)
		};
	}
	/**
	 * Both sockets stay open across getBitmap calls while frames keep arriving and the view is
	 * visible; disconnect nulls them so the next call reconnects.
	 */
	Socket _sControl;
	Socket _sData;
	byte[] _bufAuth = null;
	public CameraSparklanCas670Mpeg4(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		// Credentials are "user" or "user:password", and an empty password drops the colon: user
		// admin with no password encodes just "admin".
		String strAuth = StringUtils.toString(getUsername(), "");
		if (!StringUtils.isEmpty(getPassword()))
			strAuth += ":" + getPassword();
		// The same encoded bytes go to the login form and, after the 16-byte prefix, into the
		// control socket's 64-byte init block.
		_bufAuth = PasswordUtils.encodeCellvision(strAuth);
	}

	/**
	 * Set when the start block or a keep-alive is sent, so a keep-alive goes out at most once per
	 * 2000 ms of decoded frames.
	 */
	long _lastFrameMillis;
	
	/**
	 * Both ports stay -1 until parsed from the main menu page; disconnect does not reset them, so
	 * the page is parsed once per object.
	 */
	int _iControlPort = -1;
	int _iVideoPort = -1;
	/**
	 * Logs in at most once per host across instances, holding the shared HostInfo lock. The
	 * current time in milliseconds becomes the client id and is kept only if the reply mentions
	 * main_menu.asp. It returns null on failure, and a reply containing login_error records 401 as
	 * the last response status.
	 */
	String getClientId() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._strSessionKey == null) {
				String strUrl = m_strUrlRoot + "/goform/formLogin";
				String strClientId = Long.toString(System.currentTimeMillis());
				String strAuth = PasswordUtils.escapeCellvision(_bufAuth);
				String strPost = String.format("f_CookieValue=%1$s&f_LOGIN=%2$s", strClientId, strAuth);
				try {
				// Redirects are turned off so the form's own reply is inspected; the finally turns
				// them back on even if the post throws.
				WebCamUtils.setAllowRedirect(false);
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, 
						null,
						null, 15000, strPost);
				if (strHtml != null && strHtml.contains("main_menu.asp")) {
					hi._strSessionKey = strClientId;
				} else if (strHtml != null && strHtml.contains("login_error")) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				}
				} finally {
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}
		return hi._strSessionKey;
	}
	/**
	 * Reads a 40-byte header that must start with "Cell", then reads the payload whose length is
	 * the little-endian 16-bit value at offset 24. Header bytes 0x10 0x27 there give 10000.
	 * Returns -1 for a short or bad header, -9 if the payload exceeds bufSrc, otherwise the result
	 * of readIntoBuffer.
	 */
	int getPacket(InputStream is, byte[] bufSrc) throws IOException {
		byte[] bufHeader = ResourceUtils.getReadBuf();
		int iLength = ResourceUtils.readIntoBuffer(is,bufHeader,0,40);
		if (iLength < 40 || bufHeader[0] != 'C' || bufHeader[1] != 'e' || bufHeader[2] != 'l' || bufHeader[3] != 'l')
			iLength = -1;
		else {
			iLength = ByteUtils.convert2BytesLittleEndianToInt(bufHeader, 24);
			if (iLength > bufSrc.length) {
				iLength = -9;
			} else {
				iLength = ResourceUtils.readIntoBuffer(is,bufSrc,0,iLength);
			}
		}
		return iLength;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		String strClientId = null;
		strClientId = getClientId();
		if (strClientId == null) {
			bm = null; // can't get client id
		} else try {
			if (_iControlPort < 0) {
				String strCookie = String.format("AGID=%1$s", strClientId);
				ArrayList<Header> al = new ArrayList<Header>();
				al.add(new Header("Cookie",strCookie));
				String strUrl = m_strUrlRoot + "/web/main_menu.asp";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, 
						null,
						null,al, 15000);
				// the last two quoted arguments of start() are the control and video ports
				String strValue = StringUtils.getValueBetween(strHtml, "javascript:start('", "')");
				if (strValue == null) {
					// failed
				} else {
					// For start('a','8000','8001') the value is a','8000','8001: the text after
					// the last quote gives video port 8001. iEnd then falls on the quote after
					// 8000, and the text back to the previous quote gives control port 8000.
					int iStart = strValue.lastIndexOf("'");
					String str = strValue.substring(iStart+1);
					_iVideoPort = StringUtils.toint(str,-1);
					boolean bContinue = _iVideoPort >= 0;
					if (bContinue) {
						int iEnd = iStart-2;
						str = strValue.substring(strValue.lastIndexOf("'", iEnd-1)+1,iEnd);
						_iControlPort = StringUtils.toint(str,-1);
						bContinue = _iControlPort >= 0;
					}
				}
			}
			if (_iControlPort >= 0) {
				HostInfo hi = HostInfo.getHostInfo(this.m_strUrlRoot, getClass());
				if (_sControl == null) {
					String strUrl = WebCamUtils.changePort(m_strUrlRoot,_iControlPort);
					_sControl = WebCamUtils.createSocketAndConnect(strUrl, _iControlPort, WebCamUtils.CONN_TIMEOUT, 15000);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					byte[] buf = ResourceUtils.getReadBuf();

					// Init block: the prefix, the encoded credentials, then zero padding up to 64
					// bytes.
					Arrays.fill(buf, 0, 64, (byte)0);
					byte[] bufPrefix = "ARAGORN_INIT#11#".getBytes();
					System.arraycopy(bufPrefix, 0, buf, 0, bufPrefix.length);
					System.arraycopy(_bufAuth, 0, buf, bufPrefix.length, _bufAuth.length);
					osControl.write(buf, 0, 64);
					// Two framed replies must pass the header check on the control socket before
					// the video socket is opened; their payloads are not inspected.
					int iLength = getPacket(isControl, buf);
					if (iLength < 0) {
						// failed
					} else {
						iLength = getPacket(isControl, buf);
						if (iLength < 0) {
							// failed
						} else {

							strUrl = WebCamUtils.changePort(m_strUrlRoot,_iVideoPort);
							_sData = WebCamUtils.createSocketAndConnect(strUrl, _iVideoPort, WebCamUtils.CONN_TIMEOUT, 15000);
							OutputStream osData = _sData.getOutputStream();
							Arrays.fill(buf, 0, 64, (byte)0);
							// The start block carries the same client id that login stored,
							// zero-padded to 64 bytes.
							String strWelcome = String.format("ARAGORN_START#%1$s#0#1#1", strClientId);
							byte[] aby = strWelcome.getBytes();
							System.arraycopy(aby,0,buf,0,aby.length);
							osData.write(buf, 0, 64);
							_lastFrameMillis = System.currentTimeMillis();
						}
					}
				}
				// Up to 10 packets are read per call. A failed read ends the loop with null, which
				// disconnects in the finally, and packets that decode to no bitmap are skipped.
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					ByteBuffer bb= this.getVideoByteBuffer(102400);
					byte[] bufPacket = bb.array();
					int iTries = 10;
					for (int itry = 0; itry < iTries; ++itry) {
						if (Thread.currentThread().isInterrupted()) break;
						int iLength = getPacket(isData, bufPacket);
						if (iLength < 0) {
							bm = null;
							break;
						}
						bm = decodeVideoFrame(bb,iLength,iScreenWidth,iScreenHeight);
						if (bm != null) {
							// The keep-alive is sent only after a frame has decoded and more than
							// 2000 ms have passed. It overwrites the first 64 bytes of the packet
							// buffer, which is no longer needed once the frame is decoded.
							if (_lastFrameMillis > 0 && System.currentTimeMillis()-_lastFrameMillis > 2000) {
								OutputStream osData = _sData.getOutputStream();
								Arrays.fill(bufPacket, 0, 64, (byte)0);
								byte[] aby = "ARAGORN_KEEP_ALIVE".getBytes();
								System.arraycopy(aby,0,bufPacket,0,aby.length);
								osData.write(bufPacket, 0, 64);
								_lastFrameMillis = System.currentTimeMillis();
							}
							
							break;
						}
					}
				}

			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();			
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// A call that yields no frame, or runs while hidden, drops both sockets; ports and
			// session key survive, so the next call reconnects without logging in again.
			if (bm == null || !bIsVisible)
				disconnect();
		}
		return bm;
	}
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
	@Override
	public void logout() {
		// Uses the same HostInfo lock as getClientId. The logout request is sent even if the
		// thread is cancelled, then the key is cleared so the next getClientId logs in again.
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._strSessionKey != null) {
				String strUrl = m_strUrlRoot + String.format("/goform/formLogout?f_CookieValue=%1$s", hi._strSessionKey);
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, 
						null,
						null, 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hi._strSessionKey = null;
				hi.close();
			}
		}
	}
	@Override
	public boolean gotoHomePosition() {
		// Home is stored position 0, so this matches gotoPreset(0).
		final String strUrl = this.m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=0";		
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return s != null;
	}
	@Override
	public boolean gotoPreset(int i) {
		final String strUrl = this.m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=" + i;		
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return s != null;
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// Directions other than these four leave the URL null, and the method returns false
		// without a request.
		switch (pan) {
		case Left:
			strUrl = this.m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=left&PanDegree=&DegreeFlag=pan";
			break;
		case Right:
			strUrl = this.m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=right&PanDegree=&DegreeFlag=pan";
			break;
		case Up:
			strUrl = this.m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=up&PanDegree=&DegreeFlag=pan";
			break;
		case Down:
			strUrl = this.m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=down&PanDegree=&DegreeFlag=pan";
			break;
		}
		if (strUrl != null) {
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = s != null;
		}
		return bSuccess;
	}
}
