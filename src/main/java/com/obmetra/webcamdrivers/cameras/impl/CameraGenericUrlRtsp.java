/*
 * Plays a user-supplied RTSP-over-UDP URL through the RTSP base class, with a larger image buffer
 * and longer stream analysis. getRtspUrl hands the URL and credentials to convertHttpUrlToRtsp
 * with both flags false, and setBitOptions decides whether initial non-key frames are skipped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtsp extends CameraStubRtsp {
	public static final String CAMERA_GENERIC_RTSP = " Generic RTSP over UDP";
	static final int CAPABILITIES = 4097;
	final static String TAG = CameraGenericUrlRtsp.class.getSimpleName();

	public CameraGenericUrlRtsp(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword) {
		super(driver, strUrlRoot,strUsername,strPassword);
		_iImageBufferKiloBytes=450; // a little bigger
		_fMaxAnalyzeDurationMultiplier = 3;
	}

	
	@Override 
	public void setBitOptions(long bitOptions)
	{
		super.setBitOptions(bitOptions);
		// Recomputed on every call: with option bit 32L set, initial non-key frames are kept; with
		// it clear, they are skipped.
		_bIgnoreInitialNonKeyFrames = !isOptionSet(32L);
	}
		

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = getUrlRoot();
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,false);

	}


	/**
	 * Builds on the RTSP base provider but reports GENERIC_URL, with a hint about gray output.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}

		@Override
		public String getComment() {
			return "Enter the full RTSP over UDP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}

	}


}
