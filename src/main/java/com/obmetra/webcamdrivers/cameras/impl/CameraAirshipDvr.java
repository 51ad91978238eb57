/*
 * Fetches a single still bitmap from a DVR, using the camera instance string as the entire URL
 * path under m_strUrlRoot. Only getBitmap is overridden; streaming and controls come from
 * CameraInterface.Stub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirshipDvr extends CameraInterface.Stub  
{
	public static final String CAMERA_MAKE_MODEL = "Airship DVR";
	
	/**
	 * The instance replaces %1$s, so an instance of "2" produces the path "/2".
	 */
	static final String URL_PATH_IMAGE = "/%1$s";

	static final int CAPABILITIES = 17;

	public CameraAirshipDvr(
			CameraProviderInterface parent,
			String strUrlPrefix, 
			String strUsername, 
			String strPassword)
	{
		super(parent,strUrlPrefix,strUsername,strPassword);
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		String strUrlSmallImage = 
			m_strUrlRoot + 
				String.format(URL_PATH_IMAGE, getCamInstance());

		// The scale-down factor depends on whether the view is visible and is passed to the
		// loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		Bitmap output = WebCamUtils.loadWebCamBitmapManual(
								strUrlSmallImage, 
								getUsername(), 
								getPassword(),  
								iScaleDown);

		return output;
	}
}
