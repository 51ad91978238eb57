/*
 * Builds the RTSP URL for a camera in standalone mode from the root URL, a numbered stream path
 * and the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraUbiquitiUniFiMicroRtsp extends CameraStubRtsp {
	public final static String CAMERA_UBIQUITI_UNIFI_V32_RTSP = "Ubiquiti UniFi v3.2+ RTSP";

	/**
	 * %1$d is the stream number, the configured instance minus 1.
	 */
	static final String URL_PATH_RTSP = "/s%1$d";

	static final int CAPABILITIES = 4113;

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Ubiquiti", "Ubiquiti UVC-G3", CAMERA_UBIQUITI_UNIFI_V32_RTSP),
		};
	}

	/**
	 * Passes this driver's CAPABILITIES to the RTSP stub provider and marks the model as not a
	 * DVR.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Set camera to standalone mode for RTSP.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraUbiquitiUniFiMicroRtsp(CameraProviderInterface cameraInfo, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Without a numeric instance, the default of 2 selects "/s1"; instance "1" selects "/s0".
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
