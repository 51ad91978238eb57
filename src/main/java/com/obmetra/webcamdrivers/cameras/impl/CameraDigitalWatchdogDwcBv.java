/*
 * Builds an RTSP address for a DefaultProfile stream chosen by the Ch.# field and leaves streaming
 * to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigitalWatchdogDwcBv extends CameraStubRtsp
{
	public static final String CAMERA_DIGITAL_WATCHDOG_DWCBV = "Digital Watchdog DWC-BVI2R";

	final static int CAPABILITIES = 4113;
	
	public CameraDigitalWatchdogDwcBv(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	/**
	 * The placeholder is a string because the stream number is formatted before substitution.
	 */
	final static String URL_PATH_RTSP = "/rtsp/unicast/DefaultProfile-%1$s";
	
	final static String TAG = CameraDigitalWatchdogDwcBv.class.getSimpleName();
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bStuckOnThisUrl)
    {
		// The stream number, defaulting to 1 when passed to toint, is formatted by
		// toStringMinDecimalPlaces with 2 before it becomes the profile suffix.
		final String strCamInstance = StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance,1),2);
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,strCamInstance);
	
		// The assembled URL and credentials go through convertHttpUrlToRtsp to give the address
		// the stub streams from.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
    }

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);			
		}

		@Override public String getComment() { return "Enter stream number in Ch.# field."; }
		/**
		 * Reported as not a DVR, since Ch.# holds a stream number, as getComment tells the user.
		 */
		@Override public boolean isDvr() { return false; }
	};

}
