/*
 * Controls a pan-tilt network camera through HTTP CGI calls and takes its video and audio from an
 * RTSP stream. getRtspPlaybackUrl asks the camera for its stream port once and caches the rtsp
 * URL, and the player built by createAudio plays from it. getBitmap uses the frame from
 * getLastFrameFromAudioFfmpeg when there is one and otherwise fetches a snapshot. Pan, preset,
 * relay and extra-button methods each build one CGI URL and send it. Brightness, contrast and mode
 * are read from get_params.cgi on the first adjustment, and every later step starts from those
 * cached fields, not from a fresh read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837 
extends CameraInterface.Stub
implements AudioFfmpeg.PlaybackUrlCallback
{
	public final static String CAMERA_EASYSE_H3 = "EasySE H3";
	public final static String MICRONET_SP5220 = "Micronet SP5220";
	public final static String CAMERA_VSTARCAM_H6837 = "H6837WI";

	/**
	 * getComment returns a note about the RTSP port, which matters because getRtspPlaybackUrl
	 * keeps the host of the root URL and only swaps in the port the camera reports.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {super(strCategory, strModel, CAPABILITIES);}
		
		@Override
		public String getComment() {return "RTSP port must be same on LAN and WAN side.";}
	}	

	static final int CAPABILITIES = 4621;

	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?1";

	static final String TAG = CameraVstarcamH6837.class.getSimpleName();	

	/**
	 * The third field gives the model each entry maps to, so both Vstarcam entries share the
	 * "H6837WI" value of CAMERA_VSTARCAM_H6837.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() 
	{
		CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[] 
		{
				new CameraProviderInterface.CompatibleMakeModel(
	    		"SunEyes", 
	    		"SunEyes SP-FJ01W",
	    		"EasySE H3"
	    			),
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam F6836W", "H6837WI"),
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam H6837WI", "H6837WI")
		};
	    return output;
	}

	// cached rtsp url, resolved once from the camera's viewer info
	String _strUrlRtsp;

	/**
	 * Lighting mode sent as param 3: the indoor 50 Hz, indoor 60 Hz and outdoor buttons write 0, 1
	 * and 2. It is -1 until it is read or set.
	 */
	int m_iMode = -1;
	
	/**
	 * Sent as param 1. It is -1 until updateCustomState loads it, and the step buttons then keep
	 * it between 16 and 240.
	 */
	int m_iBrightness = -1;
	
	// contrast range is 0-6
	int m_iContrast = -1;

	public CameraVstarcamH6837(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//============================================================
	//AUDIO
	//============================================================

	@Override
	public AudioStub createAudio()
	{
		// setRetrieveVideo(true) makes the RTSP player pull video as well as audio. getBitmap
		// checks getLastFrameFromAudioFfmpeg before it falls back to a snapshot.
		AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());
    	((AudioFfmpeg)output).setRetrieveVideo(true);
		return output;
	}
	
	@Override
	public String getRtspPlaybackUrl()
	{
		String output = null;

		// The camera is only queried while nothing is cached. If no port can be parsed, the field
		// stays null, this call returns null and the next call tries again.
		if (_strUrlRtsp == null)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/viewer_info.cgi?stream=slave";			
			String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			//parse for port
			//should be: serverPort": 6161,
			int port = StringUtils.toint(StringUtils.getValueBetween(strContent, "serverPort\": ", ","), -1);
			if (port > 0)
			{
				//change port on url for /slave.sdp
			    String strUrlRtsp = WebCamUtils.changePort(m_strUrlRoot + "/slave.sdp", port);
			
			    //remove any http(s) prefix and make it rtsp
			    _strUrlRtsp = strUrlRtsp.replaceFirst("https://", "rtsp://").replaceFirst("http://", "rtsp://");
			}
		}

		output = _strUrlRtsp;
		return output;
	}

	//============================================================
	//IMAGE
	//============================================================

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		// A decoded stream frame saves a separate HTTP request. Without one, the snapshot CGI is
		// fetched with the scale-down chosen for the current visibility.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);			
		}
	    return output;
	}

	//============================================================
	//PTZ
	//============================================================

	@Override
	public boolean gotoPreset(int iPreset)
	{
	    boolean output = false;
	    // The preset number goes straight into the sit parameter. Success only means the camera
	    // sent back some reply.
	    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=15&sit=" + iPreset;
	    String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    output = (strResult != null);
	    return output;
	}

	@Override
	public boolean panKeyDown(PanDirection direction)
	{
	    // Only these four directions map to URLs. Any other direction leaves strUrl null, and the
	    // method returns false without sending a request.
	    String strUrl = null;
	    switch (direction)
	    {
	        case Left:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3";
	            break;
	            
	        case Right:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6";
	            break;
	            
	        case Up:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1";
	            break;
	            
	        case Down:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2";
	            break;
	    }
	    
	    boolean output = false;
	    if (strUrl != null)
	    {
		    String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    output = (strResult != null);	    
	    }
	    
	    return output;
	}

	@Override
	public boolean setRelay(int iId, boolean bOn)
	{
		boolean output = false;
	    // iId is not used: on always sends command 94 and off sends 95. Unlike the other commands,
	    // success here also needs the reply to start with "ok".
	    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (bOn ? "94" : "95");
	    String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    output = (strContent != null) && strContent.startsWith("ok");
	    return output;
	}

	//============================================================
	//EXTRA BUTTONS
	//============================================================

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
	 	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
	 	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
	 	ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
	 	ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,	 	

        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
        ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
    {
    	ExtraButtons.EXTRA_LABEL.PAN_HORZ,
    	ExtraButtons.EXTRA_LABEL.PATROL,
    	ExtraButtons.EXTRA_LABEL.STOP,
    };

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode =
	    {
	        ExtraButtons.EXTRA_LABEL.INDOOR_50HZ_MODE,
	        ExtraButtons.EXTRA_LABEL.INDOOR_60HZ_MODE,
	        ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,

	    };
	
	/**
	 * Indexes into g_extraLabels: four brightness and contrast steps, then two option labels that
	 * getExtraButtonList expands into sub-lists.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);}

	/**
	 * The option is matched by its label text. PATROL_OPTIONS gives pan, patrol and stop,
	 * AC_MODE_OPTIONS gives the three lighting modes, and any other option gives null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strOption)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strOption))
			output = g_extraLabelsPatrol;

		else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strOption))
			output = g_extraLabelsAcMode;
	    return output;
	}

	// reads a "key=value;" entry from the camera's params text
    public static String getConfigValue(String strConfig, String strKey)
    {
    	// Example: for "vbright=96;vcontrast=4;" and key "vcontrast", indexOf finds 11. Skipping
    	// the 10 characters of "vcontrast=" gives 21, and the next ';' at 22 yields "4". A key
    	// that is not found returns null.
    	String output = null;
    	String strFind = strKey + "=";
    	int iStart = strConfig.indexOf(strFind);
    	if (iStart >= 0)
    	{
    		iStart += strFind.length();
    		int iEnd = strConfig.indexOf(';', iStart);
    		output = strConfig.substring(iStart, iEnd);
    	}

    	return output;
    }
    
	public boolean updateCustomState()
	{
		// The params are fetched only while contrast is -1, so one good fetch sets the start
		// values for all later steps. Values that do not parse fall back to 96 for brightness, to 3
		// (the middle of 0-6) for contrast and to 0 for mode.
		if (m_iContrast == -1)
		{
			String strUrl = m_strUrlRoot + "/get_params.cgi";
			String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strContent != null)
			{
				String strVal = getConfigValue(strContent, "vbright");
				m_iBrightness = StringUtils.toint(strVal, 96);
				
				strVal = getConfigValue(strContent, "vcontrast");
				m_iContrast = StringUtils.toint(strVal, 3);

				strVal = getConfigValue(strContent, "mode");
				m_iMode = StringUtils.toint(strVal, 0);				
			}
			
			// A failed fetch leaves contrast at -1 and returns false. The step buttons then return
			// early without sending anything.
			if (m_iContrast == -1) return false;
		}
		
		return true;
	}
	
	/**
	 * Mode, brightness and contrast labels update the cached field before it goes into the URL, so
	 * the next step builds on the value just sent. Unhandled labels leave strUrl null and return
	 * false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = null;
		switch (label)
		{
		    case OUTDOOR_MODE:
                m_iMode = 2;
    			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
		        break;
		        	        
			case BRIGHTNESS_DECR:
				if (!updateCustomState()) return false;
				
				// Steps of 16, never below 16: 96 becomes 80, and 16 stays 16.
				m_iBrightness = Math.max(16, m_iBrightness - 16);
	        	strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
				break;

			case BRIGHTNESS_INCR:
				if (!updateCustomState()) return false;
				
				// Steps of 16, capped at 240: 96 becomes 112, and 240 stays 240.
				m_iBrightness = Math.min(240, m_iBrightness + 16);
	        	strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
				break;
				
			case CONTRAST_DECR:
	        	if (!updateCustomState()) return false;
	        		
	        	// One step down, held at 0: 4 becomes 3, and 0 stays 0.
	        	m_iContrast = Math.max(0, m_iContrast - 1);
	        	strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
	        	break;
	        	
			case CONTRAST_INCR:
	        	if (!updateCustomState()) return false;
	        		
	        	// One step up, capped at 6: 5 becomes 6, and 6 stays 6.
	        	m_iContrast = Math.min(6, m_iContrast + 1);
	        	strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
	        	break;
	    
	     	case PAN_HORZ:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
	        	break;

	     	// PAN_VERT is handled here, although none of the label lists above include it.
	     	case PAN_VERT:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
	        	break;	        	
	     	
	     	case PATROL:
	        	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
	        	break;

	     	case STOP:
	     		strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
	        	break;
	        	
	        case INDOOR_50HZ_MODE:
                m_iMode = 0;
	    		strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
		        break;
		        
	        case INDOOR_60HZ_MODE:
                m_iMode = 1;
		        strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
		        break;		        		
		}
		
		boolean output = false;

    	if (strUrl != null)
    	{
    		// As with the other commands, any non-null reply counts as success.
    		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		output = (strContent != null);
    	}
		
		return output;
	}
}
