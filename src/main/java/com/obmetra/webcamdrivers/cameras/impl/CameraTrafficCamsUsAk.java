/*
 * For CUSTOM roots, a camera instance that is an http URL is loaded directly. Otherwise the
 * state's camera event feed is downloaded on every call and scanned for this camera's entry to
 * find its image URL. Non-custom roots use the generic implementation.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsAk extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsAk(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;

		TrafficCamUtils.RootUrlInfo info=getRootInfo();
		if (info!=null) {
			if (info._call==TrafficCamUtils.CALL.CUSTOM) {
				int iScaleDown=getScaleState().getScaleDown(fullSize);
				String strUrlOnly = info._camInstances.get(getCamInstance());
				if (strUrlOnly.startsWith("http://")) {
					bmp = WebCamUtils.loadWebCamBitmapManual(strUrlOnly, getUsername(), getPassword(), iScaleDown);
				}
				else {
					String html=WebCamUtils.loadWebCamTextManual("http://511.alaska.gov/alaska511/mappingcomponent/getAllEvents?eventList=camera", null, null, 15000);
					String strEntry=getCamInstance();
					// The entry is the text between the raw instance string and the next "},". The
					// image URL is the quoted value after "imageurl":" inside it.
					html=StringUtils.getValueBetween(html, strEntry, "},");
					String strImageUrl=StringUtils.getValueBetween(html, "\"imageurl\":\"", "\"");
					if (strImageUrl!=null) {
						bmp = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown);
					}
				}
				// The delay is applied in both custom branches, even when no bitmap was loaded.
				delayIfNeeded(bmp, fullSize);
			}
			else {
				bmp=super.getBitmap(screenWidth, screenHeight, fullSize);
			}

		}
		return bmp;
	}
}
