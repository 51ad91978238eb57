/*
 * New York traffic-camera driver that builds each frame's image URL according to the root's call
 * type. Custom roots use a redirect URL loaded once from the root URL plus the mapped instance.
 * TrafficLand roots put a pub token for the camera id into the root URL template. All other roots
 * use the root URL directly. Every call type is handled here, and the generic getBitmap is never
 * called.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsNy extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsNy(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
		/* Start without scaling down */
		getScaleState().setInitialScaleDown(1, 1);
	}

	String _redirectedUrl;    /* Loaded once, then reused */

	/**
	 * Returns the cached value when there is one. Otherwise the body of the page at root URL plus
	 * instance is taken as the URL. A failed load leaves the cache null, so the next call retries.
	 */
	String getRedirectedUrl(TrafficCamUtils.RootUrlInfo rootInfo, String strInstance)
	{
		String returnValue;

		if (_redirectedUrl != null)
			returnValue = _redirectedUrl;
		else
		{
			String strUrl = rootInfo._strRootUrl + strInstance;
			String strRedirect = WebCamUtils.loadWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000);
			if (strRedirect != null)
				_redirectedUrl = strRedirect;
			returnValue = _redirectedUrl;
		}
		return returnValue;
	}

	static ArrayList<Header> _headers;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap returnValue = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null)
			returnValue = null;
		else
		{
			// The constructor set the initial scale-down to 1, so early frames are not reduced.
			int scaleDown = getScaleState().getScaleDown(bIsVisible);

			String strUrl = null;
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
			{
				String strInstance = rootInfo._camInstances.get(getCamInstance());
				strUrl = getRedirectedUrl(rootInfo, strInstance);
			}
			else if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND)
			{
				Integer camId = getCamId();
				String strPubToken = TrafficLandUtils.getPubToken(camId);
				// Without a token the method returns null at once and skips delayIfNeeded.
				if (strPubToken == null)
					return returnValue;
				// The root URL is a format template whose first placeholder takes the token, and
				// any spaces are then encoded as %20.
				strUrl = String.format(getUrlRoot(), strPubToken);
				strUrl = strUrl.replace(" ", "%20");
			}
			else
				strUrl = getUrlRoot();

			if (strUrl != null)
				returnValue = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown, null, _headers, null);

			delayIfNeeded(returnValue, bIsVisible);
		}
		return returnValue;
	}
}
