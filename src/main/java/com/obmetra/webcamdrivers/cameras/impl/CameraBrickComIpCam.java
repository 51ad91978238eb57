/*
 * Drives a family of pan/tilt/zoom IP cameras on top of CameraLevelOne0030. Each control method
 * builds a CGI URL under _strRealUrlRoot and sends it with the stored credentials through
 * WebCamUtils.loadWebCamTextManual. A call counts as successful whenever any response text comes
 * back. The make/model string held by the provider picks the URL variant for the LevelOne
 * FCS-6010, and g_extraLabels links the button indexes used by getExtraButtonLabel to the labels
 * handled in extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBrickComIpCam extends CameraLevelOne0030
{
	public static final String CAMERA_BRICKCOM_IPCAM = "BrickCom IP Camera";
	public static final String CAMERA_TOPICA_311HMP = "Topica TOP-311HMP";
	public static final String CAMERA_TOPICA_767HMP = "Topica TOP-767HMP";
	public static final String CAMERA_LEVELONE_FCS6010 = "LevelOne FCS-6010";

	/**
	 * Handed to the provider superclass in the CameraProvider constructor, so every model
	 * registered through that provider reports these same capabilities.
	 */
	static final int CAPABILITIES = 21263;

	/**
	 * The array order fixes button positions, so index 0 is FOCUS_DECR and index 7 is
	 * BRIGHTNESS_INCR. Every label listed here needs a matching case in extraButtonKeyDown, or
	 * pressing that button builds no URL.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
	};

	/**
	 * Registers a category and model with the shared CAPABILITIES value, and supplies the setup
	 * note that getComment returns.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// The note says the camera's Stream 2 must have MJPEG and HTTP transport enabled, and
			// that audio uses RTSP.
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
			
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// All four Brickcom models map to CAMERA_BRICKCOM_IPCAM, so they share this driver and
		// take the non-LevelOne URL paths.
		return 
			new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom WFB-100Ap", CAMERA_BRICKCOM_IPCAM), 
			new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom PZ-040E-47c6", CAMERA_BRICKCOM_IPCAM), 
			new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom MD-100Ae", CAMERA_BRICKCOM_IPCAM), 
			new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom FB-130Ap", CAMERA_BRICKCOM_IPCAM), 
		};
	}

	public CameraBrickComIpCam (CameraProviderInterface provider, 
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strMakeModel = getProvider().getCameraMakeModel();
		// The FCS-6010 has an explicit home move. The other models instead go to server preset
		// number 0 as their home position.
		String strUrl = _strRealUrlRoot + ( 
			CAMERA_LEVELONE_FCS6010.equals(strMakeModel) ? 
			"/cgi-bin/ptz.cgi?move=home" : 
			"/cgi-bin/ptz.cgi?gotoserverpresetno=0"
		);
		// The timeout is 15 * 1000 = 15000 ms. The response body is never inspected, so only a
		// null result counts as failure.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strMakeModel = getProvider().getCameraMakeModel();
		// LevelOne FCS-6010 addresses presets by name, the others by number
		String strUrl = _strRealUrlRoot + ( 
				CAMERA_LEVELONE_FCS6010.equals(strMakeModel) ? 
						"/cgi-bin/ptz.cgi?gotoserverpresetname=" : "/cgi-bin/ptz.cgi?gotoserverpresetno="
				) + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Directions other than these four leave strUrl null, which skips the request and returns
		// false.
		switch (dir) {
		case Left: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=left"; break;
		case Right: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=right"; break;
		case Down: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=down"; break;
		case Up: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=up"; break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			bSuccess = strHtml != null;
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown (CameraInterface.ZOOM dir)
	{
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		// Each key press asks for a relative zoom step of 500 in or out. Any other ZOOM value
		// sends nothing and returns false.
		case IN: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=500"; break;
		case OUT: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=-500"; break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			bSuccess = strHtml != null;
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bEnabled)
	{
		// The URL sets the digital output to "high" when bEnabled is true and to "low" otherwise.
		String strUrl = _strRealUrlRoot + "/cgi-bin/gpio.cgi?action=triggerDO&status=" + (bEnabled ? "high" : "low");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return strHtml != null;
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel (int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public boolean extraButtonKeyDown (ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch (extra) {
			// All of these are relative steps: focus moves by 2500, iris by 250 and brightness by
			// 1000 per press, while the AUTO cases switch the automatic mode on.
			case AUTO_FOCUS: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autofocus=on"; break;
			case FOCUS_DECR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=-2500"; break;
			case FOCUS_INCR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=+2500"; break;
			case IRIS_DECR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=-250"; break;
			case IRIS_INCR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=+250"; break;
			case AUTO_IRIS: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autoiris=on"; break;
			case BRIGHTNESS_DECR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=-1000"; break;
			case BRIGHTNESS_INCR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=+1000"; break;

		}
		// The same request and success test as the other controls, with a 15 s timeout and success
		// meaning a non-null response.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return strHtml != null;
	}
}
