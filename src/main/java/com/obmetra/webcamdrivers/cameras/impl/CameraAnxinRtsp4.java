/*
 * Drives a camera or recorder that streams over RTSP and takes PTZ commands as JSON posted under
 * "/digest/" with HTTP credentials. getRtspUrl takes its port from getRtspPort, which checks the
 * HostInfo cache, then the "RTSP" override, and only then asks the device. Describe requests are
 * sent to a fixed host over plain rtsp. Every PTZ call goes through sendPtzCmd, which wraps a
 * control object with device, channel and type and treats "Result":0 in the reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp4 extends CameraStubRtspManualOverTcp {
	static final String URL_PATH_RTSP = "/ch%1$s%2$s.264";
	final static int CAPABILITIES = 37149;
	
	public static final String CAMERA_SUNBA_405_D20X_ECO = "Sunba 405-D20X ECO";
	
	
	/**
	 * Single-camera provider: with isDvr false, the instance is read as a stream number and PTZ
	 * always targets channel 0.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strFirmware, String strModelTags){
			super(strFirmware,strModelTags,CAPABILITIES);
		}
		@Override
		public boolean isDvr() { return false; }
		@Override
		public int getPortOverrideCount() { return 1; }	
		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	};	
    /**
     * Recorder provider. isDvr comes from the ClassStub default, and when that is true the
     * instance is parsed as "channel,stream".
     */
    public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
    	public CameraProviderDvr(String strFirmware, String strModelTags){
    		super(strFirmware,strModelTags,CAPABILITIES);
    	}
        @Override
        public int getPortOverrideCount() { return 1; }    
        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
        
		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
    }    

	public CameraAnxinRtsp4(CameraProviderInterface provider, String strUrlRoot,
			String strInstance, String strMiscOptions) {
		super(provider, strUrlRoot, strInstance, strMiscOptions);
	}

	
	/**
	 * A positive cached port returns at once. Otherwise a positive "RTSP" override is returned
	 * without being cached, so it is read again on each call. Only when no override is set does
	 * the method post a fixed query to frmUserLogin using this camera's HTTP credentials.
	 */
	int getRtspPort(String sUrlRoot, CameraInterface cam) {
		HostInfo proxy = HostInfo.getHostInfo(sUrlRoot, cam.getClass());
		int iPort = proxy._iMediaPort;
		if (iPort <= 0) {
	    	iPort = StringUtils.toint(cam.getPortOverrides().get("RTSP"), -1);
			
			if (iPort<=0) { 
				String sUrl = sUrlRoot+"/digest/frmUserLogin";
				WebCamUtils.getHostAndPortFromUrl(sUrl, -1, new Ptr<String>(), null, null);
				String sCmd = String.format("{\"Ch\":1,\"Type\":0,\"Data\":{}}");
				
				String sResp = WebCamUtils.postWebCamTextManual(sUrl, getUsername(), getPassword(), 15000, sCmd);

				// The port is the text between "RTSPPort": and the next comma, so "RTSPPort":554,
				// gives 554. A missing or unparsable field gives -1, which is not cached, and
				// getRtspUrl then returns null.
				iPort = StringUtils.toint(StringUtils.getValueBetween(sResp, "\"RTSPPort\":", ","), -1);
				if (iPort>0)
					proxy._iMediaPort = iPort;
			}
		}
		
		return iPort;
	}
	
    @Override
    protected String getRtspUrl(int iFrameW, int iFrameH, boolean sealEarlyEventsOnly) {
    	// A negative port from a failed query produces a null URL.
    	int iPort = getRtspPort(m_strUrlRoot, this);
    	if (iPort < 0)
    		return null;
    	
    	String sUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
    	
		Ptr<Integer> pch = new Ptr<Integer>();
		int iChannel;
		
    	// For a recorder, "3,2" selects channel 3 and stream 2. For a single camera the instance
    	// is the stream, with 2, the "_sub" stream, used when it does not parse.
    	if (getProvider().isDvr())
    		iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pch, 1, 2);
    	else {
    		iChannel = 1;
    		pch.set(StringUtils.toint(m_strCamInstance, 2));
    	}
    	
    	sUrl += String.format(URL_PATH_RTSP, StringUtils.toStringMinDecimalPlaces(iChannel, 2), 
    			pch.get()==2? "_sub" : "");
    	
        return convertHttpUrlToRtspTcp(sUrl);		
	}
	
	// describe against a fixed host over plain rtsp
	@Override
	protected String getRtspDescribePath(String sUrl) {
		sUrl = WebCamUtils.changeHost(sUrl, "10.1.1.1");		
		sUrl = sUrl.replaceFirst("rtsps://", "rtsp://");		
		return sUrl;
	}	
	
	/**
	 * The first argument is an endpoint path appended to m_strUrlRoot. The body sets Dev 1, the
	 * channel, the type, and the control object as Data. Recorders send a zero-based channel, so
	 * "3,2" becomes Ch 2, while single cameras send Ch 0.
	 */
	boolean sendPtzCmd(String sUrlRoot, int iType, String sCtrlCmd) {
    	int iChannel = 0;
    	
    	if (getProvider().isDvr()) {
    		iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null) - 1;
    	}
    	
    	String sUrl = m_strUrlRoot+sUrlRoot;
    	String sCmd = "{\"Dev\":1,\"Ch\":"+iChannel+",\"Type\":"+iType+",\"Data\":"+sCtrlCmd+"}";
    	
    	String sResp = WebCamUtils.postWebCamTextManual(sUrl, getUsername(), getPassword(), 15000, sCmd);
    	// Success requires "Result":0 with a capital R; any other reply returns false.
    	return StringUtils.contains(sResp, "\"Result\":0");
	}
	
	
	   /**
	    * Top-level extra buttons, looked up by index in getExtraButtonLabel. PATROL_OPTIONS sends
	    * no command and opens g_extraLabelsPatrol through getExtraButtonList.
	    */
	   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ 
   		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
   		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, 
   		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS };	
	   static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{ 
   		ExtraButtons.EXTRA_LABEL.PATROL,ExtraButtons.EXTRA_LABEL.STOP };	
	   
	   
	@Override
	public boolean gotoPreset(int iPresetNum) {
		// Both preset calls use type 1 on frmPTZPreset: Cmd 39 targets the preset Index, and Cmd 8
		// in setPreset stores it.
		String sCtrlCmd = String.format("{\"Cmd\":39,\"Index\":%1$d}", iPresetNum);	
		return sendPtzCmd("/digest/frmPTZPreset",1, sCtrlCmd);
	}


	@Override
	public boolean setPreset(int iPresetNum) {
		String sCtrlCmd = String.format("{\"Cmd\":8,\"Index\":%1$d}", iPresetNum);	
		return sendPtzCmd("/digest/frmPTZPreset",1, sCtrlCmd);
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		int iCode = -1;

		// Left, Right, Up and Down map to Cmd 23, 24, 21 and 22 on frmPTZControl. Key down sends
		// IsStop 0 and panKeyUp sends the same Cmd with IsStop 1, always at Speed 1. Other
		// directions return false with no request.
		switch (dir) {
			case Left:
				iCode = 23;
				break;
			case Right:
				iCode = 24;
				break;
			case Up:
				iCode = 21;
				break;
			case Down:
				iCode = 22;
				break;
		}
		return iCode>0? sendPtzCmd("/digest/frmPTZControl",1, String.format("{\"Cmd\":%1$d,\"IsStop\":0,\"Speed\":1}",iCode)) : false;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		int iCode = -1;

		switch (dir) {
			case Left:
				iCode = 23;
				break;
			case Right:
				iCode = 24;
				break;
			case Up:
				iCode = 21;
				break;
			case Down:
				iCode = 22;
				break;
		}
		return iCode>0? sendPtzCmd("/digest/frmPTZControl",1, String.format("{\"Cmd\":%1$d,\"IsStop\":1,\"Speed\":1}",iCode)) : false;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		int iCode = -1;

		// IN is Cmd 11 and OUT is 12, sent with IsStop 0 here and IsStop 1 in zoomKeyUp.
		switch (zoom) {
			case IN:
				iCode = 11;
				break;
			case OUT:
				iCode = 12;
				break;
		}
		return iCode>0? sendPtzCmd("/digest/frmPTZControl",1, String.format("{\"Cmd\":%1$d,\"IsStop\":0,\"Speed\":1}",iCode)) : false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		int iCode = -1;

		switch (zoom) {
			case IN:
				iCode = 11;
				break;
			case OUT:
				iCode = 12;
				break;
		}
		return iCode>0? sendPtzCmd("/digest/frmPTZControl",1, String.format("{\"Cmd\":%1$d,\"IsStop\":1,\"Speed\":1}",iCode)) : false;
	}
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String sLabel) {
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(sLabel))
			return g_extraLabelsPatrol;			
		return null;
	}
	    
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL lbl) {
		// The defaults target patrol on cruise path 1. Focus and iris switch both the path and the
		// type to the control endpoint and send IsStop 0; extraButtonKeyUp sends their IsStop 1.
		int iType = 4;
		String sCtrlCmd = null;
		String sUrl = "/digest/frmPTZCruise";
		
		switch (lbl) {
		case FOCUS_DECR:
			sCtrlCmd = "{\"Cmd\":14,\"IsStop\":0,\"Speed\":1}";
			sUrl = "/digest/frmPTZControl";
			iType = 1;
			break;
		case FOCUS_INCR:
			sCtrlCmd = "{\"Cmd\":13,\"IsStop\":0,\"Speed\":1}";
			sUrl = "/digest/frmPTZControl";
			iType = 1;
			break;
		case IRIS_DECR:
			sCtrlCmd = "{\"Cmd\":16,\"IsStop\":0,\"Speed\":1}";
			sUrl = "/digest/frmPTZControl";
			iType = 1;
			break;
		case IRIS_INCR:
			sCtrlCmd = "{\"Cmd\":15,\"IsStop\":0,\"Speed\":1}";
			sUrl = "/digest/frmPTZControl";
			iType = 1;
			break;
		case PATROL:
			sCtrlCmd = "{\"CruisePath\":1,\"Run\":1}";
			break;
		case STOP:
			sCtrlCmd = "{\"CruisePath\":1,\"Run\":0}";
			break;
		}
		
		return sCtrlCmd !=null? sendPtzCmd(sUrl, iType, sCtrlCmd) : false;
	}	

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL lbl) {
		int iCode = -1;

		// Only focus and iris send a release to frmPTZControl. Patrol buttons act on key down
		// alone, so they return false here with no request.
		switch (lbl) {
		case FOCUS_DECR:
			iCode = 14;
			break;
		case FOCUS_INCR:
			iCode = 13;
			break;
		case IRIS_DECR:
			iCode = 16;
			break;
		case IRIS_INCR:
			iCode = 15;
			break;
		}
		return iCode>0? sendPtzCmd("/digest/frmPTZControl",1, String.format("{\"Cmd\":%1$d,\"IsStop\":1,\"Speed\":1}",iCode)) : false;
	}
}
