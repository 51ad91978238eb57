/*
 * Fetches still JPEG snapshots for one channel of a DVR over HTTP. setCamInstance normalises the
 * channel to two digits. getBitmap formats that channel into the snapshot path and downscales by
 * the factor the scale state gives for the current visibility. The provider carries the capability
 * value and a setup hint about enabling snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMicrosevenM7Dvr extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Microseven M7 DVR"; 
	
	static final String URL_PATH_IMAGE = "/snapshot_ch%1$s.jpg";

	public CameraMicrosevenM7Dvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
    
	//----------------------------------------------------------------------------
    
	@Override
    public void setCamInstance(String strCamInstance) {
        // Null becomes channel 01 and a single character gets a leading zero, so "3" becomes "03";
        // longer values pass through unchanged.
        if(strCamInstance == null) strCamInstance = "01";
        else if(strCamInstance != null && strCamInstance.length() == 1) {
        	strCamInstance = "0" + strCamInstance;
        }
    	super.setCamInstance(strCamInstance);
    }
    
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// With instance "03" this appends /snapshot_ch03.jpg to the root, relying on
		// setCamInstance having padded the value.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        // The scale-down factor depends on visibility, so visible and hidden views can load at
        // different scales.
        int iFactor = getScaleState().getScaleDown(bIsVisible);	
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iFactor);
		return bm;
	}

	//----------------------------------------------------------------------------
	
    static final int CAPABILITIES = 17;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
		public String getComment() {
			return "You must enable Camera Snapshot in DVR settings.";
		}
	}

}
