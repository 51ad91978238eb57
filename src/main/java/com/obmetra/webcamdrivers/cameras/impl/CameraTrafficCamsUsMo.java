/*
 * Missouri traffic-camera driver for custom-call roots. It scrapes a video URL for the camera from
 * the root page once, then hands frames, lostFocus and logout to an FFmpeg video camera built from
 * that URL. Until a URL is found, each getBitmap call reloads the page and returns null after
 * delayIfNeeded. Other call types use the generic getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMo extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsMo(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	/**
	 * This stays null until the page yields a video URL. Once set it is not cleared in this class,
	 * so every later getBitmap skips the page scrape entirely.
	 */
	CameraGenericUrlFfmpeg _videoDriver;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap returnValue = null;
		if (_videoDriver != null)
			// once the video URL is known, frames come from the video driver
			returnValue = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		else
		{
			returnValue = null;

			TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			if (rootInfo == null)
				returnValue = null;
			else if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
			{
				String strSrc = WebCamUtils.loadWebCamTextManual(rootInfo._strRootUrl, null, null, 15000);

				String strInstance = rootInfo._camInstances.get(getCamInstance());
				// The player is marked by the mapped instance quoted with a plr prefix; instance
				// 42 gives 'plr42'. The text from there up to ');</script> is kept, and the null
				// end marker below takes the rest of it after loadVideo('.
				String strMark1 = String.format("'plr%1$s'", strInstance);
				String strStart = StringUtils.getValueBetween(strSrc, strMark1, "');</script>");

				String strUrl = StringUtils.getValueBetween(strStart, "loadVideo('", null);
				if (strUrl != null)
				{
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic Video URL");
					_videoDriver = new CameraGenericUrlFfmpeg(provider, strUrl, null, null);

					returnValue = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
				else
					delayIfNeeded(returnValue, bIsVisible);
			}
			else
				returnValue = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		}
		return returnValue;
	}

	/**
	 * lostFocus and logout both pass through to the video driver, when one exists, before the
	 * generic handling runs.
	 */
	@Override
	public void lostFocus()
	{
		if (_videoDriver != null)
			_videoDriver.lostFocus();

		super.lostFocus();
	}

	@Override
	public void logout()
	{
		if (_videoDriver != null)
			_videoDriver.logout();

		super.logout();
	}
}
