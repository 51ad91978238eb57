/*
 * Fetches frames over a raw TCP socket rather than HTTP. On the first call, getBitmap loads an
 * applet page with fixed cookies and pulls the image port, ID and password out of its param tags.
 * It then connects to that port, checks a 4-byte greeting and sends a 48-byte login. The socket
 * and its stream stay in fields between calls, and each frame is requested with "0110" and read up
 * to the end marker. A failed step, a hidden view or an interrupt goes through lostFocus, which
 * closes both so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraIntellinetMvw100 extends CameraInterface.Stub 
{
	public static final String CAMERA_INTELLINET_MVW100 = "Intellinet MVW100";
	final static int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Make sure the data/streaming port is also accessible.";
		}
	}

	/**
	 * Null means there is no session. This field is set together with _is during login and cleared
	 * together with it in lostFocus.
	 */
	Socket _controlSocket;
	InputStream _is;
	
	public CameraIntellinetMvw100(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Finds strKey, then the first "value=" at or after it, and returns the text from the index
	 * StringUtils.indexOf yields up to the next '>'. It returns null only when the key is absent;
	 * when no '>' follows, substring throws.
	 */
	public static String getAppletParam(String strHtml, String strKey)
	{
        int iStart = strHtml.indexOf(strKey);
		String output = null;
		if (iStart < 0)
		{
			output = null;
		}
		else
		{
			iStart = StringUtils.indexOf(strHtml, "value=", iStart, true);
			int iEnd = strHtml.indexOf(">", iStart);
			output = strHtml.substring(iStart, iEnd);
		}
		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		if (_controlSocket == null)
		{
			String strUrl = m_strUrlRoot + "/web/main_applet.asp";
			ArrayList<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Cookie","mainauthority=image_viewing_authority; viewmode=applet; behindfirewall=off"));
			// The applet page is requested without credentials, and the cookie header is the only
			// extra request data.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
			if (strHtml == null)
				return null;
			String strPort = getAppletParam(strHtml, "name=ImageTransferPort");
			String strID = getAppletParam(strHtml, "name=ID");
			String strPASSWORD = getAppletParam(strHtml, "name=PASSWORD");
			if (strPort == null || strID == null || strPASSWORD == null)
				return null;
			// parseInt throws on a non-numeric port, and because this runs before the try block,
			// that exception propagates out of getBitmap.
			int iPort = Integer.parseInt(strPort);
			
			try {
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				_controlSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
				_is = _controlSocket.getInputStream();
				// Wraps the socket stream in a buffer when it lacks mark support, so _is supports
				// marking either way.
				if (!_is.markSupported())
				{
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
				OutputStream out = _controlSocket.getOutputStream();
				
				// read initial connection info
				byte[] buf = ResourceUtils.getReadBuf();
				// The greeting must be at least 4 readable bytes beginning with "01". Otherwise
				// the half-open socket is closed and null is returned.
				if (ResourceUtils.readIntoBuffer(_is, buf, 0, 4) < 0 || buf[0]!='0' || buf[1]!='1')
				{
					lostFocus();
					return null;
				}
				// Zeroes the 48-byte block so that bytes not filled by the header, ID or password
				// go out as zeros.
				Arrays.fill(buf, 0, 48, (byte)0);
				
				// write out login
				buf[0]='0';
				buf[1]='3';
				buf[2]='0';
				buf[3]='0';
				byte[] srcBytes = strID.getBytes();
				System.arraycopy(srcBytes, 0, buf, 16, srcBytes.length);
				srcBytes = strPASSWORD.getBytes();
				System.arraycopy(srcBytes, 0, buf, 32, srcBytes.length);
				out.write(buf, 0, 48);
				
				// read login response
				if (ResourceUtils.readIntoBuffer(_is, buf, 0, 4) < 0 || buf[1]!='3')
				{
					lostFocus();
					return null;
				}
			}
			catch (Exception e)
			{
				lostFocus();
			
				return null;
			}
		}
		if (_controlSocket != null)
		{
			try
			{
				// request the next image
				OutputStream out = _controlSocket.getOutputStream();
				// Each frame costs one "0110" request on the same open socket.
				out.write("0110".getBytes());

				// Reads one JPEG from the stream, scaled by iScaleDown and ending at
				// END_MARKER_BINARY. An exception here is swallowed and leaves output null.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER_BINARY, null, 0);
				// Discards up to 5000 bytes still waiting after the frame before the next request
				// is written.
				_is.skip(5000L);
			}
			catch (Exception e)
			{
			
			}
			// Drops the session when the view is hidden, when the read yields nothing or when the
			// thread is interrupted, so a later call reconnects from scratch.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		
		return output;
	}
	
	@Override
	public void lostFocus()
	{
		// Closes the stream before the socket and nulls both fields, which getBitmap treats as
		// having no session.
		CloseUtils.close(_is);
		_is = null;
		CloseUtils.close(_controlSocket);
		_controlSocket = null;
	}
}
