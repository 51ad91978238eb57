/*
 * Streams one channel of an AVTECH DVR over RTSP. getRtspUrl picks the channel number from the
 * camera instance setting and has the RTSP stub turn the HTTP root plus credentials into the
 * stream URL. getCompatibleMakeModels offers this same driver for the AVC792 model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvc791 extends CameraStubRtsp {
	
	static final String TAG = CameraAvTechAvc791.class.getSimpleName();
	
	public static final String CAMERA_AVTECH_AVC791 = "AVTECH AVC791 DVR";
	
	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_RTSP = "/live/h264/ch%1$d";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVC792", CAMERA_AVTECH_AVC791)}; 
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAvTechAvc791(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// An instance that is missing or not a number falls back to channel 1. For example,
		// instance "3" yields the path /live/h264/ch3.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
