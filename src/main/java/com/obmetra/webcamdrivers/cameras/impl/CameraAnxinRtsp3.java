/*
 * Drives a camera or recorder that streams over RTSP and takes PTZ control as JSON posted to
 * goform endpoints. getRtspUrl first calls getRtspPort. That method either reuses the media port
 * cached in HostInfo for this URL root and class, or logs in and reads the port from the device's
 * data array. getRtspUrl then builds a "/ch….264" path from the channel and stream. Every preset,
 * pan, zoom and extra-button call builds a small control object and passes it to sendPtzCmd, which
 * wraps it with the host and credentials and treats "result":0 in the reply as success.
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

public class CameraAnxinRtsp3 extends CameraStubRtspManualOverTcp {
	/**
	 * The format arguments are the formatted channel and a suffix: stream 2 supplies "_sub", and
	 * any other stream supplies an empty string.
	 */
	static final String URL_PATH_RTSP = "/ch%1$s%2$s.264";
	final static int CAPABILITIES = 37149;
	
	public static final String CAMERA_DAHUA_NVR5200 = "Dahua NVR5200";
	public static final String Y3K_XVISION_X720 = "y3k XVision X720";
	
    /**
     * Lists other makes and models this driver serves, each pointing at one of the two model names
     * above as its third argument.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 1080P NVR", CAMERA_DAHUA_NVR5200),
                new CameraProviderInterface.CompatibleMakeModel("COTIER", "COTIER TV-631W", Y3K_XVISION_X720),
                new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam Mini NVR K204", CAMERA_DAHUA_NVR5200)
        };
    }
    
	/**
	 * Provider for single cameras. Because isDvr is false, getRtspUrl fixes channel 1 and reads
	 * only a stream number from the instance, and sendPtzCmd always sends channel 0. The one port
	 * override it offers, "RTSP", is read by getRtspPort.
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
     * Provider for recorders. It leaves isDvr to the ClassStub default, and when that is true the
     * instance is parsed as "channel,stream", e.g. "3,2".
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

	public CameraAnxinRtsp3(CameraProviderInterface provider, String strUrlRoot,
			String strInstance, String strMiscOptions) {
		super(provider, strUrlRoot, strInstance, strMiscOptions);
		super.setPacketsBeforeGivingUpOnVideo(150);
	}

	
	/**
	 * Being static, it caches the port in the HostInfo shared by every camera of this class at the
	 * same URL root, and a positive cached value is returned with no request. Otherwise it posts a
	 * login object carrying the host parsed from the URL plus the camera's username and password
	 * in the body, with no HTTP credentials. It then takes the text between "data":[ and ] from
	 * the reply.
	 */
	static int getRtspPort(String sUrlRoot, CameraInterface cam) {
		HostInfo proxy = HostInfo.getHostInfo(sUrlRoot, cam.getClass());
		int iPort = proxy._iMediaPort;
		if (iPort <= 0) {
	    	String sUrl = sUrlRoot+"//goform//frmUserLogin";
			Ptr<String> pstrHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(sUrl, -1, pstrHost, null, null);

	    	String sCmd = String.format("{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"}}",
	    			pstrHost.get(), cam.getUsername(), cam.getPassword());
	    	String sResp = WebCamUtils.postWebCamTextManual(sUrl, null, null, 15000, sCmd);
	    	
	    	//new format
	    	//{"msg":"Success","result":0,"data":[config_16777264,config_50331961,100,50,50,3,0,0,20000,554,1]}
	    	//old format
	    	//{"msg":"Success","result":0,"data":[config_16777513,config_83886233,100,50,50,3,0,0,10100,554]}
	    	//{"msg":"Success","result":0,"data":[config_16777504,config_83888635,200,20,50,7,0,0,0,1]}
	    	//{"msg":"Success","result":0,"data":[config_16777271,config_50330016,200,20,50,7,0,0,80,554]}
	    	sResp = StringUtils.getValueBetween(sResp, "\"data\":[",  "]");
	    	
	    	if (StringUtils.isEmpty(sResp))
	    		return -1;
	    	String[] asEles = sResp.split(",");
	    	// An empty data array, or fewer than eight comma-separated fields, is treated as an
	    	// unknown reply and yields -1 without caching.
	    	if (asEles==null || asEles.length<8)
	    		return -1;
	    	
	    	// The port is the second-to-last data element in the new format, e.g. 554 in the sample
	    	// above, and the last element in the 10-element old format. A failed parse returns -1
	    	// here even when an RTSP override is set.
	    	int iPortIdx = asEles.length==10? asEles.length-1 : asEles.length-2;
	    	iPort = StringUtils.toint(asEles[iPortIdx], -1);
	    	if (iPort<0)
	    		return -1;
	    	
	    	// Once the device port parses, a positive "RTSP" override takes precedence over it,
	    	// and a missing or non-positive override falls back to the parsed value. For example,
	    	// an override of "8554" returns and caches 8554 even if the device reported 554.
	    	iPort = StringUtils.toint(cam.getPortOverrides().get("RTSP"), -1);
	    	if (iPort <= 0) {
		    	iPort = StringUtils.toint(asEles[iPortIdx], -1);
		    	if (iPort<0)
		    		return -1;
	    	}
	    	
			// Only a successful path reaches this line, so -1 is never cached and the next call
			// repeats the login.
			proxy._iMediaPort = iPort;
		}
		
		return iPort;
	}
	
    @Override
    protected String getRtspUrl(int iFrameW, int iFrameH, boolean sealEarlyEventsOnly) {
    	// A negative port means the login or parse failed, and the method returns null instead of
    	// a URL.
    	int iPort = getRtspPort(m_strUrlRoot, this);
    	if (iPort < 0)
    		return null;
    	
    	String sUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
    	
		Ptr<Integer> pch = new Ptr<Integer>();
		int iChannel;
		
    	// For a recorder, "3,2" selects channel 3 and stream 2. For a single camera the instance
    	// is only the stream, and toint falls back to 2, the "_sub" stream, when the field does
    	// not parse.
    	if (getProvider().isDvr())
    		iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pch, 1, 2);
    	else {
    		iChannel = 1;
    		pch.set(StringUtils.toint(m_strCamInstance, 2));
    	}
    	
    	// Example: channel 3 and stream 2 append "/ch", then the formatted 3, then "_sub.264";
    	// stream 1 appends no suffix.
    	sUrl += String.format(URL_PATH_RTSP, StringUtils.toStringMinDecimalPlaces(iChannel, 2), 
    			pch.get()==2? "_sub" : "");
    	
        return convertHttpUrlToRtspTcp(sUrl);		
	}
	
	/**
	 * Callers pass type 3 for pan, zoom, focus and iris, 4 for presets and 5 for patrol. On a
	 * recorder the channel is made zero-based, so instance "3,2" sends ch 2, while single cameras
	 * always send ch 0.
	 */
	static boolean sendPtzCmd(String sUrlRoot, CameraInterface cam, String sInstance, int iType, String sCtrlCmd) {
    	int iChannel = 0;
    	
    	if (cam.getProvider().isDvr()) {
    		iChannel = CameraUtils.getChannelAndStream(sInstance, null) - 1;
    	}
    	
    	String sCmd;
    	String sUrl = sUrlRoot+"//goform//frmPTZ";
    	Ptr<String> pstrHost = new Ptr<String>();
    	WebCamUtils.getHostAndPortFromUrl(sUrl, -1, pstrHost, null, null);
    	
    	//NOTE: types are directions=3, presets=4
    	sCmd = String.format("{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"},\"data\":{\"type\":%4$d,\"ch\":%5$d,\"oper\":%6$s}}",
    			pstrHost.get(), cam.getUsername(), cam.getPassword(), iType, iChannel, sCtrlCmd);
    	String sResp = WebCamUtils.postWebCamTextManual(sUrl, null, null, 15000, sCmd);
    	
    	// Success needs the reply text to contain "result":0; any other reply, including one
    	// without that field, returns false.
    	return StringUtils.contains(sResp, "\"result\":0");
	}
	
	
	@Override
	public boolean gotoPreset(int iPresetNum) {
		// Both preset calls use type 4 and differ only in the code: 39 here targets preset idx,
		// and 8 in setPreset stores it.
		String sCtrlCmd = String.format("{\"code\":39,\"idx\":%1$d}", iPresetNum);	
		return sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 4, sCtrlCmd);
	}


	@Override
	public boolean setPreset(int iPresetNum) {
		String sCtrlCmd = String.format("{\"code\":8,\"idx\":%1$d}", iPresetNum);	
		return sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 4, sCtrlCmd);
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		int iCode = -1;

		// Left, Right, Up and Down map to codes 23, 24, 21 and 22. Any other direction keeps -1,
		// so the method returns false without sending anything.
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
		
		boolean bRet = false;
		
		if (iCode>0) {
			// Key down sends start 0, and panKeyUp sends the same code with start 1, both at speed
			// 5.
			String sCtrlCmd = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}",iCode);
			bRet = sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 3, sCtrlCmd);
		}
		return bRet;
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
		
		boolean bRet = false;
		
		if (iCode>0) {
			String sCtrlCmd = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}",iCode);
			bRet = sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 3, sCtrlCmd);
		}
		return bRet;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		int iCode = -1;

		// IN maps to 11 and OUT to 12; zoomKeyUp repeats these codes with start 1.
		switch (zoom) {
			case IN:
				iCode = 11;
				break;
			case OUT:
				iCode = 12;
				break;
		}
		
		boolean bRet = false;
		
		if (iCode>0) {
			String sCtrlCmd = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}",iCode);
			bRet = sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 3, sCtrlCmd);
		}
		return bRet;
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
		
		boolean bRet = false;
		
		if (iCode>0) {
			String sCtrlCmd = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}",iCode);
			bRet = sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 3, sCtrlCmd);
		}
		return bRet;
	}
	
	
	   /**
	    * Top-level extra buttons, looked up by index in getExtraButtonLabel. PATROL_OPTIONS has no
	    * command of its own in extraButtonKeyDown and opens the sub-list below.
	    */
	   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ 
   		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
   		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, 
   		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS };	
	   static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{ 
   		ExtraButtons.EXTRA_LABEL.PATROL,ExtraButtons.EXTRA_LABEL.STOP };	
	   
	    
		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
			return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
		}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String sLabel) {
		// Only the PATROL_OPTIONS label has a sub-list; any other label, including null, yields
		// null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(sLabel))
			return g_extraLabelsPatrol;			
		return null;
	}
	    
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL lbl) {
		// Focus and iris switch to type 3 and send start 0; extraButtonKeyUp sends their start 1.
		// Patrol and stop keep type 5 and act on patrol index 1.
		int iType = 5;
		String sCtrlCmd = null;
		
		switch (lbl) {
		case FOCUS_DECR:
			sCtrlCmd = "{\"code\":14,\"start\":0,\"speed\":5}";
			iType = 3;
			break;
		case FOCUS_INCR:
			sCtrlCmd = "{\"code\":13,\"start\":0,\"speed\":5}";
			iType = 3;
			break;
		case IRIS_DECR:
			sCtrlCmd = "{\"code\":16,\"start\":0,\"speed\":5}";
			iType = 3;
			break;
		case IRIS_INCR:
			sCtrlCmd = "{\"code\":15,\"start\":0,\"speed\":5}";
			iType = 3;
			break;
		case PATROL:
			sCtrlCmd = "{\"code\":4,\"idx\":1,\"run\":1}";
			break;
		case STOP:
			sCtrlCmd = "{\"code\":4,\"idx\":1,\"run\":0}";
			break;
		}
		
		return sCtrlCmd !=null? sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, iType, sCtrlCmd) : false;
	}	    

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL lbl) {
		int iCode = -1;

		// Only focus and iris have a release command. PATROL and STOP act on key down alone, so
		// this method returns false for them without a request.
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
		return iCode>0? sendPtzCmd(m_strUrlRoot,this, m_strCamInstance, 3, String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}",iCode)) : false;
	}
}
