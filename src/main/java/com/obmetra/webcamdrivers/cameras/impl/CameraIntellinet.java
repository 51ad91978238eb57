/*
 * Drives an HTTP camera whose stills come from one fixed JPEG path, while presets and pan moves
 * are GET requests to ptz.cgi. Those requests carry the URL-encoded username and password in the
 * query string and also pass them to the loader. Every control method counts a request as
 * successful when the loader returns non-null text. A pan starts on key down, and key up sends
 * move=stop whatever direction was pressed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIntellinet extends CameraInterface.Stub 
{
	public final static String CAMERA_MAKE_MODEL = "Intellinet Camera";
	final static int CAPABILITIES = 15;
	final static String URL_PATH_IMAGE = "/jpg/image.jpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "In the camera settings, enable JPEG mode and image file name of \"image\".";
		}
	}
	
	public CameraIntellinet(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * The scale-down factor comes from the shared scale state and depends on visibility. The
	 * result is whatever the loader returns, with nothing kept between calls.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		String strUrlSmallImage = m_strUrlRoot+URL_PATH_IMAGE;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(
				strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

		return output;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Preset number 0 serves as the home position, so this sends the same request as
		// gotoPreset(0).
		String strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=0";
		// The %1$s and %2$s slots are filled with the encoded credentials. For example, username
		// "a b" becomes "a%20b", so spaces or '&' in a credential cannot split the query.
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		// The preset number is appended before formatting, and being an int it adds no format
		// specifiers.
		String strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno="+iPreset;
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean output = false;
		String strUrl = null;
		// A direction outside these four cases leaves strUrl null, so the method returns false and
		// sends nothing.
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&move=down";
				break;
		}
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives its
			// outcome. Both run only when a request is actually sent.
			downCmdStart();
			strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = (text != null);
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) 
	{
		// upCmdStart runs before the stop request. The pan argument is unused because one stop
		// command ends a move in any direction.
		upCmdStart(200);
		String strUrl = m_strUrlRoot+"/ptz.cgi?id=%1$s&passwd=%2$s&move=stop";
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (text != null);
	}
}
