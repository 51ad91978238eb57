/*
 * Drives the camera over HTTP: live frames come from one long-lived MJPEG socket, and pan, zoom,
 * focus, patrol and stop are one-shot GET requests to ptz.cgi. getBitmap opens the stream lazily
 * and keeps _s, _is and endMarker open across calls, reading one frame each time. lostFocus tears
 * all three down, so the next getBitmap reconnects from scratch. Every control command puts
 * getCamInstance() into the URL and counts as a success if any text comes back within 15 seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraFlexWatch1150 extends CameraInterface.Stub
{

	public final static String CAMERA_FLEXWATCH_1150 = "FlexWatch 1150 Cam";
	public final static String CAMERA_FLEXWATCH_117x = "FlexWatch 117x Cam";
	public final static String CAMERA_FLEXWATCH_500A = "FlexWatch 500A";
	
	/**
	 * Capability flags handed to the provider base class; the same value is used for every model
	 * name above.
	 */
	final static int CAPABILITIES = 281;

	/**
	 * %1$s takes getCamInstance() as CameraId and %2$d takes the zero-based port index computed in
	 * getBitmap.
	 */
	final static String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x331287e3&CameraId=%1$s&PortId=%2$d&PauseTime=1&FwCgiVer=0x0001";

	/**
	 * Array order defines the extra-button index: 0 is focus decrease, 1 is focus increase, 2 is
	 * patrol and 3 is stop.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};

	/**
	 * Open MJPEG connection shared between getBitmap and lostFocus; null means the next getBitmap
	 * must reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary marker taken from the stream's response headers, with END_MARKER passed as
	 * the fallback.
	 */
	byte[] endMarker;

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraFlexWatch1150(CameraProviderInterface providerInterface,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}


	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;

		if(_s == null)
		{
			// The instance string is made zero-based, with 1 given to toint as its fallback, so
			// "2" gives PortId 1 and a fallback gives PortId 0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;

			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iCamInstance);

			try
			{
				// If this throws, the exception is only logged and the method returns null for
				// this frame.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch(Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if(_s != null)
		{
			int iScaleState = getScaleState().getScaleDown(bIsVisible);
			try
			{
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleState, endMarker, null, 0);
			}
			catch(Exception e)
			{
				bmp = null;
			}

			// The stream is closed when hidden, on a failed read or on interrupt, so a broken or
			// unwanted connection is never reused.
			if(!bIsVisible || bmp == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		return bmp;
	}


	/**
	 * Safe to call repeatedly: it nulls the fields after closing, and getBitmap treats null _s as
	 * a reconnect.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}


	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
		String strControlUrl = null;

		// Any direction other than these four leaves the URL null, and the method returns false
		// without any request.
		switch(pan)
		{
			case Up: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=8&speed=5"; break; 
			case Down: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=2&speed=5"; break; 
			case Left: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=4&speed=5"; break; 
			case Right: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=6&speed=5"; break;
		}

		if(strControlUrl != null)
		{
			strControlUrl = m_strUrlRoot + String.format(strControlUrl, getCamInstance());

			String strHtml = WebCamUtils.loadWebCamTextManual(strControlUrl, getUsername(), getPassword(), 15000);
			// Only a null result counts as failure; the response body is not checked.
			if(strHtml != null) bSuccess = true;
		}

		return bSuccess;
	}


	@Override 
	public boolean zoomKeyDown(CameraInterface.ZOOM z)
	{
		boolean bSuccess = false;
		String strControlUrl = null;

		// Zoom commands use the same ptz.cgi endpoint and differ from panning only in the ptzcmd
		// letter.
		switch(z)
		{
			case IN: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=I&speed=5"; break; 
			case OUT: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=O&speed=5"; break; 
		}

		if(strControlUrl != null)
		{
			strControlUrl = m_strUrlRoot + String.format(strControlUrl, getCamInstance());

			String strHtml = WebCamUtils.loadWebCamTextManual(strControlUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null) bSuccess = true;
		}

		return bSuccess;
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL e)
	{
		boolean bSuccess = false;
		String strControlUrl = null;

		switch(e)
		{
		// These four cases match g_extraLabels, so every button this camera offers maps to a
		// ptzcmd letter.
		case STOP : strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=S&speed=5"; break;
		case PATROL: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=A&speed=5"; break;
		case FOCUS_DECR: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=N&speed=5"; break;
		case FOCUS_INCR: strControlUrl = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=F&speed=5"; break;
		}

		if(strControlUrl != null)
		{
			strControlUrl = m_strUrlRoot + String.format(strControlUrl, getCamInstance());

			String strHtml = WebCamUtils.loadWebCamTextManual(strControlUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null) bSuccess = true;
		}

		return bSuccess;
	}

	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the camera's TCP port with fixed flags and no explicit port (-1).
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}


}
