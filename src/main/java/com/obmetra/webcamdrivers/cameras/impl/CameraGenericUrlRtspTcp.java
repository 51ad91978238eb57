/*
 * Builds the stream address for a camera whose full RTSP URL the user enters. The root URL and
 * credentials are passed unchanged through the base class's convertHttpUrlToRtsp. The nested
 * provider registers it under the generic-URL protocol, with a hint for when output is gray.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspTcp extends CameraStubRtsp
{
	static final String TAG=CameraGenericUrlRtspTcp.class.getSimpleName();
	public static final String CAMERA_GENERIC_RTSP_TCP=" Generic RTSP over TCP";
	static final int CAPABILITIES=4097;
	
	public CameraGenericUrlRtspTcp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
		String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Sets two inherited tuning fields in the constructor, so they hold before any stream work
		// that reads them.
		_iImageBufferKiloBytes=450;
		_fMaxAnalyzeDurationMultiplier=3f;
	}

	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		// Runs after the base call, so this value wins over anything setBitOptions set for the
		// field. Initial non-key frames are ignored unless bit 32 is set. For example, bitOptions
		// 0 gives true and bitOptions 32 gives false.
		_bIgnoreInitialNonKeyFrames=!isOptionSet(32L);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl=getUrlRoot();
		// Screen size and visibility play no part here; the entered URL is the whole address.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}

		@Override
		public String getComment()
		{
			return "Enter the full RTSP over TCP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}		
	}	
}
