/*
 * Loads snapshots for Italian traffic cameras. Most roots are passed to the generic
 * implementation. Only roots on one specific site whose camera instance is not an http URL take
 * the custom path. That path scrapes a still-image path from the camera's popup page. When there
 * is none, it scrapes a video source from the video popup and grabs one frame through a temporary
 * RTSP/ffmpeg camera, which is disconnected and logged out afterwards whether or not the grab
 * succeeds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.List;

public class CameraTrafficCamsItaly extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsItaly(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp = null;

		TrafficCamUtils.RootUrlInfo info=getRootInfo();
		if (info!=null) {
			String strInstance = info._camInstances.get(getCamInstance());
			if (!(info._strRootUrl.startsWith("http://www.autostrade.it/") && !strInstance.startsWith("http://"))) {
				bmp=super.getBitmap(screenWidth, screenHeight, fullSize);
			}
			else {
				// headers stays null and is passed unchanged to each load.
				List<Header> headers=null;
				
				String strHtml = WebCamUtils.loadWebCamTextManual("http://www.autostrade.it/autostrade-gis/popupTelecamera.do?tlc="+strInstance, null, null, headers, 15000, null);
				// The still-image path is the quoted text after preloadImg('1'," and is appended
				// to the site origin.
				String strSuffix = StringUtils.getValueBetween(strHtml, "preloadImg('1',\"", "\"");
				if (strSuffix!=null) {
					int iScaleDown = getScaleState().getScaleDown(fullSize);
					String strImage="http://www.autostrade.it"+strSuffix;
					bmp = WebCamUtils.loadWebCamBitmapManual(strImage, null, null, iScaleDown, null, headers);
					delayIfNeeded(bmp, fullSize);
				}
				else {
					// no still image, fall back to the video stream
					strHtml = WebCamUtils.loadWebCamTextManual("http://www.autostrade.it/autostrade-gis/popupVideocam.do?tlc="+strInstance, null, null, headers, 15000, null);
					String strUrl = StringUtils.getValueBetween(strHtml, "<source src=\"", "\"");
					if (strUrl!=null) {
						// The provider is looked up by its registered name, leading space
						// included. The temporary camera gets no credentials.
						CameraProviderInterface pi = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
						CameraGenericUrlFfmpeg cgu = new CameraGenericUrlFfmpeg(pi, strUrl, null, null);
						try {
							bmp=cgu.getBitmap(screenWidth, screenHeight, fullSize);
						} catch (Exception e) {
							// no frame available, return null
						}
						finally {
							// Runs even when the frame grab throws, so the stream connection is
							// always released.
							CameraUtils.disconnect(cgu, true, true);
							CameraUtils.logout(cgu);
						}
					}
				}
			}
		}
		
		return bmp;
	}
}
