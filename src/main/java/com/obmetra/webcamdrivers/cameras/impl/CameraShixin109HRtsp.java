/*
 * Drives a family of IP cameras over HTTP and RTSP. It first resolves the real URL root by
 * following an HTTP 302 redirect from m_strUrlRoot and caches the result in _strRealUrlRoot.
 * Snapshot, RTSP and ptzctrl command URLs are then built from that root, with the username and
 * password in the query string. Visible frames come from the RTSP stream through the base class,
 * and background frames come from a JPEG snapshot. Pan-stop and zoom use URLs that setup builds,
 * so they depend on a bitmap request having run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109HRtsp extends CameraStubRtsp
{
	static public final String CAMERA_SHIXIN_IP129H = "Shixin IP-129H";
	static public final String CAMERA_EASYN_H7_SERIES = "EasyN H7 Series";
	static public final String CAMERA_SMARTINDUSTRY_DOZ27_RTSP = "SmartIndustry DOZ27 RTSP";
	
	/**
	 * Handed unchanged to the provider stub as this model's capability set.
	 */
	static final int CAPABILITIES = 4893;
	
	/**
	 * Placeholders are username, password and the zero-based stream index.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	/**
	 * Takes the zero-based stream index, so Ch.# 2 gives /0/video1.
	 */
	static final String URL_PATH_RTSP = "/0/video%1$d";
	
	/**
	 * Registers the model with the provider framework using CAPABILITIES, reports it as not a DVR
	 * and supplies the user-facing note about the Ch.# field.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field. RTSP may not work on older firmware.";
		}
	}
	
	/**
	 * Stays null until a bitmap request resolves it; if the redirect lookup returns null, the next
	 * request tries again.
	 */
	String _strRealUrlRoot;
	
	/**
	 * Always true in the shown code, so each zoom step is followed by a stop rather than the
	 * opposite zoom.
	 */
	boolean _bZoomStopWorks = true;
	String _strZoomIn;
	String _strZoomOut;
	String _strStop;
	
	public CameraShixin109HRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The null check on _strZoomIn builds the URLs only once, so they keep the root and
	 * credentials from the first call.
	 */
	void setup()
	{
		if (_strZoomIn == null)
		{
			_strZoomIn = _strRealUrlRoot+String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomin&para=1", Uri.encode(getUsername()), Uri.encode(getPassword()));
			_strZoomOut = _strRealUrlRoot+String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomout&para=1", Uri.encode(getUsername()), Uri.encode(getPassword()));
			_strStop = _strRealUrlRoot+String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=stop", Uri.encode(getUsername()), Uri.encode(getPassword()));
		}
	}
	
	public Bitmap getBitmapBackground(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		Bitmap bmOutput;
		if (_strRealUrlRoot == null)
			bmOutput = null;
		else
		{
			setup();
			// Ch.# is one-based; toint's fallback of 1 selects stream 0 when the field gives no
			// number.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
			String strUrl = _strRealUrlRoot+String.format(URL_PATH_IMAGE, Uri.encode(getUsername()), Uri.encode(getPassword()), iCamInstance);
			// The scale-down factor depends on whether the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bmOutput;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Uses the same stream index as the snapshot; _strRealUrlRoot is set by getBitmap before
		// it calls super.getBitmap.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		String strUrl = _strRealUrlRoot+String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The redirect lookup repeats on every call until it yields a root.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		Bitmap bmOutput;
		if (_strRealUrlRoot == null)
			bmOutput = null;
		else
		{
			// setup runs before either path, so stop and zoom URLs exist after the first resolved
			// root.
			setup();
			
			// background requests use the jpeg snapshot instead of RTSP
			if (!bIsVisible)
				bmOutput = getBitmapBackground(iScreenWidth, iScreenHeight, bIsVisible);
			else
				bmOutput = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bmOutput;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended directly, and format then fills in only the credentials.
		String strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=callpsp&para="+iPreset;
		String strUrlFinal = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrlFinal, getUsername(), getPassword(), 15000);
		boolean bOutput = strHtml != null;
		
		return bOutput;	
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bOutput = false;
		String strUrl = null;
		// A direction without a case leaves strUrl null, so the method returns false without
		// sending a request.
		switch (pan)
		{
			case Left:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=left&para=1";
				break;
			case Right:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=right&para=1";
				break;
			case Up:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=up&para=1";
				break;
			case Down:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=down&para=1";
				break;
		}
		if (strUrl != null)
		{
			String strUrlFinal = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlFinal, getUsername(), getPassword(), 15000);
			bOutput = strHtml != null;
		}
		return bOutput;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Every direction is stopped with the shared stop URL, whatever pan is.
		String strHtml = WebCamUtils.loadWebCamTextManual(_strStop, getUsername(), getPassword(), 15000);
		boolean bOutput = strHtml != null;
		return bOutput;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bOutput = false;
		String strZoomChecking = null;
		String strZoomCommand = null;
		
		// Success requires both the zoom reply and the follow-up reply to start with "OK"; for IN,
		// zoomin is sent and then _strStop.
		switch (dir)
		{
			case IN:
				strZoomCommand = _strZoomIn;
				strZoomChecking = _bZoomStopWorks ? _strStop : _strZoomOut;
				break;
			
			case OUT:
				strZoomCommand = _strZoomOut;
				strZoomChecking = _bZoomStopWorks ? _strStop : _strZoomIn;
				break;
		}
		if (strZoomCommand != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strZoomCommand, getUsername(), getPassword(), 15000);
			if (strHtml != null && strHtml.startsWith("OK"))
				bOutput = true;
			// follow up with stop (or the opposite zoom) so each press zooms one step
			if (bOutput)
			{
				strHtml = WebCamUtils.loadWebCamTextManual(strZoomChecking, getUsername(), getPassword(), 15000);
				bOutput = strHtml != null && strHtml.startsWith("OK");
			}
		}
		return bOutput;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		boolean bOutput;
		// Turning a relay off reports success without contacting the camera; only turning it on
		// sends a request.
		if (bOn == false)
			bOutput = true;
		else
		{
			String strUrl = _strRealUrlRoot+String.format("/ao?username=%1$s&userpwd=%2$s&chn=0", Uri.encode(getUsername()), Uri.encode(getPassword()));
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOutput = strHtml != null && strHtml.startsWith("OK");
		}
		
		return bOutput;
	}
	
	/**
	 * The order of this array decides which label ExtraButtons.getExtraButtonLabel returns for
	 * each button index.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch (extra)
		{
			case PATROL:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=auto";
				break;
			case STOP:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=stop";
				break;
			case FOCUS_DECR:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=focusout&para=1";
				break;
			case FOCUS_INCR:
				strUrl = _strRealUrlRoot+"/ptzctrl?username=%1$s&userpwd=%2$s&act=focuson&para=1";
				break;
		}
		
		// Fills the credentials into whichever command the switch chose.
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any reply counts as success; its content is not checked.
		boolean bOutput = strHtml != null;
		return bOutput;
	}
}
