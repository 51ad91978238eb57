/*
 * Loads traffic camera images for one provider. The generic traffic camera class handles every
 * source except those whose root info calls for CUSTOM handling, where the image address is first
 * scraped from a web page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsAustralia extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsAustralia(Context context, CameraProviderInterface cameraProvider, String strProviderId) {
		super(context, cameraProvider, strProviderId);
	}
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {		
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}
		
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strProviderId,
				String strUsername, String strPassword, String strCameraInstance) {
			// The make and model are checked only when assertions are enabled, and the username,
			// password and instance arguments are not passed on to the camera.
			assert(supportsCamera(strCameraMakeModel));
			
			CameraInterface output = new CameraTrafficCamsAustralia(context, this, strProviderId);
			
			return output;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		
		// With no root info the call returns null at once and skips delayIfNeeded.
		if (rootInfo == null) {
			output = null;
		} else {
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				String strUrl;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				final String tagBefore = "<img name=\"Image\" src=\"";
				final String tagAfter = "\"";
				
				// The page at the URL root is fetched without credentials, while the image itself
				// is loaded afterwards with the camera's username and password.
				String strHtml = WebCamUtils.loadWebCamTextManual(getUrlRoot(), null, null, 15000);
				
				// This takes the src of the img named Image; for a src of cam1.jpg, the image URL
				// becomes the fixed trafficam base followed by cam1.jpg. When nothing is
				// extracted, output stays null.
				strUrl = StringUtils.getValueBetween(strHtml, tagBefore, tagAfter);
				
				if (strUrl != null) {
					strUrl = "http://map.mainroads.wa.gov.au/trafficam/" + strUrl;
					
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
			} else {
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			
			// Both branches pass through delayIfNeeded, even when the result is null.
			delayIfNeeded(output, bIsVisible);
		}
		
		return output;
	}
}
