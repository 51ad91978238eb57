/*
 * Drives a camera over HTTP: still and MJPEG frames come from fixed CGI paths under m_strUrlRoot,
 * and every pan, zoom, preset and patrol command is one GET to a setup.cgi query. Each command
 * goes through WebCamUtils.loadWebCamTextManual with the stored credentials and a timeout argument
 * of 15000, and the command reports success only when that call returns non-null text; the
 * response body itself is never inspected.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAirliveBu3025 extends CameraStubMjpeg 
{
	public static final String CAMERA_AIRLIVE_BU3025 = "AirLive BU-3025";
	
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";  
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi"; 
	
	static final int CAPABILITIES = 37135;
	
	
	public CameraAirliveBu3025(
			CameraProviderInterface parent,
			String strUrlPrefix, 
			String strUsername, 
			String strPassword) 
	{
		super(parent,strUrlPrefix,strUsername,strPassword);
	}

	/**
	 * The screen size and visibility flags are ignored, so the same full image path is requested
	 * every time.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) 
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) 
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	
	public boolean gotoHomePosition()
	{
		// There is no confirmation that the camera actually moved: any non-null response counts as
		// success.
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzgohome"; 
  		
  		String text = WebCamUtils.loadWebCamTextManual(
  											strUrl,
  											getUsername(),
  											getPassword(),
  											15000);
  		
		boolean output = text != null ? true : false;
		
		return output;
	}

	public boolean gotoPreset(int iPreset) 
	{
		// iPreset is appended unchecked, so preset 4 gives "/setup.cgi?ptzpreset=4"; range
		// checking, if any, is left to the camera.
		String strUrl = m_strUrlRoot + 
			"/setup.cgi?ptzpreset=" + iPreset; 
  		
  		String text = WebCamUtils.loadWebCamTextManual(
  											strUrl,
  											getUsername(),
  											getPassword(),
  											15000);
  		
		boolean output = text != null ? true : false;
		
		return output;
	}
	
	public boolean setPreset(int iPreset) 
	{
		// The %1$d placeholder renders the preset as a decimal, so preset 3 yields
		// "/setup.cgi?ptzupdate=3|ENABLE|1".
		String strUrl = m_strUrlRoot + 
			String.format("/setup.cgi?ptzupdate=%1$d|ENABLE|1",iPreset); 
  		
  		String text = WebCamUtils.loadWebCamTextManual(
  											strUrl,
  											getUsername(),
  											getPassword(),
  											15000);
  		
		boolean output = text != null ? true : false;
		
		return output;
	}
	
	
	
	public boolean panKeyDown(PanDirection pan)
	{
		//"x" and "y" is negative to the left and down, positive to the right and up.
		
		boolean output = false;

		String strUrl = null;
		
		// Each direction sends a unit step on one axis; any other PanDirection value leaves strUrl
		// null, and a null pan throws NullPointerException at the switch.
		switch(pan)
		{
	    case Left: 		strUrl = m_strUrlRoot + 
	    					"/setup.cgi?ptzmove=-1,0"; 
    						break;
    			
	    case Right: 	strUrl = m_strUrlRoot + 
	    					"/setup.cgi?ptzmove=1,0"; 
    						break;
	    
		case Up: 		strUrl = m_strUrlRoot + 
							"/setup.cgi?ptzmove=0,1"; 
							break;
	    	                  
		case Down: 		strUrl = m_strUrlRoot + 
							"/setup.cgi?ptzmove=0,-1"; 
							break;
		}
		
		
		// With no URL chosen, no request is made and false is returned.
		if (strUrl != null)
		{
	  		String text = WebCamUtils.loadWebCamTextManual(
	  											strUrl,
	  											getUsername(),
	  											getPassword(),
	  											15000);
	  		
			output = text != null ? true : false;
		}
    		
		return output;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;

		String strUrl = null;
		
		// A ZOOM value other than IN or OUT sends nothing and returns false.
		switch(dir)
		{
		case IN: 		strUrl = m_strUrlRoot + 
    							"/setup.cgi?ptzzoom=in"; 
								break;
		case OUT: 		strUrl = m_strUrlRoot + 
	    							"/setup.cgi?ptzzoom=out"; 
    								break;
		}

		if (strUrl != null)
		{
	  		String text = WebCamUtils.loadWebCamTextManual(
	  											strUrl,
	  											getUsername(),
	  											getPassword(),
	  											15000);
	  		
			output = text != null ? true : false;
		}

		return output;
	}
	
	public AudioStub createAudio() 
	{
		// The stream is requested as uLaw audio, and the URL and credentials are handed to
		// AudioAirliveBu3025, which does the actual playback.
		String strUrlPlayback = m_strUrlRoot + 
								"/cgi/audio/audio.cgi?type=uLaw";
		
		AudioStub output = new AudioAirliveBu3025( 
											strUrlPlayback ,
											getUsername(),
											getPassword());
		return output;
	}
	
	
	/**
	 * Array position is the button index: index 0 maps to PATROL and index 1 to STOP, and the
	 * lookup for any index is delegated to ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = 
	{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) 
	{
		return ExtraButtons.getExtraButtonLabel(
				g_extraLabels,
				buttonIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) 
	{
		boolean output = false;
		
		String strUrl = null;
		
		// Only the two labels in g_extraLabels produce a request; every other label returns false.
		switch(extra)
		{
		case PATROL: 	strUrl = m_strUrlRoot + 
    							"/setup.cgi?ptzpatrol=start"; 
								break;
		case STOP: 		strUrl = m_strUrlRoot + 
    							"/setup.cgi?ptzpatrol=stop"; 
								break;
		}
		

		if (strUrl != null)
		{
	  		String strHtml = WebCamUtils.loadWebCamTextManual(
	  											strUrl,
	  											getUsername(),
	  											getPassword(),
	  											15000);
	  		
			output = strHtml != null ? true : false;
		}

		return output;
	}

	

	
	/**
	 * Registers this model by passing the class-level CAPABILITIES value to the provider stub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory,strModel,CAPABILITIES);			
		}
	}
}
