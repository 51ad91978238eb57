/*
 * Supplies the RTSP stream address for FlexWatch and eneo models, and leaves streaming to
 * CameraStubRtsp, which calls getRtspUrl. The URL path comes from the zero-based camera instance.
 * The HTTP root and credentials are then turned into an RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlexWatch11xxRtsp extends CameraStubRtsp
{

	public final static String CAMERA_FLEXWATCH_FW11XX_RTSP = "FlexWatch FW11xx RTSP";
	public final static String CAMERA_ENEO_PXBD_20202080 = "eneo PXB/PXD-2020/2080";
	public final static String CAMERA_ENEO_PTB_SERIES = "eneo PTB Series";
	
	/**
	 * Capability flags for these RTSP models, passed to the provider base class.
	 */
	final static int CAPABILITIES = 4113;

	final static String URL_PATH_RTSP = "/cam0_%1$d";

	static public class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() { return false; }
	}

	public CameraFlexWatch11xxRtsp(CameraProviderInterface providerInterface,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}


	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bIsVisible)
	{
		String strPath = null;
		
		// The path is zero-based: instance "1" becomes /cam0_0, and "3" becomes /cam0_2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		strPath = String.format(URL_PATH_RTSP, iCamInstance);
		
		String strUrl = m_strUrlRoot + strPath;
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;
	}

}
