/*
 * Drives a pan/tilt network camera, and the models listed with it, by building CGI request URLs on
 * m_strUrlRoot and sending them through WebCamUtils with the stored username and password. A still
 * image comes first from the audio stream's latest frame and otherwise from a single JPEG fetch.
 * Pan commands work in pairs: panKeyDown sends a repeating move and panKeyUp sends a stop. Extra
 * buttons form a two-level menu: g_extraLabels gives the top-level entries, getExtraButtonList
 * expands an entry into its sub-buttons, and extraButtonKeyDown turns a chosen sub-button into an
 * admin request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLorexLnz4001 extends CameraInterface.Stub {

	/**
	 * Registers the model under a category with the fixed CAPABILITIES value; getComment gives the
	 * user advice about audio problems.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Lower resolution if audio stutters. Reboot camera if no audio.";
		}
	}
	
    public static final String CAMERA_LOREX_LNZ4001 = "Lorex LNZ4001";
    
    public static final String CAMERA_TSM_IPZW400 = "TSM IPZW400";
    public static final String CAMERA_AIRLIVE_WL260 = "AirLive WL-260CAM";
    public static final String CAMERA_AIRLIVE_WL2600 = "AirLive WL-2600CAM";
    public static final String CAMERA_LOREX_LNE3003 = "Lorex LNE3003";
    public static final String CAMERA_ZAVIO_P5110_5115 = "Zavio P5110/P5115";
    public static final String CAMERA_AIRLIVE_POE280HD = "AirLive POE-280HD";
    public static final String CAMERA_TPLINK_TLSC3430 = "TP-Link TL-SC3430";
    public static final String CAMERA_TPLINK_TLSC4171 = "TP-Link TL-SC4171";
    
    static final String URL_PATH_IMAGE = "/jpg/image.jpg";
    
    static final int CAPABILITIES = 53263;
    
	boolean m_bUseMjpeg = true;

    public CameraLorexLnz4001(CameraProviderInterface cameraProvider,
    		String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A non-null frame here means the audio stream already supplied a picture, so the HTTP
		// snapshot below is skipped.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		
    	if (output == null)
    	{
	        String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			// The scale-down factor depends on visibility and is handed to the loader so the JPEG
			// is reduced while it is decoded.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    	}
		
		return output;
	}	

    @Override
    public boolean gotoHomePosition() {
        String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                60 * 250);
        // Success means only that some response text came back; its content is not checked.
        return text != null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number goes into the URL unchanged, so gotoPreset and setPreset address the
        // same camera-side slot for a given iPreset.
        String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?gotoserverpresetno=" + iPreset;
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 60 * 250);
        return text != null;
    }

    @Override
    public boolean setPreset(int iPreset) {
        String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzconfig?setserverpresetno=" + iPreset;
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 60 * 250);
        return text != null;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
    	boolean output = false;
    	
        String strUrl = null;
        // Directions other than these four leave strUrl null, so no request is sent and false is
        // returned.
        switch (pan) {
        case Left:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left&move=repeat";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right&move=repeat";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up&move=repeat";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down&move=repeat";
            break;
        }
        
        String text;
        if (strUrl != null) {
            text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 60 * 250);
            if (text != null)
            	output = true;
            else
            	output = false;
        }
        
        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // The stop request names no direction, so one URL serves the release of every pan key.
        String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=stop";
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 60 * 250);
        
        return text != null;
    }
    
    @Override
    public AudioStub createAudio() {
        String strUrlPlayback = m_strUrlRoot + "/video.mp4";
        String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
        AudioZavioMp4 output = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
        // Video retrieval on the same MP4 stream is turned on only when option 32 is not set.
        if (!isOptionSet(32))
        	output.setRetrieveVideo(true);
        
		return output;
    }
    
    /**
     * Top-level extra buttons in slot order, read by getExtraButtonLabel; each one is a menu whose
     * contents getExtraButtonList returns.
     */
    static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    	EXTRA_LABEL.MOTION_OPTIONS,
    	EXTRA_LABEL.MORE_OPTIONS
    };
    
    static final EXTRA_LABEL[] g_extraLabelsMore = new EXTRA_LABEL[] {
    	EXTRA_LABEL.REBOOT
    };
    
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
    	// Labels are matched by their text; a label that is not one of the three menus gives null.
    	if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
    	{
    		output = ExtraButtons.g_extraLabelsLight;
    	}
    	else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
    	{
    		output = ExtraButtons.g_extraLabelsMotion;
    	}
    	else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
    	{
    		output = g_extraLabelsMore;
    	}
		
		return output;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iExtraButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButton);
	}
	
	@Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bRet;
		
		String strUrl = null;
		switch (extra)
		{
		case LIGHT_ON:
			// The IR light is switched by updating ImageSource.I0.IR.Type to on or off through the
			// admin parameter CGI.
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=on";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=off";
			break;
		case MOTION_OFF:
		case MOTION_ON:
	        // Both motion cases share one URL, with %1$s filled by yes for MOTION_ON and no for
	        // MOTION_OFF; MOTION_ON, for example, ends the URL in Motion.M0.Enabled=yes.
	        strUrl = m_strUrlRoot + String.format("/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s",
	        		extra == EXTRA_LABEL.MOTION_ON ? "yes" : "no");
			break;
		case REBOOT:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/reboot";
			break;
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 60 * 250);
		// As with the PTZ calls, any non-null response counts as success.
		bRet = strHtml != null;
		
		return bRet;
	}

}
