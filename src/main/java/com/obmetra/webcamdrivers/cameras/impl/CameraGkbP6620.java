/*
 * Controls a camera through plain HTTP GETs. A snapshot takes two requests: /snapshot.cgi first,
 * then /snapshot.jpg at the current scale reduction, but only if the first request returned text.
 * Home and pan commands each send a DIRECTION value to controlpanel.cgi, and each returns true
 * when the text response is non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGkbP6620 extends CameraInterface.Stub
{
	public static final String CAMERA_GKB_P6620 = "GKB P6620";

	final static int CAPABILITIES = 11;
	final static String URL_PATH_REFRESH = "/snapshot.cgi";
	final static String URL_PATH_IMAGE = "/snapshot.jpg";

	public CameraGkbP6620(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_REFRESH, getUsername(), getPassword());
		String strContents = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		Bitmap ret = null;
		// A null response from the refresh request means no image is fetched, and null is
		// returned.
		if (strContents != null)
		{
			strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return ret;
	}
	@Override
	public boolean gotoHomePosition()
	{
		String url = m_strUrlRoot + "/cgi-bin/controlpanel.cgi?DIRECTION=home";
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		// Success means only that a response came back. The response body is not checked.
		return ret != null;
	}
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String url = null;
		// Only Up, Down, Left and Right map to a command. Any other direction leaves url null, so
		// no request is sent and false is returned.
		switch (panDirection)
		{
		case Up:
			url = m_strUrlRoot + "/cgi-bin/controlpanel.cgi?DIRECTION=up";
			break;
		case Down:
			url = m_strUrlRoot + "/cgi-bin/controlpanel.cgi?DIRECTION=down";
			break;
		case Left:
			url = m_strUrlRoot + "/cgi-bin/controlpanel.cgi?DIRECTION=left";
			break;
		case Right:
			url = m_strUrlRoot + "/cgi-bin/controlpanel.cgi?DIRECTION=right";
			break;
		default:
			break;
		}

		boolean bSuccess = false;
		if (url != null)
		{
			String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			bSuccess = ret != null;
		}
		return bSuccess;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * Registers the model with this class's CAPABILITIES value. getComment is not overridden
		 * here, unlike the Geovision providers.
		 */
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
}
