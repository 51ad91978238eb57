/*
 * Streams a camera over RTSP by building its URL from the instance string. CameraUtils splits that
 * string into a channel and a stream number. Stream 1 selects "main" and any other value "sub",
 * the path is appended to the URL root, and convertHttpUrlToRtsp adds the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDigitalWatchdogVmaxIpPlusNvr extends CameraStubRtsp
{
	final static String TAG = CameraDigitalWatchdogVmaxIpPlusNvr.class.getSimpleName();

	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_IP_PLUS_NVR_RTSP = "Digital Watchdog VMAX IP Plus NVR (rtsp)";

	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_RTSP = "/%1$s/ch%2$d";

	public CameraDigitalWatchdogVmaxIpPlusNvr(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camera, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Ptr<Integer> pStream = new Ptr<Integer>();
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
		String strStream = pStream.get() == 1 ? "main" : "sub";
		
		// With channel 3 and stream 1 the path is "/main/ch3"; with stream 2 it is "/sub/ch3".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strStream, iChannel);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
