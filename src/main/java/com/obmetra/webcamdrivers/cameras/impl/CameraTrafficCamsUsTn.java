/*
 * Tennessee traffic-camera driver. TrafficLand roots put a shared pub token into the root URL
 * template, and every other root loads the root URL as is. The token is scraped from an embed page
 * and kept in static fields shared by all instances. One fetch therefore serves every camera until
 * the token is older than TOKEN_LIMIT_MILLIS.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTn extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsTn(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap returnValue = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null)
			returnValue = null;
		else
		{
			int scaleDown = getScaleState().getScaleDown(bIsVisible);

			if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND)
			{
				String strPubToken = getPubToken();
				// Without a token the method returns null at once and skips delayIfNeeded.
				if (strPubToken == null)
					return returnValue;
				else
				{
					String strImageUrl = String.format(getUrlRoot(), strPubToken);
					returnValue = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), scaleDown);
				}
			}
			else
			{
				String strImageUrl = getUrlRoot();
				returnValue = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), scaleDown);
			}

			delayIfNeeded(returnValue, bIsVisible);
		}
		return returnValue;
	}

	/* Global TrafficLand pub token shared by all camera instances, refreshed after TOKEN_LIMIT_MILLIS */

	static long g_lastPubToken;
	static String g_strPubToken;
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000, compared against
	 * System.currentTimeMillis differences.
	 */
	static final long TOKEN_LIMIT_MILLIS = 10 * 60 * 1000;

	/**
	 * Drops the token once it is at least 600000 ms old and then reloads it. For example, a token
	 * fetched at time t is refetched when asked at t+600000. A failed reload leaves the token
	 * null, so the next call tries again.
	 */
	public static String getPubToken()
	{
		long currMillis = System.currentTimeMillis();
		if (g_strPubToken != null && currMillis - g_lastPubToken >= TOKEN_LIMIT_MILLIS)
			g_strPubToken = null;

		if (g_strPubToken == null)
		{
			String strVideoIframe = "http://embed.trafficland.com/tdot/trafficland_singlecam.php?webid=YOUR_WEB_ID&key=YOUR_API_KEY&ver=5";
			String strSrc = WebCamUtils.loadWebCamTextManual(strVideoIframe, null, null, 15000);
			if (strSrc != null)
			{
				String strPubTokenStart = "&pubtoken=";
				int index1 = strSrc.indexOf(strPubTokenStart);
				if (index1 > 0)
				{
					// The token is the text after &pubtoken= up to the next &. A token with no &
					// after it is not taken, and the token stays null.
					index1 += strPubTokenStart.length();
					int index2 = strSrc.indexOf("&", index1);
					if (index2 > 0)
					{
						g_strPubToken = strSrc.substring(index1, index2);
						// The timestamp is updated only when a token is actually stored.
						g_lastPubToken = currMillis;
					}
				}
			}
		}
		return g_strPubToken;
	}
}
