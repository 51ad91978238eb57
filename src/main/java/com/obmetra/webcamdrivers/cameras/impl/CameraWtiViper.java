/*
 * Drives a pan-tilt camera through HTTP control requests and an RTSP video stream. The stream's
 * port comes from a configured "RTSP" override or, failing that, from the camera's /devinfo reply.
 * Each motion, preset and extra-button action sends one request under /devctrl/0 and counts as a
 * success only when the last response status is 204. Key-down calls start a movement at a fixed
 * speed, and every key-up call sets all five speeds to zero.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWtiViper extends CameraStubRtsp {
	public static final String CAMERA_WTI_VIPER = "WTI Viper";
	
	static final String TAG = CameraWtiViper.class.getSimpleName();
	static final int CAPABILITIES = 37133;
	static final String URL_PATH_RTSP = "/swVideo";
	/**
	 * The order sets the index-to-label mapping that getExtraButtonLabel uses: index 0 is
	 * IRIS_DECR and index 3 is FOCUS_INCR.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.IRIS_DECR,ExtraButtons.EXTRA_LABEL.IRIS_INCR,ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,strModel, CAPABILITIES);
		}
		/**
		 * There is one port override, and its name "RTSP" is the key that getRtspUrl looks up.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	public CameraWtiViper(CameraProviderInterface csiProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(csiProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean rotatedGoodAspectRatio) {
		String retval = null;
		// The default is -1, so any negative result means there is no override and the camera is
		// asked instead.
		int newPort = StringUtils.toint(getPortOverrides().get("RTSP"),-1);
		if (newPort < 0) {
			// no port override, ask the camera for its RTSP port
			String url = m_strUrlRoot + "/devinfo";
			String json = WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			// Takes the text after the `"RtspPort" : ` label up to the end of the line, so the
			// reply must keep that exact spacing with the number on the same line.
			String value = StringUtils.getValueBetween(json, "\"RtspPort\" : ", "\n");
			newPort = StringUtils.toint(value,-1);
		}
		// A negative port here means neither the override nor the device reply gave one, so the
		// method returns null instead of a URL.
		if (newPort < 0) {
			retval = null;
		} else {
			String url = m_strUrlRoot + URL_PATH_RTSP;
			// The port goes into the HTTP-form URL before the scheme is converted to RTSP along
			// with the credentials.
			url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, newPort);
			retval = this.convertHttpUrlToRtsp(url,getUsername(),getPassword(),true,false);
		}
		return retval;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Callers number presets from 1, but the path uses 0-based slots, so preset 1 requests
		// /devctrl/0/preset/0/goto.
		String url = m_strUrlRoot + String.format("/devctrl/0/preset/%1$d/goto", iPreset-1);
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		// The result is read from the shared last-response state, not from the returned text, so
		// this check must come right after the request. Only status 204 counts as success.
		boolean retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		return retval;
	}
	@Override
	public boolean setPreset(int iPreset) {
		// This uses the same shift from 1-based to 0-based as gotoPreset, so saving and recalling
		// address the same slot.
		String url = m_strUrlRoot + String.format("/devctrl/0/preset/%1$d/save", iPreset-1);
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		boolean retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		return retval;
	}
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean retval = false;
		String query = null;
		// Pan and tilt run at a magnitude of 30000, with the sign set by direction. Any other
		// direction leaves query null, so no request is sent and false is returned.
		switch (dir) {
		case Left:	query = "/devctrl/0/?panspeed=-30000&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0"; break;
		case Right:	query = "/devctrl/0/?panspeed=30000&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0"; break;
		case Up:	query = "/devctrl/0/?panspeed=0&tiltspeed=30000&zoomspeed=0&irisspeed=0&focusspeed=0"; break;
		case Down:	query = "/devctrl/0/?panspeed=0&tiltspeed=-30000&zoomspeed=0&irisspeed=0&focusspeed=0"; break;
		}
		if (query != null) {
			String url = m_strUrlRoot + query;
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			retval = (WebCamUtils.getLastUrlResponse().getStatusCode()==204);
		}
		return retval;
	}
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// dir is ignored and all five speeds are set to zero, so releasing any key stops every
		// movement, including zoom, iris and focus.
		String query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0";
		String url = m_strUrlRoot + query;
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		boolean retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		return retval;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean retval = false;
		String query = null;
		switch (dir) {
		// Zoom uses unit speed, with +1 for in and -1 for out.
		case IN:	query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=1&irisspeed=0&focusspeed=0"; break;
		case OUT:	query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=-1&irisspeed=0&focusspeed=0"; break;
		}
		if (query != null) {
			String url = m_strUrlRoot + query;
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			retval = (WebCamUtils.getLastUrlResponse().getStatusCode()==204);
		}
		return retval;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// This is the same all-zero stop request as panKeyUp.
		String query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0";
		String url = m_strUrlRoot + query;
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		boolean retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		return retval;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean retval = false;
		String query = null;
		// Each label moves only the iris or the focus, at unit speed. Labels not listed here send
		// nothing and return false.
		switch (label) {
		case IRIS_DECR:	query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=-1&focusspeed=0"; break;
		case IRIS_INCR:	query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=1&focusspeed=0"; break;
		case FOCUS_DECR:query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=-1"; break;
		case FOCUS_INCR:query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=1"; break;
		}
		if (query != null) {
			String url = m_strUrlRoot + query;
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		}
		return retval;
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		// This is the same all-zero stop as the other key-up handlers, so the label is not used.
		String query = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0";
		String url = m_strUrlRoot + query;
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		boolean retval = WebCamUtils.getLastUrlResponse().getStatusCode()==204;
		return retval;
	}
	
}
