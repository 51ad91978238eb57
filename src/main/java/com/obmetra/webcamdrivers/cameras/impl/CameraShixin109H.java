/*
 * Driver for several Shixin-style models built on CameraShixin109HRtsp. getBitmap always uses the
 * background method, so the visible state does not change how frames are fetched. For the IP-109H
 * and the SmartIndustry DOZ27, the constructor clears the inherited _bZoomStopWorks flag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109H extends CameraShixin109HRtsp {

	public static final String CAMERA_SHIXIN_IP109H = "Shixin IP-109H";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27 = "SmartIndustry DOZ27"; 
	public static final String CAMERA_SHIXIN_IP150H = "Shixin IP-333/338/150H"; 
	public static final String CAMERA_SHIXIN_IP510H = "Shixin IP-510H"; 



	/**
	 * Lets a CYTECH SPY-242 be set up as a Shixin IP-109H.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("CYTECH","CYTECH SPY-242",CAMERA_SHIXIN_IP109H),
		};
	}

	
	public CameraShixin109H(CameraProviderInterface p,String strUrlRoot, String strUsername, String strPassword) {
		super(p,strUrlRoot,strUsername,strPassword);

		final String strMakeModel = p.getCameraMakeModel();
		// Only these two models turn the flag off; the IP-150H and IP-510H keep the value set by
		// the parent constructor.
		if (CAMERA_SHIXIN_IP109H.equals(strMakeModel) || CAMERA_SMARTINDUSTRY_DOZ27.equals(strMakeModel)) {
			_bZoomStopWorks = false;
		}
	}

	
	
	// ------------------------------------------------


	static final int CAPABILITIES = 269;

	@Override
	public Bitmap getBitmap(final int iScreenWidth,final int iScreenHeight,final boolean bIsVisible) {
		// Visible and hidden views both go through getBitmapBackground, so no foreground stream is
		// kept open here.
		return getBitmapBackground(iScreenWidth,iScreenHeight,bIsVisible);
	}
	
	
	// ------------------------------------------------


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Note shown with this model's settings.
			return "Need firmware v1.0.5.3 for pan/tilt and zoom.";
		}

	}


}
