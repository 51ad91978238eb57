/*
 * Builds the RTSP stream address for an AVTECH AVN80X camera on top of the shared RTSP stub. The
 * provider reports the WEB_HOST_PORT protocol with default port 80, and getRtspUrl turns the HTTP
 * URL root plus a fixed path into an RTSP URL that carries the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

//-----------------------------------------------------------------------------
public class CameraAvTechAvn80x extends CameraStubRtsp {
	static final String TAG = CameraAvTechAvn80x.class.getSimpleName();

	static final String URL_PATH_VIDEO = "/live/h264_ulaw";
	
	public static final String CAMERA_LOGILINK_WC0022 = "Logilink WC0022";
	public static final String CAMERA_AVTECH_AVN80X = "AVTECH AVN80X";
	public static final String CAMERA_AVTECH_AVN362 = "AVTECH AVN362";

	//-------------------------------------------------------------------------
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			// Passes this driver's fixed CAPABILITIES value up with the category and model given
			// by the caller.
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}		
		
		@Override
		public int getDefaultPort() {
			return 80;
		}
	}
	
	//-------------------------------------------------------------------------
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		// Lists the AVTECH AVN812 as a model served by this driver under the CAMERA_AVTECH_AVN80X
		// name.
		CompatibleMakeModel compatibleMakeModels[] = {				
				new CompatibleMakeModel("AVTECH", "AVTECH AVN812", CAMERA_AVTECH_AVN80X),
									};
		return compatibleMakeModels;
	}
	
	//-------------------------------------------------------------------------
	static final int CAPABILITIES = 4097;

	//-------------------------------------------------------------------------
	public CameraAvTechAvn80x(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------------------------------
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every call yields the same URL for a given
		// root and set of credentials.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		// The username and password are read on each call, so a change to them takes effect the
		// next time the URL is built.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}
}
