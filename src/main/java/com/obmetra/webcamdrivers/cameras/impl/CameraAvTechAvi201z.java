/*
 * Streams from the fixed /live/mpeg4 path over RTSP. The provider reports a web host-and-port
 * protocol with default port 80, so the address is entered as an HTTP root. getRtspUrl then
 * converts that root, with the credentials, into the RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvi201z extends CameraStubRtsp {
	
	static final String TAG = CameraAvTechAvi201z.class.getSimpleName();
	
	public static final String CAMERA_AVTECH_AVI201Z = "AVTECH AVI201Z";
	public static final String CAMERA_DIGITUS_DN16050 = "Digitus DN-16050";
	
	static final int CAPABILITIES = 4097;
	
	static final String URL_PATH_VIDEO = "/live/mpeg4";
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}
		
		@Override
		public int getDefaultPort() {
			return 80;
		}
	}

	public CameraAvTechAvi201z(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so a given root and set of credentials always
		// yield the same URL.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}
}
