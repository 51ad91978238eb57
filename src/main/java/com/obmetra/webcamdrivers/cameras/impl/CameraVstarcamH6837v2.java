/*
 * Drives an MJPEG network camera whose CGI requests carry the user name and password as query
 * parameters. The snapshot and stream URL getters resolve the real URL root through the redirect
 * helper and cache it. PTZ, relay, audio and extra-button requests reuse that cached root, so a
 * stream or snapshot URL must have been requested first. Brightness, contrast and mode are read
 * once from get_params.cgi, then stepped locally, and each new value is sent to the camera. A
 * control call succeeds when the camera returns any text, except the relay, which also needs an
 * "ok" reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2 extends CameraStubMjpeg {
	static final String TAG = CameraVstarcamH6837v2.class.getSimpleName();

	public static final String CAMERA_VSTARCAM_H6837WI_V2 = "H6837WI (2)";

	public static final String CAMERA_EASYSE_H3E = "EasySE H3e";
	public static final String CAMERA_EASYN_H6_837 = "EasyN H6-837";

	boolean m_bUseMjpeg = true;
	
	/**
	 * -1 marks a value not yet read from the camera, but updateCustomState checks only m_iContrast
	 * for this.
	 */
	int m_iMode = -1, m_iBrightness = -1, m_iContrast = -1;

	static final int CAPABILITIES = 4621;

	/**
	 * Root found after following an HTTP 302 redirect and filled lazily by the URL getters. While
	 * resolution fails it stays null, so the getters try again on every call.
	 */
	String _strRealUrlRoot;

	static final String URL_PATH_MJPEG = "/videostream.cgi?";
	static final String URL_PATH_IMAGE = "/snapshot.cgi?";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Each entry maps a make and a display model to one of the model key constants above.
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("Vstarcam", "Vstarcam H6837WI (2)", CAMERA_VSTARCAM_H6837WI_V2),
			new CompatibleMakeModel("Vstarcam", "Vstarcam H3867WI (2)", CAMERA_VSTARCAM_H6837WI_V2),
			new CompatibleMakeModel("Wanscam", "Wanscam AH-C2WA-B168", CAMERA_EASYN_H6_837),
			new CompatibleMakeModel("ESKY", "ESKY C5900", CAMERA_EASYN_H6_837),
			new CompatibleMakeModel("EasyN", "EasyN H6-186B", CAMERA_EASYN_H6_837),
			new CompatibleMakeModel("TPE Cam", "TPE Cam H6-837", CAMERA_EASYN_H6_837),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// Every model this provider covers reports the same capability flags.
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Audio requires newer firmware.";
		}
	}

	/**
	 * Credential query suffix, built once from the constructor arguments and appended to nearly
	 * every request.
	 */
	String strPostfix;
	
	public CameraVstarcamH6837v2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// The user name and password are URL-encoded into the query string.
		strPostfix = String.format("user=%1$s&pwd=%2$s", Uri.encode(strUsername), Uri.encode(strPassword));
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// If resolution returns null, this getter also returns null, so no URL is used and the
		// next call tries again.
		if (null == _strRealUrlRoot)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		return (null == _strRealUrlRoot) ? null : _strRealUrlRoot + URL_PATH_IMAGE + strPostfix;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (null == _strRealUrlRoot)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		return (null == _strRealUrlRoot) ? null : _strRealUrlRoot + URL_PATH_MJPEG + strPostfix;
	}

	// for PTZ...
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number goes in the sit parameter. Success means only that some text came back
		// within the 15 second timeout.
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=15";
		strUrl += "&sit=" + iPreset;
		strUrl += "&" + strPostfix;

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOut = false;
		String strUrl = null;
		// Only these four directions build a URL. Any other value leaves strUrl null, sends
		// nothing and returns false.
		switch (pan) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2";
			break;
		}
		
		if (strUrl != null) {
			strUrl += "&" + strPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOut = strHtml != null;
		}
		
		return bOut;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The value alone picks the command: true sends 94 and false sends 95.
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (value ? "94" : "95");
		strUrl += "&" + strPostfix;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Unlike the other controls, this one also requires the reply body to begin with "ok".
		return (strHtml != null) && strHtml.startsWith("ok");
	}
	
	
	
	@Override
	public AudioStub createAudio() {
		// Audio is taken from the ASF stream path, which is requested with video retrieval turned
		// on.
		String strUrl = _strRealUrlRoot + "/videostream.asf?" + strPostfix;
		AudioFfmpeg out = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		out.setRetrieveVideo(true);
		return out;
	}
	
	/**
	 * Top-level buttons, in index order. The three *_OPTIONS entries open the sub-lists returned
	 * by getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabels = { EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR, EXTRA_LABEL.CONTRAST_DECR,
			EXTRA_LABEL.CONTRAST_INCR, EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.AC_MODE_OPTIONS, };

	static final EXTRA_LABEL[] g_extraLabelsPatrol = { EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP, };
	static final EXTRA_LABEL[] g_extraLabelsAcMode = { EXTRA_LABEL.INDOOR_50HZ_MODE, EXTRA_LABEL.INDOOR_60HZ_MODE, EXTRA_LABEL.OUTDOOR_MODE, };

	
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] out = null;
		// The sub-list is chosen by matching label text. A label that matches none of these
		// returns null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			out = g_extraLabelsPatrol;
		} else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			out = ExtraButtons.g_extraLabelsLight;
		} else if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			out = g_extraLabelsAcMode;
		}
		return out;
	}

	// returns the text between "key=" and the following ';'
	public static String getConfigValue(String strConfig, String strKey) {
		// Example: for "vbright=96;vcontrast=3;" and the key vcontrast, strFind is found at 11.
		// The start moves to 21 and the next ';' is at 22, so "3" is returned. A missing key
		// returns null.
		String out = null;
		String strFind = strKey + "=";
		int iStart = strConfig.indexOf(strFind);
		if (iStart >= 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			out = strConfig.substring(iStart, iEnd);
		}
		return out;
	}

	int _iRtspPort;
	String _strRtspUsername, _strRtspPassword;

	/**
	 * Fetches the parameters once. After a fetch that sets m_iContrast, later calls return true
	 * without a request. Missing values fall back to 0x60 for brightness, 3 (the middle of 0-6)
	 * for contrast, 0 for mode and 554 for the RTSP port. The method returns false while fetching
	 * keeps failing, so the callers send nothing.
	 */
	public boolean updateCustomState() {
		if (m_iContrast == -1) {
			String strUrl = _strRealUrlRoot + "/get_params.cgi";
			strUrl += "?" + strPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				String strValue = getConfigValue(strHtml, "vbright");
				m_iBrightness = StringUtils.toint(strValue, 0x60);
				strValue = getConfigValue(strHtml, "vcontrast");
				m_iContrast = StringUtils.toint(strValue, 3);
				strValue = getConfigValue(strHtml, "mode");
				m_iMode = StringUtils.toint(strValue, 0);
			
				_strRtspUsername = getConfigValue(strHtml, "rtsp_user"); 
				_strRtspPassword = getConfigValue(strHtml, "rtsp_pwd");
				_iRtspPort = StringUtils.toint(getConfigValue(strHtml, "rtspport"), 554);
			}
			
			if (m_iContrast == -1) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bOut = false;
		String strUrl = null;
		switch(extra) {
		case BRIGHTNESS_DECR: {
				// The current value must be known before stepping it. Otherwise the step would
				// start from -1.
				if (!updateCustomState())
					return false;
				// Brightness moves in steps of 16 and stays within 16..240. From the default 0x60
				// (96), one decrement gives 80, five decrements reach 16, and further decrements
				// stay at 16.
				m_iBrightness = Math.max(16, m_iBrightness - 16);
				strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
				strUrl += "&" + strPostfix;
			}
			break;
		case BRIGHTNESS_INCR: {
				if (!updateCustomState())
					return false;
				m_iBrightness = Math.min(240, m_iBrightness + 16);
				strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
				strUrl += "&" + strPostfix;
			}
			break;
		case CONTRAST_DECR: {
				if (!updateCustomState())
					return false;
				// Contrast moves in steps of one, clamped at 0 below and 6 above.
				m_iContrast = Math.max(0, m_iContrast - 1);
				strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
				strUrl += "&" + strPostfix;
			}
			break;
		case CONTRAST_INCR: {
				if (!updateCustomState())
					return false;
				m_iContrast = Math.min(6, m_iContrast + 1);
				strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
				strUrl += "&" + strPostfix;
			}
			break;
		case LIGHT_OFF:
			// The IR light endpoint takes loginuse and loginpas parameters instead of the user/pwd
			// pair in strPostfix.
			strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=0";
			strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
			break;
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=1";
			strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
			break;
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
			strUrl += "&" + strPostfix;
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
			strUrl += "&" + strPostfix;
			break;
		case PATROL:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
			strUrl += "&" + strPostfix;
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
			strUrl += "&" + strPostfix;
			break;
		case INDOOR_50HZ_MODE:
			// The cached mode is updated before the request is sent, so it changes even if the
			// camera does not answer.
			m_iMode = 0;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;
			break;
		case INDOOR_60HZ_MODE:
			m_iMode = 1;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;
			break;
		case OUTDOOR_MODE:
			m_iMode = 2;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;
			break;
		}

		// Labels without a case, such as the *_OPTIONS entries, leave strUrl null and return
		// false.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			bOut = (strHtml != null);
		}
		
		return bOut;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
