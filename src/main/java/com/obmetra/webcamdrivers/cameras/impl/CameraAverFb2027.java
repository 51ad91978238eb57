/*
 * Builds the RTSP address for a camera whose Ch.# field picks the stream; everything else about
 * streaming comes from CameraStubRtsp. The provider adds a hint for the Ch.# field and reports the
 * model as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAverFb2027 extends CameraStubRtsp
{
	public static final String CAMERA_AVER_FB2027 = "AVer FB2027";

	/////////////////////////////////////////

	/* RTSP */
	static final String URL_PATH_RTSP = "/live_st%1$d";

	/////////////////////////////////////////

	static final int CAPABILITIES = 4113;

	static final String TAG = CameraAverFb2027.class.getSimpleName();

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		/////////////////////////////////////////

		@Override public String getComment()
		{
			// Shown to the user to explain that Ch.# here holds a stream number.
			return "Enter stream number in Ch.# field.";
		}

		/////////////////////////////////////////

		@Override public boolean isDvr()
		{
			return false;
		}

		/////////////////////////////////////////

	}

	/////////////////////////////////////////

	public CameraAverFb2027(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/////////////////////////////////////////

	@Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = null;

		// E.g. Ch.# "3" gives the path "/live_st3", which is appended to the URL root and
		// converted to an rtsp URL carrying the username and password.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		strUrl = String.format(URL_PATH_RTSP, iCamInstance);
		strUrl = m_strUrlRoot + strUrl;
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}

	/////////////////////////////////////////
}
