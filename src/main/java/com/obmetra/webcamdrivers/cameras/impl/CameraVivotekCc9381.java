/*
 * Drives a pan/tilt camera that streams RTSP over TCP and takes HTTP CGI commands. getRtspUrl
 * picks a stream profile from the Ch.# value and an optional RTSP port override, and the inherited
 * RTSP-over-TCP code reads icon frames from that URL. All other images come from a fixed JPEG
 * snapshot URL. Pan, zoom, home and the two extra buttons each send one eCamCtrl.cgi request with
 * a 15-second timeout and report success when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekCc9381 extends CameraStubRtspManualOverTcp {

	public static final String CAMERA_VIVOTEK_CC9xxx = "Vivotek CC9xxx";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		/**
		 * One override slot, labelled RTSP; getRtspUrl reads it back under that name.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int index) {
			// The name does not depend on index, since only one slot exists.
			return "RTSP";
		}
		
		public CameraProvider(String strMake, String strCameraModel) {
			super(strMake, strCameraModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	static final int CAPABILITIES = 4379;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?channel=0&streamid=2&resolution=640x480&quality=5";
	static final String URL_PATH_RTSP = "/media2/stream.sdp?profile=Profile20%1$d";
	static final String URL_PATH_WS = "/ws/module_over_ws";



	/**
	 * Array order is the button index order used by getExtraButtonLabel; extraButtonKeyDown
	 * handles exactly these two labels.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP
	};
		

	public CameraVivotekCc9381(CameraProviderInterface cameraProvider, String strCamInstance, String strCamUsername, String strCamPassword) {
		super(cameraProvider, strCamInstance, strCamUsername, strCamPassword);
	}

	
	protected String getRtspUrl(int w, int h, boolean bForMainIcon) {
		// Ch.# is one-based: 1, or the default of 1, gives suffix 0 and so Profile200; Ch.# 2
		// gives Profile201, and Ch.# 11 gives Profile2010.
		int stream = StringUtils.toint(getCamInstance(), 1) - 1;
		
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, stream);
		// The RTSP port override is used when present, with 554 as the default.
		int port = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, port);	

		// Port and transport are applied to the HTTP form of the URL before it is converted to the
		// RTSP-over-TCP form.
		return convertHttpUrlToRtspTcp(strUrl);
	}

	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForMainIcon) {
		// Non-icon requests skip the stream and fetch one snapshot; that URL always asks for
		// channel 0, stream 2 at 640x480, whatever Ch.# says.
		if (!bForMainIcon) {
			String url = m_strUrlRoot + URL_PATH_IMAGE;
			CameraUtils.ScaleState scaleState = getScaleState();
			int iScaleDown = scaleState.getScaleDown(bForMainIcon);
			
			return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown);
		}
		
		return super.getBitmap(iWidth, iHeight, bForMainIcon);
	}

	
	@Override
	public boolean gotoHomePosition() {
		String url = m_strUrlRoot + "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&move=home";
		return (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strCmd = null;

		// Only the four directions are mapped; any other direction leaves strCmd null, so the
		// method returns false without contacting the camera.
		switch (direction) {
		case Left:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&move=left";
			break;

		case Right:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&move=right";
			break;

		case Up:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&move=up";
			break;

		case Down:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&move=down";
			break;

		}
		if (strCmd == null) {
			return false;
		}

		String url = m_strUrlRoot + strCmd;
		return (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strCmd = null;

		// Only IN and OUT are mapped; anything else returns false with no request.
		switch (zoom) {
		case IN:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&zoom=tele";
			break;

		case OUT:
			strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&zoom=wide";
			break;

		}

		if (strCmd == null) {
			return false;
		}

		String url = m_strUrlRoot + strCmd;
		return (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strCmd = null;
		
		// Labels other than PATROL and STOP return false without a request.
		switch(label) {

			case PATROL:
				strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&auto=patrol";
				break;

			case STOP:
				strCmd = "/cgi-bin/camctrl/eCamCtrl.cgi?channel=0&stream=1&auto=stop";
				break;
		}
		
		if (strCmd == null) {
			return false;
		}
		
		String url = m_strUrlRoot + strCmd;
		return (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
	}
	
	@Override
	protected String getForceRtspCmdDigestPath(String strDigestPath) {
		return strDigestPath;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
