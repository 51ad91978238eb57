/*
 * Montana traffic-camera driver for custom-call roots. It reads one shared camera summary page and
 * finds this camera's current image file by its Vid-<instance>- prefix. It then loads that file
 * from the images folder with the camera's credentials. Other call types use the generic
 * getBitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMt extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String strModel, String filenameCameras)
		{
			super(strModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsMt(Context context, CameraProviderInterface provider, String strUrlRoot)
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
			String strUrl = "http://rwis.mdt.mt.gov/scanweb/SWCameraSummary.asp?Pageid=CamSummary";
			// The summary page is loaded on every call. If the load returns null, indexOf throws
			// and the catch below absorbs it.
			String strSrc = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			try
			{
				// the summary page lists the current image file name for each camera
				String strImageStart = "Vid-" + strInstance + "-";
				// For example, mapped instance 7 searches for Vid-7-, and the file name runs from
				// that match up to the next .jpg.
				int index1 = strSrc.indexOf(strImageStart);
				if (index1 > 0)
				{
					int index2 = strSrc.indexOf(".jpg", index1);
					// If no .jpg follows the match, indexOf gives -1 and substring throws. The
					// catch then leaves the result null.
					String strImageUrl = strSrc.substring(index1, index2) + ".jpg";
					strImageUrl = "http://rwis.mdt.mt.gov/ScanWeb/Wx/images/" + strImageUrl;

					returnValue = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), scaleDown);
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
