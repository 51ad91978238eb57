/*
 * Fetches JPEG snapshots from a DVR's web interface once a form login has succeeded. Logins are
 * cached per URL root in a static map holding the login time, so every instance on one host shares
 * a session and logs in again only after three minutes. A response holding "Log Out" counts as
 * success; "Access denied" is recorded as a 401. Without a current login no image is requested and
 * null is returned, so the next call retries.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraDivisDvr extends CameraInterface.Stub
{
	final static String TAG = CameraDivisDvr.class.getSimpleName();
	
	public static final String CAMERA_DIVIS_DVR = "DiVis DVR";
	public static final String CAMERA_TALON_DVR = "Talon DVR";
	public static final String CAMERA_HDS_DVR = "HDS DVR";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_JPEG = "/special/Cam%1$s.jpg";
	
	public CameraDivisDvr(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camera, strUrlRoot, strUsername, strPassword);
		if (g_lastLoggedIn == null)
			g_lastLoggedIn = new HashMap<String, Long>();
	}

	/**
	 * Maps URL root to the time of the last successful login in milliseconds; it is read and
	 * written only under its own lock.
	 */
	static HashMap<String, Long> g_lastLoggedIn;
		
	@Override
	public android.graphics.Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Long lastLoggedIn;
		
		synchronized(g_lastLoggedIn)
		{
			lastLoggedIn = g_lastLoggedIn.get(m_strUrlRoot);
			// 3*60*1000 = 180000 ms: a login older than three minutes, or none at all, triggers a
			// new POST.
			if (lastLoggedIn == null || System.currentTimeMillis() - lastLoggedIn > 3*60*1000)
			{
				// Cleared first, so a failed or refused login leaves it null and skips the image
				// fetch.
				lastLoggedIn = null;
				
				try
				{
					String strUrl = m_strUrlRoot + "/infoph2";
					String strPost = "id=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded() + "&Submit.x=22&Submit.y=28&Submit=Submit";
					String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost);
					if (strResponse != null && strResponse.contains("Log Out"))
					{
						lastLoggedIn = System.currentTimeMillis();
						g_lastLoggedIn.put(m_strUrlRoot, lastLoggedIn);
					}
					else if (strResponse != null && strResponse.contains("Access denied"))
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				}
				catch (Exception e)
				{
					Log.e(TAG, "failed to parse/login to DiVis dvr: " + m_strUrlRoot, e);
				}
			}
		}
		
		Bitmap bmOut = null;
		
		if (lastLoggedIn != null)
		{
			// Instance "2" gives the path "/special/Cam2.jpg".
			String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmOut = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
		}

		return bmOut;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
