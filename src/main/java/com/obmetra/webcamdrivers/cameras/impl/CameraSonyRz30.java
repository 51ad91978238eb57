/*
 * Fetches JPEG snapshots from a camera and sends it home, preset and zoom commands, all as
 * authenticated HTTP GETs built on m_strUrlRoot and the credentials held by the CameraSony base.
 * Each command is one text request with a 15000 timeout argument, and success means only that a
 * non-null response came back. Zoom works as a press-and-release pair: zoomKeyDown sends a start
 * command inside the base class's downCmdStart/downCmdEnd bracket, and zoomKeyUp calls
 * upCmdStart(200) and then sends one stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSonyRz30 extends CameraSony
{
	public static final String	CAMERA_SONY_SNC_RZ30	= "Sony SNC-RZ30";
	/**
	 * Passed unchanged to the provider base by CameraProvider, so every model registered through
	 * this provider reports the same capability set.
	 */
	static final int			CAPABILITIES			= 20767;
		
	
	public static final String	CAMERA_SONY_SNC_RZ50	= "Sony SNC-RZ50";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Set Video Mode to JPEG in the camera settings. Supported audio codecs are G711, G726 at 24/32kps.";
		}
		
		public boolean isDvr()
		{
			return false;
		}
	}
	
	
	
	static final String			URL_PATH_JPEG	= "/oneshotimage.jpg";
	
	public CameraSonyRz30(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/*--------------------------------------------------------------------------------
	CameraInterface Interface
	--------------------------------------------------------------------------------*/
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_JPEG;
		
		// The scale-down factor comes from the shared scale state and depends on whether the view
		// is visible; the bitmap loader uses it when decoding the snapshot.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}
	
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot +
			"/command/ptzf.cgi?visca=81010604FF";
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
															  15000);
		
		boolean bSuccess = strResponse != null;
		return bSuccess;
	}
	
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is shifted down by one before being spliced into the command, so for
		// example iPreset 3 yields "8101043F0202FF".
		String strUrl = m_strUrlRoot +
			"/command/ptzf.cgi?visca=8101043F020" + (iPreset -1) + "FF"; 
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
															  15000);
		
		boolean bSuccess = strResponse != null;
		return bSuccess;
	}
	
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// There is no default case, so any other ZOOM value leaves strUrl null and the method
		// returns false without a request.
		switch(dir)
		{
		case IN:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?visca=8101040724FF";
			break;
			
		case OUT:
			strUrl = m_strUrlRoot +
				"/command/ptzf.cgi?visca=8101040734FF";
			break;
		}
		
		if(strUrl != null)
		{
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives the
			// outcome, so both must run on every path that sends a command.
			downCmdStart();
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
																  15000);
			bSuccess = strResponse != null;
			
			downCmdEnd(bSuccess);
		}

		return(bSuccess);
	}
	
	public boolean zoomKeyUp(ZOOM dir)
	{
		// The same stop command is sent whichever direction was pressed, so dir does not affect
		// the request.
		upCmdStart(200);
	
		String strUrl = m_strUrlRoot +
			"/command/ptzf.cgi?visca=8101040700FF";
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
															  15000);
		
		boolean bSuccess = strResponse != null;
		return bSuccess;
	}
}
