/*
 * Fetches one JPEG snapshot over HTTP from an Active WebCam server on each call, keeping no
 * connection between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraActiveWebcam extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Active WebCam";
    
    final static int CAPABILITIES = 17;
    
    
    /**
     * %1$s takes the camera instance, so instance 2 requests /capture2.jpg.
     */
    final static String URL_PATH_IMAGE = "/capture%1$s.jpg";

    
	public CameraActiveWebcam(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	
    @Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot+String.format(URL_PATH_IMAGE, getCamInstance());
		// The scale-down factor comes from the shared scale state and depends on visibility;
		// whatever the loader returns, null included, is passed straight back.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,getUsername(), getPassword(), iScaleDown);
		
    	return output;
    }

public static class CameraProvider extends CameraProviderInterface.ClassStub {
	
	public CameraProvider(String strCategory,String strModel) {
		super(strCategory,strModel,CAPABILITIES);
	}
	

}

}
