/*
 * Drives a camera on a networked video server. It builds still-image and MJPEG stream URLs from
 * the root URL and the camera instance number. It sends pan, preset, home and motion-mode commands
 * as authenticated HTTP requests, and counts a command as successful only if any response text
 * came back. Both frame URLs share one size suffix, computed from the camera's native size, which
 * is fetched from a live page at most once per object and cached in the width and height fields.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSecuritySpy extends CameraStubMjpeg
{
	public final static String CAMERA_MAKE_MODEL = "SecuritySpy";

	/**
	 * Passed unchanged to the provider stub as this model's capability value.
	 */
	static final int CAPABILITIES = 4127;

	final static String TAG = CameraSecuritySpy.class.getSimpleName();
	
	final static String URL_PATH_MJPEG = "/++video?cameraNum=%1$s";
	final static String URL_PATH_IMAGE = "/++image?cameraNum=%1$s";
	
	public CameraSecuritySpy(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
		
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	/**
	 * Labels for the extra buttons, looked up by index; extraButtonKeyDown sends requests only for
	 * these two.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.MOTION_OFF,
		ExtraButtons.EXTRA_LABEL.MOTION_ON,
	};
	
	/**
	 * A positive value here means _iHeight also holds the native height; otherwise the -1 or -2
	 * marker described below applies.
	 */
	int _iWidth = -1;
	int _iHeight = -1;
	
	/**
	 * Returns a query suffix asking for frames as wide as the screen, with the height worked out
	 * from the native aspect ratio when it is known; the screen height is not used.
	 */
	String getWidthHeightParams(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// -1 means the native size has not been queried yet, -2 means the query was already attempted
		if (_iWidth == -1)
		{
			// Marked as attempted before the network call, so a failed or unparsable response is
			// not fetched again for later frames.
			_iWidth  = -2;
			String strUrl = m_strUrlRoot + String.format("/++live?cameraNum=%1$s&imageSize=scale1", getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strWidth = StringUtils.getValueBetween(strHtml, "&width=", "&");
			int iWidth = StringUtils.toint(strWidth);
			String strHeight = StringUtils.getValueBetween(strHtml, "&height=", "&");
			int iHeight = StringUtils.toint(strHeight);
			// Both values must be positive; otherwise the fields stay at -2 and only the width is
			// sent.
			if (iWidth > 0 && iHeight > 0)
			{
				_iWidth = iWidth;
				_iHeight = iHeight;
			}
		}
		
		String output;
		if (_iWidth > 0)
		{
			// Integer division keeps the native aspect ratio; for example, native 640x480 on a
			// 320-pixel-wide screen gives (480*320)/640 = 240.
			int iScaledHeight = (_iHeight * iScreenWidth) / _iWidth;				
			output = String.format("&width=%1$d&height=%2$d", iScreenWidth, iScaledHeight);
		}
		else
			output = String.format("&width=%1$d", iScreenWidth);
		return output;
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		strUrl += getWidthHeightParams(iScreenWidth, iScreenHeight, bIsVisible);
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		strUrl += getWidthHeightParams(iScreenWidth, iScreenHeight, bIsVisible);
		return strUrl;
	}
	
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = super.m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=7", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml!=null);
	}	

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Presets map onto command numbers starting at 11, so preset 0 sends command=11 and preset
		// 2 sends command=13. The number is joined into the format string first, so String.format
		// fills in only the camera number.
		String strUrl = super.m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command="+(iPreset + 0x0b), getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml!=null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output  = false;
		String strUrl = null;
		switch (pan)
		{
			case Left:
				// The camera number placeholder is filled by the single String.format after the
				// switch.
				strUrl = super.m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=1";
				break;

			case Right:
				strUrl = super.m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=2";
				break;

			case Up:
				strUrl = super.m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=3";
				break;
				
			case Down:
				strUrl = super.m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=4";
				break;

			default:
				break;
		}

		// Any direction other than the four listed sends nothing and returns false.
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd wrap the request, and the end call is told whether the
			// request succeeded.
			downCmdStart();
			strUrl = String.format(strUrl, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = (strHtml!=null);
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// Command 99 is sent whatever the released direction, so pan is not examined.
		upCmdStart(200);
		String strUrl = super.m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=99", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (strHtml!=null);
	}

	
	@Override
	public AudioStub createAudio()
	{
		String strUrlPlayback = super.m_strUrlRoot + "/++audio?cameraNum=" + getCamInstance();
		// With no record URL, the audio object is built with a playback URL only.
		String strUrlRecord = null; 
		AudioStub output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, super.getUsername(), super.getPassword());
		return output;
	}	
		
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strUrl = null;
		switch (extra)
		{
			case MOTION_OFF:
				strUrl = super.m_strUrlRoot + String.format("/++ssControlPassiveMode?cameraNum=%1$s", getCamInstance());
				break;

			case MOTION_ON:
				strUrl = super.m_strUrlRoot + String.format("/++ssControlActiveMode?cameraNum=%1$s", getCamInstance());
				break;
				
			default:
				break;
		}
		
		// Any other label makes no request and reports false.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml!=null);
		}
		
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	
	
}
