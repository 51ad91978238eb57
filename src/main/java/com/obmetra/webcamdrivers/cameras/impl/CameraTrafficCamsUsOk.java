/*
 * Oklahoma traffic-camera driver for custom-call roots. It steps through a numbered image loop. At
 * index 0 it first requests the camimg page for the instance, then fetches the show_img frame
 * numbered by m_iLoopIndex. Other call types use the generic getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsOk extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsOk(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(context, provider, strUrlRoot);
	}

	/**
	 * Position in the image loop, from 0 to 99. It advances after each loaded frame and wraps from
	 * 99 back to 0. It resets to 0 after any failed load, so the next call repeats the preliminary
	 * request.
	 */
	int m_iLoopIndex;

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

			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
			{
				String strInstance = rootInfo._camInstances.get(getCamInstance());
				/* At the start of each loop, do a preliminary load */
				if (m_iLoopIndex == 0)
				{
					String strGenerateLoopUrl = String.format("http://www.oktraffic.org/cameras/camimg.php?fname=%1$s.jpg&width=749&height=510&valid=1&noresize=1&camdetail=1", strInstance);
					// The response body is ignored; only the request itself matters here.
					WebCamUtils.loadWebCamTextManual(strGenerateLoopUrl, null, null, 15000);
				}

				// For example, instance abc at loop index 5 requests fname=abc_6969_5.jpg.
				String strUrl = String.format("http://www.oktraffic.org/cameras/show_img.php?fname=%1$s_6969_%2$d.jpg&valid=1&loop_dir=1&err_odot=0", strInstance, m_iLoopIndex);
				returnValue = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scaleDown);
				if (returnValue != null)
				{
					m_iLoopIndex++;
					if (m_iLoopIndex > 99)
						m_iLoopIndex = 0;
				}
				else
					m_iLoopIndex = 0;

				delayIfNeeded(returnValue, bIsVisible);
			}
			else
				returnValue = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		}
		return returnValue;
	}
}
