/*
 * Loads traffic-camera images for Belgian entries: when the root entry's call type is CUSTOM it
 * scrapes a fixed page for the current image suffix and builds the image URL from it, otherwise it
 * defers to the generic traffic-camera code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsBelgium extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsBelgium(Context context, CameraProviderInterface camera_provider,
			String strUrlRoot) {
		super(context, camera_provider, strUrlRoot);
	}

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		final TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if(null!=rootInfo) {
			if(rootInfo._call==TrafficCamUtils.CALL.CUSTOM) {
				// The camera number is looked up by this view's instance.
				final String nCamera = rootInfo._camInstances.get(getCamInstance());
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				String strUrl;
				byte b[] = WebCamUtils.loadWebCamBinary("http://www.verkeerscentrum.be/verkeersinfo/camerabeelden/antwerpen", null, null, null, null);
		    	try {
			    	String strHtml = new String(b);
			    	// Takes the text between the first "_01_" and the next ".jpg", e.g.
			    	// "x_01_123.jpg" gives "123" and the URL "Camera_<n>_123.jpg"; if "_01_" is
			    	// absent or at index 0, output stays null.
			    	int iStart = strHtml.indexOf("_01_");
			    	if(iStart>0) {
			    		iStart+=4;
			    		int iEnd = strHtml.indexOf(".jpg",iStart);
			    		strHtml = strHtml.substring(iStart,iEnd);
					    strUrl = "http://www.verkeerscentrum.be/camera-images/Camera_"
					    	+nCamera+"_"+strHtml+".jpg";
					    output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			    	}
		    	} catch(Exception e) {}
				
		    	// Runs whether or not an image was loaded.
		    	delayIfNeeded(output, bIsVisible);
		    	
			} else {
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		
		
		return output;
	}
	
	
    public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
    	public CameraProvider(final String strModel, final String filenameCameras) {
    		super(strModel, filenameCameras);
    	}
    }	
}
