/*
 * Mississippi traffic-camera driver for custom-call roots. It loads the camera-site page for the
 * mapped instance, pulls the image URL assigned to javaimgsrc, switches that URL to the 640x480
 * size and fetches the bitmap. Other call types use the generic getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMs extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsMs(Context context, CameraProviderInterface provider, String strUrlRoot)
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
		else if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
		{
			String strInstance = rootInfo._camInstances.get(getCamInstance());
			int scaleDown = getScaleState().getScaleDown(bIsVisible);
			// The site parameter is the value mapped from the camera instance, not the instance
			// key itself.
			String strUrl = String.format("https://www.mdottraffic.com/mapbubbles/camerasite.aspx?site=%1$s", strInstance);
			String strSrc = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// Any exception from parsing or loading is swallowed. The result then stays null, and
			// delayIfNeeded below still runs.
			try
			{
				String strJavaPrefix = "javaimgsrc = \"";
				String strJavaUrl = StringUtils.getValueBetween(strSrc, strJavaPrefix, "\"");
				if (strJavaUrl != null)
				{
					// request the larger image size
					strJavaUrl = strJavaUrl.replace("352x240", "640x480");
					// The scale-down factor comes from the scale state for the current visibility.
					returnValue = WebCamUtils.loadWebCamBitmapManual(strJavaUrl, null, null, scaleDown);
				}
			} catch (Exception e)
			{
			}
			delayIfNeeded(returnValue, bIsVisible);
		}
		else
			returnValue = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		return returnValue;
	}
}
