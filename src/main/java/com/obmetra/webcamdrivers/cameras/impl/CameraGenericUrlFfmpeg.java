/*
 * Plays any video URL through the RTSP base class, with a larger image buffer, longer stream
 * analysis and frame skipping tuned by the URL scheme. An optional refreshrate parameter turns it
 * into a snapshot source. In that mode getBitmap serves the last cached bitmap until refreshrate
 * seconds have passed since it was stored. After that it fetches one frame from the base class,
 * then calls lostFocus and logout to release the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlFfmpeg extends CameraStubRtsp {
	public static final String CAMERA_GENERIC_FFMPEG = " Generic Video URL";
	static final int CAPABILITIES = 4097;
	final static String TAG = CameraGenericUrlFfmpeg.class.getSimpleName();

	/**
	 * -1 means continuous streaming; a positive value is the snapshot interval in seconds.
	 */
	int _iRefreshRate = -1;

	public CameraGenericUrlFfmpeg(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword) {
		super(driver, strUrlRoot,strUsername,strPassword);
		_iImageBufferKiloBytes=450; // a little bigger
		if(strUrlRoot!=null && strUrlRoot.startsWith("mmsh://"))
			_bIgnoreInitialNonKeyFrames = false;

		if(strUrlRoot!=null && strUrlRoot.startsWith("rtsp://"))
			_iSkipInitialVisibleFrames = 2;

		_fMaxAnalyzeDurationMultiplier = 3;


		// optional refreshrate url parameter in seconds, capped at 10
		String strRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot, "refreshrate");
		// Capped at 10: "refreshrate=30" becomes 10, while a non-numeric value stays -1; zero or
		// negative values leave streaming on.
		if(strRefreshRate!=null) {
			_iRefreshRate = StringUtils.toint(strRefreshRate, -1);
			_iRefreshRate = Math.min(_iRefreshRate,10);
		}

	}
	
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output=null;

		if(_iRefreshRate>0) {
			String strUrl = m_strUrlRoot;
			long lLastTime = LastBitmapCache.getLastBitmapTime(strUrl);
			long lNow = System.currentTimeMillis();
			// Example: with refreshrate=5 and a last bitmap 2 s old, the thread sleeps 3000 ms. It
			// serves the cache only if the interval has still not passed after waking.
			if(lNow-lLastTime<_iRefreshRate*1000 && LastBitmapCache.getLastBitmap(strUrl)!=null) { // not yet due
				long lSleepTime = (_iRefreshRate*1000)-(lNow-lLastTime);
				if(lSleepTime>10*1000) // sleep at most 10 seconds
					lSleepTime = 10*1000;
				if(!WebCamUtils.isThreadCancelled())
					ThreadUtils.sleep(lSleepTime);
				// An interrupt during the sleep returns null instead of fetching.
				if(Thread.currentThread().isInterrupted()) // stopped
					return output;

				lNow = System.currentTimeMillis();
				if(lNow-lLastTime<_iRefreshRate*1000) { // not enough time still
					// If the interval still has not passed after waking, the cached bitmap is
					// returned; otherwise the code falls through to a fresh fetch.
					output = LastBitmapCache.getLastBitmap(strUrl);
					if(output!=null) {
						return output;
					}
				}
			}
		}

		/////////////////////////////////////////////////////////////////
		output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		/////////////////////////////////////////////////////////////////
		
		// if refresh rate set, treat as snapshot
		while(output!=null && _iRefreshRate>0) {
			// release on focus change
			lostFocus();
			// stop streaming
			logout();
			// The loop always exits after one pass, so lostFocus and logout run once for each
			// successful snapshot.
			break;
		}
		return output;
	}



	/**
	 * Registers the driver as a generic URL entry with a hint showing a full URL.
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
			return "Enter the full URL (eg. http://xxx.yyy.com:80/stream.asf).";
		}

	}

}
