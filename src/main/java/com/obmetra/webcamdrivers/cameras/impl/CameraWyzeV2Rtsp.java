/*
 * Builds an RTSP stream URL from the fixed path /live under the URL root and adds the stored
 * credentials. No request is made to the camera and no port override is read before the URL is
 * built.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraWyzeV2Rtsp extends CameraStubRtsp {
	public static final String CAMERA_WYZECAM_V2_RTSP = "Wyzecam V2 (RTSP)";
	
	static final String TAG = CameraWyzeV2Rtsp.class.getSimpleName();
	static final int CAPABILITIES = 4097;
	static final String URL_PATH_RTSP = "/live";
	

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			// Hands this model's capability value to the RTSP stub provider.
			super(strCategory,strModel, CAPABILITIES);
		}
	}
	public CameraWyzeV2Rtsp(CameraProviderInterface csiProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(csiProvider, strUrlRoot, strUsername, strPassword);

	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean rotatedGoodAspectRatio) {
		String url = m_strUrlRoot + URL_PATH_RTSP;
		return this.convertHttpUrlToRtsp(url,getUsername(),getPassword(),true,false);
	}
}
