/*
 * Fetches one still image per call from a VisionGS server, building each request URL from the
 * camera instance. Locking on the class makes these fetches run one at a time across every
 * instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisionGs extends CameraInterface.Stub
{	
	public static final String CAMERA_VISIONGS = "VisionGS Server";

	/**
	 * %1$s is filled with getCamInstance(), so instance "2" gives /video/pull-2.
	 */
	static final String URL_PATH_IMAGE = "/video/pull-%1$s";

	final static int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);

		}
	}
		
	public CameraVisionGs(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1,1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The lock is the class object, not this instance, so concurrent cameras of this type wait
		// for each other.
		synchronized (CameraVisionGs.class) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			return bmp;
		} //end synchronized
		
	} //end getBitmap()
	
}
