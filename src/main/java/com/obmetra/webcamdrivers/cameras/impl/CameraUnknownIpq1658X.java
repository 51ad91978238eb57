/*
 * Drives an RTSP camera by building an HTTP-style stream path from the root URL and converting it
 * to an RTSP URL that carries the login. getCompatibleMakeModels lets another brand's model name
 * resolve to this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownIpq1658X extends CameraStubRtsp {
	public static final String CAMERA_UNKNOWN_IPQ1658X = "IPQ1658X";
	static final int CAPABILITIES = 4097;

	static final String URL_PATH_RTSP = "/mpeg4%1$s";
	
	static final String 	TAG = CameraUnknownIpq1658X.class.getSimpleName();
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// The entry pairs a brand and model name with CAMERA_UNKNOWN_IPQ1658X, so that listing
		// maps to this driver's model.
		CameraProviderInterface.CompatibleMakeModel[] compat = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("SaferGuard", "SaferGuard SG-8150", CAMERA_UNKNOWN_IPQ1658X)
		};
		
		return compat;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraUnknownIpq1658X(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	protected String getRtspUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		// instance "1" selects the full resolution stream, anything else the cif stream
		String strRes = "cif";
		if( StringUtils.equals(m_strCamInstance, "1")) {
			strRes = "";
		}
		// With instance "1" the path is "/mpeg4"; any other instance, such as "2", gives
		// "/mpeg4cif".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strRes);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
