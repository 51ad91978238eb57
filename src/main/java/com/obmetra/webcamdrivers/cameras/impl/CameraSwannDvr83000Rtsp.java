/*
 * Builds the RTSP address for one camera family by appending a fixed H.264 preview path to the
 * root URL, with the main or sub stream chosen from the Ch.# field. Connecting and decoding are
 * left to the RTSP base class, and the nested provider registers the models with the fixed
 * capability value and a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSwannDvr83000Rtsp extends CameraStubRtsp {
	static final String TAG = CameraSwannDvr83000Rtsp.class.getSimpleName();
	public static final String CAMERA_REOLINK_RC410_RTSP = "Reolink RLC-410 (rtsp)";

	static final int CAPABILITIES = 4113;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-423 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-411 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-520 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
		};
	}
	
	static final String URL_PATH_RTSP = "/h264Preview_01_%1$s";
	
	public CameraSwannDvr83000Rtsp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		// The Ch.# value is parsed with 2 as fallback and made zero-based, so only an entry of 1
		// gives 0 and the main stream; 2, 3 or higher all select sub.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strChannelSuffix = iCamInstance == 0 ? "main" : "sub"; // 0 main, 1 = sub
		// For example Ch.# 1 yields <root>/h264Preview_01_main before the inherited helper
		// rewrites it as an rtsp URL with the credentials.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strChannelSuffix);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCat, String strModel) {
			super(strCat, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}

	}
}
