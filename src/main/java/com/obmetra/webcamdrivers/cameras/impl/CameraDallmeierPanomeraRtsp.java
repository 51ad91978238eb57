/*
 * Builds an RTSP address of the form /encoderN from the Ch.# field and leaves streaming to
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDallmeierPanomeraRtsp extends CameraStubRtsp
{
	public static final String CAMERA_DALLMEIER_DDZ30IM = "Dallmeier DDZ30IM";

	final static int CAPABILITIES = 4113;
	
	public CameraDallmeierPanomeraRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	/**
	 * The placeholder takes the stream number; for example, Ch.# "2" gives /encoder2.
	 */
	final static String URL_PATH_RTSP = "/encoder%1$d";
	
	final static String TAG = CameraDallmeierPanomeraRtsp.class.getSimpleName();
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bStuckOnThisUrl)
    {
		// 1 is the default handed to toint for the stream number.
		final int iChannel = StringUtils.toint(m_strCamInstance,1);
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,iChannel);
	
		// The assembled URL and credentials are passed to convertHttpUrlToRtsp, whose result is
		// the address the stub streams from.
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
