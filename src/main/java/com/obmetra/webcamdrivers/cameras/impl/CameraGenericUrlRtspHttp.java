/*
 * Plays a user-supplied RTSP-over-HTTP URL through the RTSP base class, with a larger image buffer
 * and longer stream analysis. getRtspUrl hands the http URL and credentials to
 * convertHttpUrlToRtsp with its last flag true, and setBitOptions decides whether initial non-key
 * frames are skipped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspHttp extends CameraStubRtsp {
	public static final String CAMERA_GENERIC_RTSP_HTTP = " Generic RTSP over HTTP";
	static final int CAPABILITIES = 4097;
	final static String TAG = CameraGenericUrlRtspHttp.class.getSimpleName();


	public CameraGenericUrlRtspHttp(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword) {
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
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,true);

	}



	/**
	 * Extends the plain ClassStub rather than the RTSP base provider, and reports GENERIC_URL with
	 * an http example URL.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}

		@Override
		public String getComment() {
			return "Enter the full RTSP over HTTP URL (eg. http://x.com:80/media.sdp). If output is gray, enable Prefer Quality over Speed in More Options.";
		}

	}

}
