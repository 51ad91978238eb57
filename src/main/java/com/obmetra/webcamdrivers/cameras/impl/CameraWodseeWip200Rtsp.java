/*
 * Drives a network PTZ camera: live video comes from an RTSP stream chosen by the channel field,
 * and background refreshes try an HTTP JPEG snapshot first. Pan, zoom, focus, iris, preset and
 * patrol actions each build one form URL under m_strUrlRoot and send it with the stored
 * credentials; a non-null reply counts as success. Key-down calls start a motion and the matching
 * key-up sends command 0 to stop it. Day/night and light buttons first read the camera's current
 * IR settings page, so that values not being changed are sent back unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWodseeWip200Rtsp extends CameraStubRtsp {
	public static final String CAMERA_IPCC_9610_RTSP = "IPCC-9610 (rtsp)";
	public static final String CAMERA_3S_SECURITY_N5018_RTSP = "3S Security N5018 (rtsp)";

	/**
	 * Capability value handed to the base provider class in CameraProvider.
	 */
	final static int CAPABILITIES = 37149;

	/**
	 * Format string whose single argument is the stream name chosen in getRtspUrl.
	 */
	final static String URL_PATH_RTSP = "/1/%1$s";
	final static String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*U2I4Yfelg5UzALNFUsG2hJPF8oUzxIP0Iu");
	/**
	 * Set once the snapshot URL fails and never cleared here, so every later background refresh of
	 * this instance goes straight to RTSP.
	 */
	boolean _bIgnoreJpeg = false;


	
	public CameraWodseeWip200Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The channel field is parsed with a default of 2 and reduced by one. So "1" gives 0 and the
	 * "/1/h264major" path, while an empty field (2 → 1) or any other number gives "/1/h264minor".
	 * The port comes from the "RTSP" override declared by CameraProvider, or 554 if none is set.
	 * The port is applied before the URL is rewritten to rtsp with the username and password.
	 */
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;

		String strRes;
		switch (iCamInstance) {
		case 0:
			strRes = "h264major";
			break;
		default:
			strRes = "h264minor";
		}

		String strUrl = String.format(URL_PATH_RTSP, strRes);
		strUrl = m_strUrlRoot + strUrl;
		int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	/**
	 * Which branch runs depends on bIsVisible, which is why
	 * isBackgroundForegroundBitmapMethodsDifferent returns true.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// background refresh tries the jpeg snapshot first, falling back to rtsp if unavailable
		if (!bIsVisible && !_bIgnoreJpeg) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// Scale-down comes from the shared scale state, so the snapshot is loaded at the same
			// reduction the base class would use for a background frame.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (bitmap != null) {
				return bitmap;
			}
			// A null bitmap, whether from an unsupported snapshot URL or a failed request,
			// disables the snapshot path for the rest of this object's life.
			_bIgnoreJpeg = true;
		}
		return super.getBitmap(iScreenWidth,iScreenHeight, bIsVisible);
	}
	
	/**
	 * Registers the model with one port override. getPortOverrideName returns "RTSP" for any
	 * index, and that is the key getRtspUrl looks up.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		public boolean isDvr() {
			return false;
		}
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	/**
	 * Presets are numbered from 1 for the user but sent zero-based, so preset 1 goes out as
	 * presetNum=0. Go-to and set differ only in the flag value (4 here, 3 in setPreset).
	 */
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/form/presetSet?flag=4&existFlag=1&language=cn&presetNum=" + (iPreset-1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/form/presetSet?flag=3&existFlag=1&language=cn&presetNum=" + (iPreset-1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Vector pan i.e. keyDown/keyUp instead of teleport pan using gotoPreset()/setPreset()
	int _iPtzType = 2;
	/**
	 * Commands 1–4 start moving up, down, left or right. Any other direction leaves strUrl null,
	 * so no request is sent and false is returned. panKeyUp must follow, or the motion continues.
	 */
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		if (_iPtzType == 2) {
			switch (pan) {
			case Left:		
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
				break;
			}				
		} else {
			switch (pan) {
			case Left:		
				strUrl = m_strUrlRoot + "/form/PTZSet?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/form/PTZSet?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/form/PTZSet?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/form/PTZSet?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			}				
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return text != null;
		}
		return false;
	}

	/**
	 * Sends command 0 whatever the direction, so one stop request ends any pan that panKeyDown
	 * started.
	 */
	public boolean panKeyUp(PanDirection pan) {
		String strUrl;
		if (_iPtzType == 2) {
			strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";			
		} else {
			strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
		}
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	/**
	 * Command 13 zooms in and 14 zooms out. Any other value sends nothing and returns false.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		if (_iPtzType == 2) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
				break;
			}
		} else {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/form/PTZSet?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/form/PTZSet?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
				break;
			}
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return text != null;
		}
		return false;
	}

	
	
	/**
	 * Also command 0. In the setPTZCfg form the pan and tilt speeds here are 3, unlike the other
	 * stop requests.
	 */
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = null;
		if (_iPtzType == 2) {
	        strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=3&tiltSpeed=3&focusSpeed=2&zoomSpeed=0";
      } else {
	        strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
      }
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	/**
	 * Top-level extra buttons. PATROL_OPTIONS and LIGHT_OPTIONS open the two sub-lists below
	 * through getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR       			
		,ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR
		,ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS
		,ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
		};
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] { 
		ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE, ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO };

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Extra buttons

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	};

	/**
	 * Returns null for any label other than the two option groups, meaning that label has no
	 * sub-list.
	 */
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] list = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			list = g_extraLabelsPatrol;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			list = g_extraLabelsLight;
		}
		return list;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// IR mode
    // reads current IR settings and builds the IRset url; -1 keeps the current value
    String getIrSetUrl(int iIrMode, int iIrEnable) {
    	// All five values must be found in the page. If the page fails to load or any marker is
    	// missing, null is returned, and callers then send no request. For example, getIrSetUrl(4,
    	// 1) overrides both mode and enable, but still copies the two thresholds and the delay
    	// from the page.
    	String strRet = null;
        String strRead = m_strUrlRoot + "/browse/settings/cameraSet.asp";
        String strHtml = WebCamUtils.loadWebCamTextManual(strRead, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
	        String strIrMode = StringUtils.getValueBetween(strHtml, "\"IRmode_\" value=\"", "\"");
	        String strIrEnable = StringUtils.getValueBetween(strHtml, "\"IRenable_\" value=\"", "\"");        
	        String strIrRelay = StringUtils.getValueBetween(strHtml, "\"IRdelay_\" value=\"", "\"");
	        String strC2bwthr = StringUtils.getValueBetween(strHtml, "\"c2bwthr_\" value=\"", "\"");
	        String strBw2cthr = StringUtils.getValueBetween(strHtml, "\"bw2cthr_\" value=\"", "\"");
	        if (strIrMode != null && strIrEnable != null && strIrRelay != null && strC2bwthr != null && strBw2cthr != null) {
	        	if (iIrMode != -1) {
	        		strIrMode = StringUtils.toString(iIrMode);
	        	}
	        	if (iIrEnable != -1) {
	        		strIrEnable = StringUtils.toString(iIrEnable);
	        	}
		        strRet = m_strUrlRoot + String.format("/form/IRset?IRmode=%1$s&c2bwthr=%2$s&bw2cthr=%3$s&IRenable=%4$s&IRdelay=%5$s",
		        		strIrMode, strC2bwthr, strBw2cthr, strIrEnable, strIrRelay);
	        }
        }
        return strRet;
	}
	
	/**
	 * FOCUS and IRIS cases start a continuous motion (commands 12/11 and 9/10). Light and mode
	 * cases perform a read-then-write through getIrSetUrl, so each takes two HTTP requests.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=11&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=11&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		case FOCUS_INCR: {
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=12&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=12&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}
		case IRIS_DECR: {
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=10&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=10&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}
		case IRIS_INCR: {
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=9&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=9&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}
			
	    case NIGHT_MODE:
	    case DAY_MODE: 	{
	        // NIGHT_MODE sends IRmode 2 and DAY_MODE sends 3; IRenable keeps the camera's current
	        // value.
	        int iIrMode = 2;
	        if (ExtraButtons.EXTRA_LABEL.DAY_MODE.equals(extra)) {
	        	iIrMode = 3;
	        }
	        strUrl = getIrSetUrl(iIrMode, -1);
			break;
	    }
		case LIGHT_OFF:	{
			// For LIGHT_OFF the condition is false, so IRenable 0 is sent with the current IR
			// mode.
			strUrl = getIrSetUrl(-1, ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extra) ? 1 : 0);
			break;
		}
		case LIGHT_ON:	{
			strUrl = getIrSetUrl(-1, ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extra) ? 1 : 0);
			break;
		}
		case LIGHT_AUTO: {
			// LIGHT_AUTO sets both fields at once: IRmode 4 and IRenable 1.
			strUrl = getIrSetUrl(4, 1);
			break;
		}
		case PATROL:
			strUrl = m_strUrlRoot + "/form/setSpecialFunc?flag=2&command=1";
			break;
		// Reuses the command-0 stop, which halts a patrol started by PATROL as well as any motion.
		case STOP:
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}
		if (strUrl != null) {			 
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


	/**
	 * Only focus buttons get a stop request on release. Every other label, iris included, sends
	 * nothing and returns false.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR: 
			if (_iPtzType == 2) {
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			} else {
				strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			}
			break;
		}
		if (strUrl != null) {			 
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}	

}
