/*
 * Reuses CameraGrandtecWifiCam for everything except the home, pan/tilt and relay commands. Those
 * are replaced with GET requests to Pantiltctrl.cgi, each sent with the stored credentials. Each
 * counts as successful when the loader returns any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraInternetEyeIpCamera extends CameraGrandtecWifiCam
{
	public final static String CAMERA_BLUEJAY_BCN501 = "BlueJay BCN-501";
	public final static String CAMERA_INTERNET_EYE_MPEG4_CAMERA = "Internet EYE MPEG4 Camera";
	public final static String CAMERA_LASER_IPC360W = "Laser NT-IPC360w";
	public final static String CAMERA_M6830M = "M6830M";
	final static int CAPABILITIES = 523;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraInternetEyeIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?Home=1";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean output = false;
		String strUrl = null;
		// Pan=2 moves left and Pan=1 moves right, while Tilt=2 moves up and Tilt=1 moves down. Any
		// other direction sends nothing and returns false.
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?Pan=2";
				break;
			case Right:
				strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?Pan=1";
				break;
			case Up:
				strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?Tilt=2";
				break;
			case Down:
				strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?Tilt=1";
				break;
		}
		// No downCmdStart/downCmdEnd bracketing is done here, and panKeyUp is not overridden, so
		// key up behaves as in the parent class.
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) 
	{
		// The same request is sent whatever relay number or value is passed in.
		String strUrl = m_strUrlRoot+"/Pantiltctrl.cgi?IR=3";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (text != null);
	}
}
