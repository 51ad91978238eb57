/*
 * Drives Axis video servers and encoders on top of the 2400 server class, replacing its preset,
 * pan/tilt and trigger handling with HTTP GETs to the Axis CGI paths under m_strUrlRoot. Pan and
 * tilt run as continuous moves: panKeyDown starts a move, and panKeyUp must follow to send the
 * zero move that stops it. gotoPreset reads the server's preset numbers once and keeps them in
 * _presets for later calls. One trigger-options button opens the list of output-port triggers,
 * which extraButtonKeyDown switches on or off.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraAxis241Server extends CameraAxis2400Server {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 21279);
		}
	}

	public static final String CAMERA_MAKE_MODEL = "Axis 241S Server";
	public static final String CAMERA_AXIS_Q7XXX = "Axis Q7xxx Video Encoder";
	public static final String CAMERA_AXIS_M7014 = "Axis M7014 Video Encoder";
	public static final String CAMERA_AXIS_P7214 = "Axis P7214 Video Encoder";
	public static final String CAMERA_AXIS_VIDEO_ENCODER_RTSP_2 = "Axis Video Enc. (rtsp type2)";

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
	};
	
	/**
	 * Set for the encoder that streams RTSP; frames are still fetched as in the 2400 server.
	 */
	boolean _bUseRtsp;

	public CameraAxis241Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = provider.getCameraMakeModel();
		
		// the rtsp type2 video encoder uses rtsp
		_bUseRtsp = CAMERA_AXIS_VIDEO_ENCODER_RTSP_2.equals(strMakeModel);
	}

	/**
	 * Preset numbers of the server, in the order the query lists them; null until a preset query
	 * returns text.
	 */
	ArrayList<Integer> _presets;

	/**
	 * Extra headers of the PTZ requests; the server needs none.
	 */
	List<com.obmetra.jsputils.ApacheHttpCompat.Header> getHeadersPtz() {
		return null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		List<com.obmetra.jsputils.ApacheHttpCompat.Header> headers = getHeadersPtz();

		// first time, collect presets
		if (_presets == null) {
			String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&query=presetposcam", getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(
				strUrl,
				getUsername(),
				getPassword(),
				headers,
				15000);
			// A null reply leaves _presets null, so the query is tried again on the next
			// gotoPreset.
			if (strHtml != null) {
				_presets = new ArrayList<Integer>();
				int iStart = 0;
				// assuming max of 10 presets
				for (int i = 0; i < 10; ++i) {
					iStart = StringUtils.indexOf(strHtml, "presetposno", iStart, true);
					if (iStart < 0) {
						break;
					}
					
					//presetposno1=3_Window
					int iEnd = strHtml.indexOf("=", iStart);
					String strValue = strHtml.substring(iStart, iEnd);
					// A value StringUtils.toint can't read falls back to its 1-based position, so
					// the list still gets one entry per match found.
					int iValue = StringUtils.toint(strValue, i + 1);
					_presets.add(iValue);
				}
			}
		}
		
		// Maps the 1-based preset from the UI to the server's own number when the cache has that
		// many entries, else sends the number unchanged; with cached [3, 5], preset 2 goes to 5
		// and preset 4 goes to 4.
		int i = (_presets != null && iPreset - 1 < _presets.size()) ? _presets.get(iPreset - 1) : iPreset;
		
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno="+i, getCamInstance());
		WebCamUtils.loadWebCamTextManual(
			strUrl,
			getUsername(),
			getPassword(),
			headers,
			15000);
		// Returns true whatever the server replies.
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		
		// not sure what the step values do, just use to move a small amount
		int iPanAmount = 75;
		int iTiltAmount = 50;
		// Q7xxx encoders get smaller speeds, 10 for pan and 7 for tilt, in place of 75 and 50.
		if (CAMERA_AXIS_Q7XXX.equals(getProvider().getCameraMakeModel())) {
			iPanAmount = 10;
			iTiltAmount = 7;
		}
		String strUrl = 
				null;
		switch (pan) {
			case Left:
				// Negative pan moves left and negative tilt moves down; Left on a Q7xxx sends
				// continuouspantiltmove=-10,0.
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=-"+iPanAmount+",0" + "&camera=" + getCamInstance();
				break;
			case Right:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove="+iPanAmount+",0" + "&camera=" + getCamInstance();
				break;
			case Up:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,"+iTiltAmount + "&camera=" + getCamInstance();
				break;
			case Down:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,-"+iTiltAmount + "&camera=" + getCamInstance();
				break;
			// Other directions build no URL, so the method sends nothing and returns false.
			default:
				// zoom not supported
				break;
		}

		if (strUrl != null) {
			List<com.obmetra.jsputils.ApacheHttpCompat.Header> headers = getHeadersPtz();
			WebCamUtils.loadWebCamTextManual(
				strUrl,
				getUsername(),
				getPassword(),
				headers,
				15000);
			output = true;
		}
		
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// A zero move stops whatever direction panKeyDown started, so the released key isn't
		// checked.
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0" + "&camera=" + getCamInstance();
		
		List<com.obmetra.jsputils.ApacheHttpCompat.Header> headers = getHeadersPtz();
		
		WebCamUtils.loadWebCamTextManual(
			strUrl,
			getUsername(),
			getPassword(),
			headers,
			15000);
		return true;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Only the trigger-options label opens a sub-list; any other label gives null.
		ExtraButtons.EXTRA_LABEL[] output = null;
		if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsTriggers;
		}
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		
		String strUrl = null;
		switch (extra) {
			case TRIGGER_ON:
			case TRIGGER_OFF: {
				boolean value = (extra == ExtraButtons.EXTRA_LABEL.TRIGGER_ON ? true : false);
				// The port number follows action= and the state is '/' for on or a backslash for
				// off; TRIGGER_ON sends action=1:/.
				strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=1:" + (value ? "/" : "\\");
			} break;
			case TRIGGER2_ON:
			case TRIGGER2_OFF: {
				boolean value = (extra == ExtraButtons.EXTRA_LABEL.TRIGGER2_ON ? true : false);
				strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=2:" + (value ? "/" : "\\");
			} break;
			default:
				break;
		}
		
		if (strUrl != null) {
			// Sent without the PTZ headers.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			// Success means only that some text came back; the reply content isn't checked.
			if (strHtml != null) {
				output = true;
			} else {
				output = false; 
			}
		}
		
		return output;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
