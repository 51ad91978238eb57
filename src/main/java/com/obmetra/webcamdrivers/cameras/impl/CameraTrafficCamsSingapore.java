/*
 * Uses the root URL value as the page name inside a fixed traffic-camera page address. It scrapes
 * that page for the image file of this camera id, then loads the JPEG from a separate image host
 * at the scale-state's size. Null is returned if the page or the image name cannot be found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsSingapore extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsSingapore(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;
		
		TrafficCamUtils.RootUrlInfo info = getRootInfo();
		if (info!=null) {
			String strProviderRoot = info._strRootUrl;
			String mytransportRoot = String.format("https://onemotoring.lta.gov.sg/content/onemotoring/home/driving/traffic_information/traffic-cameras/%1$s.html", strProviderRoot);
			String strHtml = WebCamUtils.loadWebCamTextManual(mytransportRoot, null, null, 15000);
			if (strHtml!=null) {
				String strCameraId = info._camInstances.get(getCamInstance());
				// Image names look like /images/<id>_<rest>.jpg. For id 1701 and
				// "/images/1701_abc.jpg" the extracted part is "abc", and it is rebuilt into the
				// image host's URL.
				String strToFind = "/images/"+strCameraId+"_";
				String strImage = StringUtils.getValueBetween(strHtml, strToFind, ".jpg");
				if (strImage!=null) {
					strToFind = String.format("https://www.mytransport.sg/trafficsmart/images/%1$s_%2$s.jpg", strCameraId, strImage);
					int iScaleDown = getScaleState().getScaleDown(fullSize);
					bmp = WebCamUtils.loadWebCamBitmapManual(strToFind, getUsername(), getPassword(), iScaleDown);
					delayIfNeeded(bmp, fullSize);
				}
					
			}
		}

		return bmp;
	}
}
