/*
 * Streams an older model over RTSP from the fixed path /0/video0 on the configured root, with no
 * redirect lookup, snapshot or PTZ.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109HRtspOld extends CameraStubRtsp
{
	static public final String CAMERA_SHIXIN_IP109H_RTSP = "Shixin IP-109H RTSP";
	static final int CAPABILITIES = 1;
	
	/**
	 * The stream path is fixed, so the Ch.# field has no effect here.
	 */
	static final String URL_PATH_RTSP = "/0/video0";
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraShixin109HRtspOld(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot+URL_PATH_RTSP;
		// Port 80 is passed to replaceDefaultPort before the HTTP URL is turned into an RTSP URL
		// carrying the credentials.
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, 80);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
