/*
 * Fetches one JPEG snapshot from a fixed path on each getBitmap call, scaled down by the shared
 * scale state. No connection or state is kept between calls, so every frame is a separate HTTP
 * request with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraElmoPtc400Series extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Elmo PTC-400 Series";
	
    final static int CAPABILITIES = 1;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strMakeModel) {
            super(strCategory, strMakeModel, CAPABILITIES);
        }
    }
    
    static final String URL_PATH_IMAGE = "/capture_normal.jpg";
    
    public CameraElmoPtc400Series(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The path is fixed, so iScreenWidth and iScreenHeight do not affect the request.
        String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
        
        // The scale-down factor comes from getScaleState and depends only on whether the view is
        // visible.
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
        
        return bitmap;
    }
}
