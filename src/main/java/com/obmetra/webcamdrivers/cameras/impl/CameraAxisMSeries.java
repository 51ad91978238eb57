/*
 * Adapts the Axis driver to M-series cameras. It lists the models that map onto this driver and
 * turns on RTSP when the RTSP make/model was chosen. It also adds light on and off buttons that
 * send a lightcontrol.cgi request, passing every other button to CameraAxis.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAxisMSeries extends CameraAxis {

	public final static String	CAMERA_AXIS_M_SERIES	= "Axis M Series IP Cam";
	public final static String	CAMERA_AXIS_M_RTSP		= "Axis M Series RTSP";
	
	/**
	 * Maps the M1031, M1054 and M1065 models to the M Series IP Cam entry, building a new array on
	 * each call.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {		
		CameraProviderInterface.CompatibleMakeModel[] compatible = {
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1031", CAMERA_AXIS_M_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1054", CAMERA_AXIS_M_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1065", CAMERA_AXIS_M_SERIES)
		};
		return compatible;
	}

	public static class CameraProvider extends CameraAxis.CameraProvider {

		public CameraProvider(String strCompanyName, String strModelName) {
			super(strCompanyName, strModelName);
		}
	}
	
	public CameraAxisMSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = cameraProvider.getCameraMakeModel();
		
		// Only the RTSP make/model turns RTSP on; any other make/model, including M Series IP Cam,
		// sets it to false.
		_bUseRtsp = CAMERA_AXIS_M_RTSP.equals(strMakeModel);
	}

	// LIGHT_OFF, LIGHT_ON
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL keyCode) {
		boolean bHandled = false;
		String strUrl = null;
		switch (keyCode) {
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-0";
				break;
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-100";
				break;
			default:
				break;
		}
		
		// The reply to the light request is discarded, and the key counts as handled even if the
		// request fails. Other keys get the parent's answer.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHandled = true;
		}
		else
			bHandled = super.extraButtonKeyDown(keyCode);
		return bHandled;
	}

	/**
	 * Reports that this driver fetches background and foreground bitmaps in different ways.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
