/*
 * Builds an RTSP stream URL by first reading the camera's settings page to learn its RTSP port. It
 * also opens PTZ control lazily, through a data port read from the login page. The plain provider
 * treats the Ch.# field as a stream number, while DvrProvider treats it as a channel number. The
 * PTZ overrides call initPtz on first use and then forward to CameraAnxinMjpeg.Ptz. lostFocus
 * closes the helper only if it was ever opened.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp extends CameraStubRtsp
{
	public static final String CAMERA_GT_DVS_WH900_RTSP="GOING GT-DVS-WH900 RTSP";
	public static final String CAMERA_HISTREAM_RTSP_IP_CAM="Histream RTSP IP Camera";
	public static final String CAMERA_BEWARD_B_SERIES_RTSP="Beward B Series (RTSP)";

	/**
	 * %1$d is the channel and %2$d is the stream, both filled in by String.format in getRtspUrl:
	 * channel 0 with stream 1 gives /av0_1.
	 */
	static final String URL_PATH_RTSP="/av%1$d_%2$d";
	
	static final int CAPABILITIES=37149;

	static public class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strManufacturer, String strModel){super(strManufacturer, strModel, CAPABILITIES);}
		@Override public CameraProviderInterface.PROTOCOL getProtocol(){return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;}
		@Override public int getDefaultPort(){return 80;}
		@Override public String getComment(){return "Enter stream number in Ch.# field. RTSP port must be same on LAN and WAN side.";}
		@Override public boolean isDvr(){return false;}
	}
	
	static public class DvrProvider extends CameraProvider
	{
		public DvrProvider(String strManufacturer, String strModel)
		{
			super(strManufacturer, strModel);
		}

		@Override public boolean isDvr(){return true;}
		@Override public String getComment(){return "RTSP port must be same on LAN and WAN side.";}
	}

	// ptz
	CameraAnxinMjpeg.Ptz _ptz;
	
	public CameraAnxinRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
        // get port
        String strUrl=m_strUrlRoot+"/netrtsp.asp";
        String strData=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        int iRtspPort;
        // The port is the quoted text after frm.rtspport.value=' in the page, so a page containing
        // frm.rtspport.value='8554' gives 8554. If the text is missing or not a number, toint
        // returns -1 and the URL falls back to replaceDefaultPort with 554.
        iRtspPort=StringUtils.toint(StringUtils.getValueBetween(strData, "frm.rtspport.value='", "'"), -1); if(iRtspPort<0)
        {
        	strUrl=WebCamUtils.replaceDefaultPort(m_strUrlRoot, 554);
        }
        else
        {
        	strUrl=WebCamUtils.changePort(m_strUrlRoot, iRtspPort);
        }
        
        strUrl+=URL_PATH_RTSP;
        
		// Channel 0 with stream 1 is used when the Ch.# field does not say otherwise.
		int iChannel=0;
		int iStream=1;
		// On a DVR the field is a 1-based channel, with 1 as the fallback value, so entering 3
		// gives channel 2. On a camera it is a 1-based stream, so entering 1 gives /av0_0. If the
		// field is empty, the stream stays 1.
		if(getProvider().isDvr())
		{
			iChannel=StringUtils.toint(m_strCamInstance, 1)-1;
		}
		else if(!StringUtils.isEmpty(m_strCamInstance))
		{
			iStream=StringUtils.toint(m_strCamInstance, 1)-1;
		}
		
		strUrl=String.format(strUrl, iChannel, iStream);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
    
	/**
	 * Creates the PTZ helper only while _ptz is null, so the login page is fetched once and the
	 * same helper is reused by every later PTZ call.
	 */
	boolean initPtz()
	{
		if(_ptz==null)
		{
	        // get port
	        String strUrl=m_strUrlRoot+"/login.asp";
	        String strData=WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
	        int iDataPort;
	        // The data port is the first quoted option value on the login page, which is fetched
	        // without credentials; 5000 is used when that value is absent or not a number.
	        iDataPort=StringUtils.toint(StringUtils.getValueBetween(strData, "new Option('", "'"), 5000);
	        
	        strUrl=WebCamUtils.changePort(m_strUrlRoot, iDataPort);
	        
			_ptz=new CameraAnxinMjpeg.Ptz(strUrl, getUsername(), getPassword());
		}
		return _ptz!=null;
	}
	
	@Override
	public void lostFocus()
	{
		// ptz
		if(_ptz!=null)
		{
			_ptz.close();
		}
		
		super.lostFocus();
	}

	// ptz
	@Override public boolean gotoPreset(int iPreset){return initPtz()?_ptz.gotoPreset(iPreset):false;}
	@Override public boolean setPreset(int iPreset){return initPtz()?_ptz.setPreset(iPreset):false;}
	
	@Override public boolean panKeyDown(PanDirection pan){return initPtz()?_ptz.panKeyDown(pan):false;}
	@Override public boolean panKeyUp(PanDirection pan){return initPtz()?_ptz.panKeyUp(pan):false;}
	
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir){return initPtz()?_ptz.zoomKeyDown(dir):false;}
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir){return initPtz()?_ptz.zoomKeyUp(dir):false;}
	
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex){return initPtz()?_ptz.getExtraButtonLabel(buttonIndex):null;}
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){return initPtz()?_ptz.extraButtonKeyDown(extra):false;}
	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra){return initPtz()?_ptz.extraButtonKeyUp(extra):false;}
}
