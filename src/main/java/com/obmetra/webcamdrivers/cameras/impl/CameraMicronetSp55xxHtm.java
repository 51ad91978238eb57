/*
 * Drives a PTZ network camera whose video comes over RTSP and whose controls are authenticated
 * HTTP GETs to CGI scripts under the camera root. getRtspUrl first reads the RTSP port from the
 * camera's ret.cgi page and stores it in _iRtspPort, so later stream requests reuse it, and it
 * picks the stream path from the camera instance. The pan, zoom, preset, relay and extra-button
 * methods each build one CGI URL. Each reports success only by whether any text came back within
 * 15 seconds. The nested provider supplies the capability value, web host/port addressing with
 * default port 80, and a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMicronetSp55xxHtm extends CameraStubRtsp {
	
	public static final String CAMERA_MICRONET_SP55XXHTM = "Micronet SP55xxHTM";
	public static final String CAMERA_MICRONET_SP5923 = "Micronet SP5923";
	public static final String CAMERA_ENEO_PXD_2018PTZ1080 = "eneo PXD-2018PTZ1080";
	
	/**
	 * Lists another make/model pair that this driver also serves, under the eneo PXD-2018PTZ1080
	 * name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("DINACOLOR", "DINACOLOR NV030", CAMERA_ENEO_PXD_2018PTZ1080) 
		};
	}
	
	static final String URL_PATH_RTSP = "/h264";
	static final String URL_PATH_RTSP_2 = "/h264_2";

	/**
	 * Cached RTSP port, where -1 means not yet found; only getRtspUrl writes it.
	 */
	int _iRtspPort = -1;
	
	public CameraMicronetSp55xxHtm(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl = null;
		// A failed page load or a missing field makes toint return -1, so the lookup repeats on
		// the next call. A parsed port of 0 is kept and never retried, so every later call returns
		// null.
		if(_iRtspPort < 0) {
			String strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
    		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    		// Takes the value attribute that follows the reconnectRTSPport field in the returned
    		// HTML.
    		String strPort = StringUtils.getValueBetween(strHtml, "reconnectRTSPport\" value=\"", "\"");
    		_iRtspPort = StringUtils.toint(strPort, -1);
		}
		if(_iRtspPort > 0) {
			// Instance "2" selects the second stream; any other value, null included, uses the
			// first.
			if("2".equals(m_strCamInstance)) {
				strRtspUrl = URL_PATH_RTSP_2;
			}
			else {
				strRtspUrl = URL_PATH_RTSP;
			}
			strRtspUrl = m_strUrlRoot + strRtspUrl;
			// The root's HTTP port is replaced by the discovered one before the URL is converted
			// to rtsp with credentials. For example, a root on port 80 plus /h264, with 554
			// discovered, ends up addressing port 554 at /h264.
			strRtspUrl = WebCamUtils.changePort(strRtspUrl, _iRtspPort);
			strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);			
		}
		// Null tells the caller that no stream URL is available yet.
		return strRtspUrl;
	}

	
    //----------------------------------------------------------------------------
    
	@Override
	public boolean gotoHomePosition() {
    	String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    	return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
    	String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + iPreset;
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    	return strHtml != null;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
    	String strUrl = m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    	return strHtml != null;
	}
	
	//----------------------------------------------------------------------------
    
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bOK = false;
		String strUrl = null;
		switch(dir) {
		case Left:
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
			break;
		case Right:    	
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";
			break;
		case Up:    	
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";
			break;
		case Down:    	
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";
			break;
		}
		// Directions other than the four handled leave the URL null, so no request is sent and
		// false is returned.
		if(strUrl != null) {
	    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
	    	bOK = (strHtml != null);
		}
		return bOK;
	}
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOK = false;
		String strUrl = null;
		switch(dir) {
		case IN:
	    	// Relative zoom step; OUT sends the same magnitude negated.
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=100";
			break;
		case OUT:    	
	    	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-100";
			break;
		}
		if(strUrl != null) {
	    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
	    	bOK = (strHtml != null);
		}
		return bOK;
    }
    
    @Override
    public boolean setRelay(int relay, boolean bIsHigh) {
    	// The state is carried as a trailing slash for high and a backslash for low; the relay
    	// index does not enter the URL.
    	String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:" + (bIsHigh ? "/" : "\\") ;
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    	return strHtml != null;
    }
    
    
    //----------------------------------------------------------------------------

    static final int CAPABILITIES = 37663;

    /**
     * The order of this array fixes which label each extra-button index maps to in
     * getExtraButtonLabel.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
    		  ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR
    		, ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON
    };
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
    	String strUrl = null;
    	switch(label) {
    	case FOCUS_DECR:
        	// Focus moves are relative steps of 2500 on camera 1; FOCUS_INCR sends the positive
        	// value.
        	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500"; 
        	break;
    	case AUTO_FOCUS:
        	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
        	break;
    	case FOCUS_INCR:
        	strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
        	break;
    	case LIGHT_OFF:
        	// LIGHT_OFF maps to ir_choice 3 and LIGHT_ON to ir_choice 4 on the same script.
        	strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
        	break;
    	case LIGHT_ON:
        	strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
        	break;
    	}
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
    	return strHtml != null;
	}
	
    //----------------------------------------------------------------------------

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
    	/**
    	 * Registers the make and model with the class's CAPABILITIES value.
    	 */
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
    	/**
    	 * The camera address is entered as a web host and port, and the port defaults to 80.
    	 */
    	public CameraProviderInterface.PROTOCOL getProtocol() {
    		return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
    	}
		public int getDefaultPort() {
			return 80;
		}	
		public String getComment() {
			return "In camera settings, select RTSP(TCP), disable H.264 CBR mode, and lower resolution/framerate. Enter stream number in Ch.# field.";
		}
		public boolean isDvr() {
			return false;
		}
	}
}
