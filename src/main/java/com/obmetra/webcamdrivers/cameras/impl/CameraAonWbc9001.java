/*
 * Provides a snapshot-image driver. The MJPEG stub base class asks getJpegUrl for the image
 * address, and this driver answers with a fixed path appended to the root URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAonWbc9001 extends CameraStubMjpeg
{
	public static final String CAMERA_AON_WBC9001="AON WBC-9001";
	
	static final String URL_PATH_IMAGE="/images/image.jpg";

	static final int CAPABILITIES=1;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strManufacturer, String strModel){super(strManufacturer, strModel, CAPABILITIES);}
	}

	public CameraAonWbc9001(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Screen size and visibility are ignored, so a root ending in :8080 always yields that root
	 * followed by /images/image.jpg.
	 */
	@Override protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
		return strUrl;
	}
}
