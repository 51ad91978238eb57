/*
 * Drives a camera that streams video over RTSP and takes pan and extra-button commands as form
 * posts to .fcgi paths on the same root URL. Login goes through CameraTpLinkNc200.getToken, which
 * returns the per-host HostInfo whose session key and headers the pan and extra-button posts
 * reuse. Before a token is fetched, a held session is closed once more than five minutes have
 * passed since the host's _miscTime. The password type found at login is kept in a field so
 * getPassword encodes later passwords the same way, while the RTSP URL uses the raw password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTpLinkNc450Rtsp extends CameraStubRtsp {
	static final String TAG = CameraTpLinkNc450Rtsp.class.getSimpleName();
	
    public static final String CAMERA_TPLINK_NC450_RTSP = "TP-Link NC450 (rtsp)";
    static final int CAPABILITIES = 4113;

    /**
     * The placeholder takes a resolution name, e.g. "vga" gives "/h264_vga.sdp".
     */
    static final String URL_PATH_RTSP = "/h264_%1$s.sdp";
    
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    	ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
    };
    
	/**
	 * Passed into getToken through a Ptr and overwritten with whatever type comes back;
	 * getPassword reads it to pick the encoding.
	 */
	int _iPasswordType = 0;
	
	public CameraTpLinkNc450Rtsp(CameraProviderInterface camera_provider_, String strUrlRoot_,
			String strUsername_, String strPassword_) {
		super(camera_provider_, strUrlRoot_, strUsername_, strPassword_);
	}
	
    void resetPaths() {
    	// Closes the HostInfo entry for this root URL; called when the session is stale and on
    	// logout.
    	HostInfo.close(m_strUrlRoot);
    }
    void resetPathsIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locking the shared HostInfo keeps the age check and the close from interleaving with
		// other threads using the same entry; 5*(60*1000) is 300000 ms.
		synchronized(hostInfo) {
			if(null!=hostInfo._strSessionKey && ((System.currentTimeMillis()-hostInfo._miscTime)>(5*(60*1000))))
				resetPaths();
		}
    }
	
	
	public String getToken() {
		resetPathsIfNeeded();
		String output = null;
		
		
		// The Ptr lets getToken report back the password type it settled on, which is copied into
		// the field on the next line.
		Ptr<Integer> piPasswordType = new Ptr<Integer>(_iPasswordType);
		HostInfo hostInfo = CameraTpLinkNc200.getToken(m_strUrlRoot,
				getUsername(), getPassword(), this, piPasswordType);
		_iPasswordType = piPasswordType.get();

		// A null HostInfo means no login, so the method returns null.
		if (null != hostInfo)
			output = hostInfo._strSessionKey;
		 
		return output;
	}
	@Override
	public String getPassword() {
		// Encodes the raw superclass password by _iPasswordType; getToken receives this value
		// encoded with the type in effect before its call.
		final String strPasswordEncoded = 
				CameraTpLinkNc200.getPasswordEncoded(super.getPassword(),
						_iPasswordType);
		return strPasswordEncoded;
	}	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strRes;
        // The instance is 1-based, so subtracting 1 maps "2" to vga and "3" to qvga; "1", a
        // missing value (default 1) or anything else gives hd.
        switch(StringUtils.toint(m_strCamInstance, 1)-1) {
        case 1: strRes = "vga"; break;
        case 2: strRes = "qvga"; break;
        default:strRes = "hd";
        }
        String strUrl = String.format(URL_PATH_RTSP,strRes);
        strUrl = m_strUrlRoot + strUrl;

        
        // With no RTSP port override, 554 is used.
        int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"),554);
        strUrl =  WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl,iRtspPort);
	        
		// Uses the unencoded superclass password, not the encoded one from getPassword.
		return convertHttpUrlToRtsp(strUrl, getUsername(), super.getPassword(), true, false);
	}
	
	@Override
	public void logout() {
		CameraTpLinkNc200.internalLogout(m_strUrlRoot, getClass());
		resetPaths();
		
		super.logout();
	}	
	
	boolean sendPtCmd(String strOperation, PanDirection pan) {
		boolean output = false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// If a session key is already held, the || skips getToken; otherwise getToken tries to log
		// in and a null result means no command is sent.
		if(null!=hostInfo._strSessionKey || null!=getToken()) {
			output = false;
		
			String strDirection = null;
			// Directions are sent as compass letters; any other PanDirection leaves null and the
			// method returns false.
			switch(pan) {
			case Left: 	strDirection = "w"; break;
			case Right: strDirection = "e"; break;
			case Up: 	strDirection = "n"; break;
			case Down: 	strDirection = "s"; break;
			}
			
			if(null!=strDirection) {
				String strUrl = m_strUrlRoot + "/setTurnDirection.fcgi";
				//operation=start&direction=e&token=3598885467
		        String strPost = String.format("operation=%1$s&direction=%2$s&token=%3$s",
		        		strOperation,strDirection,hostInfo._strSessionKey);
		        
		        // Any non-null reply counts as success.
		        String text = WebCamUtils.postWebCamTextManual(strUrl, null, null, 
		        		hostInfo._headers, 15000, strPost);
		        //{"errorCode":0,"operation":"start","direction":"s"}
		        if(null!=text)
		        	output = true;
		        else 
		        	output = false;
			}
		}
		
		return output;
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		// The camera is started on key down and stopped on key up, so it moves while the key is
		// held.
		return sendPtCmd("start",pan);
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return sendPtCmd("stop",pan);
	}
    
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Returns the submenu for a top-level label, or null for any other label.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		else if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		return output;
	}
	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if(null!=hostInfo._strSessionKey || null!=getToken()) {
			output = false;
		
			String strUrl = null;
			String strPost = null;
			// ON and OFF share a case and bOn picks 1 or 0; other labels leave strUrl null, so the
			// result is false.
			switch(extra) {
			case MOTION_ON:
			case MOTION_OFF: {
				boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extra);

				strUrl = m_strUrlRoot + "/mdconf.fcgi";
				//is_enable=1&token=3775941558
				strPost = String.format("is_enable=%1$d&token=%2$s",
						bOn ? 1 : 0,hostInfo._strSessionKey);
				} break;
			case LIGHT_ON:
			case LIGHT_OFF: {
				boolean bOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extra);

				strUrl = m_strUrlRoot + "/ledsetting.fcgi";
				// enable=1&token=..
				strPost = String.format("enable=%1$d&token=%2$s",
						bOn ? 1 : 0,hostInfo._strSessionKey);
				} break;
			}
			
			if(null!=strUrl) {
		        String strCmd = WebCamUtils.postWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, strPost);
				// Success needs the reply to contain errorCode":0.
				output = StringUtils.contains(strCmd,"errorCode\":0");
			}
		}
			
		return output;
	}
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(final String strCategory, final String strModel) {
    		// Only an exact match of the model name gets 8 ORed into the capabilities.
    		super(strCategory, strModel, CAMERA_TPLINK_NC450_RTSP.equals(strModel) ? 
    				(CAPABILITIES|8) : CAPABILITIES);
    	}
    	
    	@Override
    	public boolean isDvr() {
    		return false;
    	}
		@Override
		public int getPortOverrideCount() {
			// The single override is named RTSP at any index, the key getRtspUrl reads.
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}    	
    }	
}
