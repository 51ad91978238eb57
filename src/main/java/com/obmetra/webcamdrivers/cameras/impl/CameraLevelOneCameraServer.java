/*
 * Fetches one image per call from a multi-channel camera server through an IEIDVR query that names
 * the channel. The channel the user enters is decremented before it is stored, so the URL carries
 * a 0-based channel while the user counts from 1. Each call builds the URL, picks a scale-down
 * from the visibility state and loads a single bitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraLevelOneCameraServer extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "LevelOne FCS-500x Camera Server";
	static final String TAG = CameraLevelOneCameraServer.class.getSimpleName();

	static final String URL_PATH_IMAGE = "/IEIDVR?CH=%1$s&CARD=0";

	static final int CAPABILITIES = 17;
				

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMake) { super(strCategory, strMake, CAPABILITIES);
		}
		
		public String getComment() { return "You need a recent version of EvoCam that supports iPhone.";
		}
	}

	public CameraLevelOneCameraServer(
			CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		// 0 based
		strCamInstance = CameraUtils.decrementInteger(strCamInstance);
		// For example, an entered "1" is stored as "0".
		super.setCamInstance(strCamInstance);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// With instance "0" the path is "/IEIDVR?CH=0&CARD=0"; CARD is always 0.
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
    	final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// END_MARKER_BINARY is inherited and passed to the bitmap loader with the scale-down.
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);
	}
	
}
