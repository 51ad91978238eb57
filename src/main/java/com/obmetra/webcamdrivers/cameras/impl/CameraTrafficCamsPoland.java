/*
 * For CUSTOM roots on one specific site, loads the camera's page by its camera number and scrapes
 * the JPEG link from it. All other roots use the generic implementation. The bitmap is loaded
 * without credentials and at the scale-state's size.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsPoland extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}
	
	public CameraTrafficCamsPoland(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;

		TrafficCamUtils.RootUrlInfo info = getRootInfo();
		if (info!=null) {
			if (info._call==TrafficCamUtils.CALL.CUSTOM && info._strRootUrl.contains("www.traxelektronik.pl")) {
				// Looks up the instance field directly as the key for the camera number.
				String strToFind = info._camInstances.get(m_strCamInstance);
				String strHtml = WebCamUtils.loadWebCamTextManual(String.format("https://www.traxelektronik.pl/pogoda/kamery/kamera.php?pkamnum=%1$s&ver=0", strToFind), null, null, 15000);
				if (strHtml!=null) {
					// Takes the text between <img ID="kam and ".jpg", then the text after src=
					// inside it. ".jpg" is added back because the first cut removed it.
					String strSubPart = StringUtils.getValueBetween(strHtml, "<img ID=\"kam", ".jpg");
					String strJpeg = StringUtils.getValueBetween(strSubPart, "src=", null)+".jpg";
					int iScaleDown = getScaleState().getScaleDown(fullSize);
					bmp = WebCamUtils.loadWebCamBitmapManual(strJpeg, null, null, iScaleDown);
					delayIfNeeded(bmp, fullSize);
				}
			}
			else {
				// Any root that is not CUSTOM, or is on another site, uses the generic loader.
				bmp=super.getBitmap(screenWidth, screenHeight, fullSize);
			}
		}

		return bmp;
	}
}
