/*
 * Fetches one JPEG snapshot from a DVR camera. The image path comes from a zero-based camera
 * index, and the picture is decoded at the scale reduction chosen by the inherited scale state.
 * setCamInstance sets the index that getBitmap reads; until it is called, the int field holds 0,
 * so requests go to /cam0.jpg.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraGeovision702 extends CameraInterface.Stub
{
	public final static String CAMERA_GEOVISION_7 = "Geovision 7.02";
	public final static String CAMERA_GEOVISION_6 = "Geovision 6.0";
	final static int CAPABILITIES = 17;

	final static String URL_PATH_IMAGE = "/cam%1$d.jpg";

	int m_iCamInstance;

	public CameraGeovision702(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		// Converts the one-based camera number to the zero-based index used in the URL, with 1
		// passed to toint as the fallback; for example "3" becomes 2.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		List<Header> customHeaders = new ArrayList<Header>();
		// The same fixed browser-style User-Agent is sent with every image request.
		customHeaders.add(new Header("User-Agent", "GeoVision (Compatible; MSIE 5.00; Windows 98)"));

		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, customHeaders, null);
		return ret;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}


		@Override
		public String getComment()
		{
			return "You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups.";
		}
	}

}
