package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Foscam HD cameras (FI9805, C1, FI990x) through their CGI proxy, which takes the user and
 * password in the query: JPEG snapshots, the MJPEG sub stream while shown large, pan/tilt, zoom,
 * presets named by their number, and the infrared light. Requests go to the root that the
 * camera redirects to; a command succeeds when the camera answers.
 */
public class CameraFoscam9805 extends CameraStubMjpeg {

	public static final String CAMERA_FOSCAM_C1 = "Foscam C1";
	public static final String CAMERA_FOSCAM_FI990X = "Foscam FI990x";

	static final int CAPABILITIES = 33039;

	static final String URL_PATH_CGI = "/cgi-bin/CGIProxy.fcgi?cmd=%1$s&usr=%2$s&pwd=%3$s";
	static final String URL_PATH_MJPEG = "/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr=%1$s&pwd=%2$s";

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * The root after the camera's HTTP 302 redirect; null until found.
	 */
	String _strRealUrlRoot;

	public CameraFoscam9805(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	String getRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		return _strRealUrlRoot;
	}

	/**
	 * The URL of a CGI command with its parameters, e.g. "ptzGotoPresetPoint&name=2".
	 */
	String getCgiUrl(String strCommand) {
		return _strRealUrlRoot + String.format(URL_PATH_CGI, strCommand, getUsernameUrlEncoded(), getPasswordUrlEncoded());
	}

	boolean sendCgi(String strCommand) {
		return getRealUrlRootIfNeeded() != null
				&& WebCamUtils.loadWebCamTextManual(getCgiUrl(strCommand), null, null, 15000) != null;
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return getRealUrlRootIfNeeded() == null ? null : getCgiUrl("snapPicture2");
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return getRealUrlRootIfNeeded() == null ? null
				: _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
	}

	@Override
	public boolean gotoHomePosition() {
		return sendCgi("ptzReset");
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		return sendCgi("ptzGotoPresetPoint&name=" + iPreset);
	}

	/**
	 * A preset that exists can't be added again, so it is deleted first.
	 */
	@Override
	public boolean setPreset(int iPreset) {
		sendCgi("ptzDeletePresetPoint&name=" + iPreset);
		return sendCgi("ptzAddPresetPoint&name=" + iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		downCmdStart();
		boolean bOk = sendCgi("ptzMove" + pan.name());
		downCmdEnd(bOk);
		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(100);
		return sendCgi("ptzStopRun");
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		downCmdStart();
		boolean bOk = sendCgi(zoom == CameraInterface.ZOOM.IN ? "zoomIn" : "zoomOut");
		downCmdEnd(bOk);
		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		upCmdStart(200);
		return sendCgi("zoomStop");
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	/**
	 * The light is switched by hand only in its manual mode (1); mode 0 lets the camera switch it.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		switch (extra) {
		case LIGHT_AUTO:
			return sendCgi("setInfraLedConfig&mode=0");
		case LIGHT_OFF:
			return sendCgi("setInfraLedConfig&mode=1") && sendCgi("closeInfraLed");
		case LIGHT_ON:
			return sendCgi("setInfraLedConfig&mode=1") && sendCgi("openInfraLed");
		default:
			return false;
		}
	}
}
