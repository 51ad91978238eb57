/*
 * Finds a camera's current image by loading a listing page and scraping an image name that starts
 * with the camera's configured path. It then downloads that JPEG from a fixed media host, taking
 * the "-thumb" variant unless full size is asked for. The query part of the configured path is
 * moved onto the root URL, so the listing page is requested with it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsIndonesia extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsIndonesia(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;
		
		TrafficCamUtils.RootUrlInfo info=getRootInfo();
		if (info!=null) {
			String strUrl = info._strRootUrl;
			String strRealUrl = info._camInstances.get(getCamInstance());
			String strSuffix = null;
			// Splits the path at its first "?": "cam/abc?id=5" becomes "cam/abc", which is
			// searched for in the page, plus "?id=5", which is appended to the root. A "?" at
			// index 0 is not split.
			int iSuf = StringUtils.indexOf(strRealUrl, "?", 0, false);
			if (iSuf>0) {
				strSuffix=strRealUrl.substring(iSuf);
				strRealUrl=strRealUrl.substring(0, iSuf);
			}
			if (strSuffix==null)
				strSuffix="";

			strUrl+=strSuffix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strHtml!=null) {
				int iStart=strHtml.indexOf(strRealUrl);
				if (iStart>=0) {
					// The image name runs from the match up to "-thumb". Without that marker the
					// method returns null.
					int iEnd = strHtml.indexOf("-thumb", iStart);
					if (iEnd<0)
						return bmp;
					String strImage=strHtml.substring(iStart, iEnd);
					// Full size leaves out "-thumb"; both sizes get ".jpg" appended.
					String strRecord = "http://media.lewatmana.com/cam/"+strImage;
					if (!fullSize)
						strRecord+="-thumb";
					String strJpeg=strRecord+".jpg";
					
					int iScaleDown = getScaleState().getScaleDown(fullSize);
					bmp = WebCamUtils.loadWebCamBitmapManual(strJpeg, getUsername(), getPassword(), iScaleDown);
					delayIfNeeded(bmp, fullSize);
				}
				
			}
		}
		
		return bmp;
	}
}
