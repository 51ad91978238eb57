/*
 * Drives a camera entirely through HTTP GETs to its /command CGI endpoints: JPEG snapshots, preset
 * recall, pan by signed offsets, relative zoom, and two alarm-output triggers exposed as extra
 * buttons. Unlike the response-checked drivers, these command methods ignore the returned page and
 * report success once a request has been sent. Extra buttons are resolved through g_extraLabels,
 * whose order decides which button index maps to which trigger. Audio playback is delegated to an
 * AudioLinksysWvcMjpeg built on the camera's MJPEG stream URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSonySncMSeries extends CameraInterface.Stub
{
	public static final String	CAMERA_SONY_SNC_M1M3	= "Sony SNC-M1/M3 Series";
	/**
	 * Passed unchanged to the provider base by CameraProvider, so every model registered through
	 * this provider shares it.
	 */
	static final int			CAPABILITIES			= 4367;
	/**
	 * Array order fixes the button indexes: getExtraButtonLabel looks labels up here, so button 0
	 * is TRIGGER_ON and button 1 is TRIGGER2_ON.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
		ExtraButtons.EXTRA_LABEL.TRIGGER2_ON
	};
	
	
	public static final String	CAMERA_SONY_SNC_P5		= "Sony SNC-P5";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "You must change Video Mode to JPEG in the camera settings.";
		}
	}
	
	
	
	static final String			URL_PATH_IMAGE	= "/oneshotimage.jpg";
	
	public CameraSonySncMSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/*--------------------------------------------------------------------------------
	CameraInterface Interface
	--------------------------------------------------------------------------------*/
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String	 strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		Bitmap bmWebCamera = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return(bmWebCamera);
	}
	
	public boolean gotoHomePosition()
	{
		// Home is recalled as preset number 0 with the same ",10" suffix that gotoPreset appends.
		String strUrl = m_strUrlRoot +
			"/command/presetposition.cgi?PresetCall=0,10";

		String strReturnedPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}
	
	public boolean gotoPreset(int iPreset)
	{
		// Unlike the RZ30 driver, iPreset is used as given, so for example iPreset 2 builds
		// "PresetCall=2,10".
		String strUrl = m_strUrlRoot +
			"/command/presetposition.cgi?PresetCall=" + iPreset + ",10"; 

		String strReturnedPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}
	
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
		
		String strUrl = null;
		// Left and Right send opposite-signed first values, Up and Down opposite-signed second
		// values; any other direction leaves strUrl null and yields false.
		switch(pan)
		{
		case Left:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?AreaZoom=-200,0,0,0";
			break;
			
		case Right:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?AreaZoom=200,0,0,0";
			break;
			
		case Up:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?AreaZoom=0,150,0,0";
			break;
			
		case Down:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?AreaZoom=0,-150,0,0";
			break;
		}
		
		// Success is set whenever a URL was built, whatever the request returned.
		if(strUrl != null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = true;
		}
		
		return(bSuccess);
	}

	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean bSuccess = false;

		String strUrl = null;
		// Other ZOOM values build no URL, so no request is sent and false is returned.
		switch(dir)
		{
		case IN:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?RelativeZoom=0200";
			break;

		case OUT:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?RelativeZoom=FE00";
			break;
		}

		if(strUrl != null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = true;
		}

		return(bSuccess);
	}
	
	public AudioStub createAudio()
	{
		// Audio is taken from the MJPEG stream URL rather than a separate audio endpoint; the
		// AudioLinksysWvcMjpeg stub receives the credentials directly.
		String strUrlPlayback = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
		AudioStub audio = new AudioLinksysWvcMjpeg(strUrlPlayback, null, getUsername(), getPassword(), false);
		return(audio);
	}


	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton));
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		// Each trigger label selects its own alarm output, 1 or 2; the method returns true
		// regardless of the response.
		switch(extra)
		{
		case TRIGGER_ON:
			strUrl = m_strUrlRoot +
				"/command/main.cgi?Trigger=alarmout1";
			break;
			
		case TRIGGER2_ON:
			strUrl = m_strUrlRoot +
				"/command/main.cgi?Trigger=alarmout2";
			break;
		}
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(true);
	}
}
