/*
 * Builds an RTSP address /channelC/streamS from the Ch.# field and leaves streaming to
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDigitalWatchdogCp16 extends CameraStubRtsp
{
	public static final String CAMERA_DIGITAL_WATCHDOG_CP16 = "Digital Watchdog DW-CP16";

	final static int CAPABILITIES = 4113;
	
	public CameraDigitalWatchdogCp16(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	/**
	 * The first placeholder is the channel and the second is the stream number.
	 */
	final static String URL_PATH_RTSP = "/channel%1$d/stream%2$d";
	
	final static String TAG = CameraDigitalWatchdogCp16.class.getSimpleName();
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bStuckOnThisUrl)
    {
		Ptr<Integer> pStream = new Ptr<Integer>();
		// getChannelAndStream, called with 1 and 2, returns the channel and stores the stream in
		// pStream, which is read on the next line, so this call must come first.
		final int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance,pStream,1,2);
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,iChannel,pStream.get());
	
		// The assembled URL and credentials go through convertHttpUrlToRtsp to give the address
		// the stub streams from.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
    }

	/**
	 * Keeps the RTSP provider defaults and passes only the capability flags.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);			
		}
	};

}
