/*
 * Driver for a camera that serves JPEG snapshots, an MJPEG stream and ASF audio over HTTP.
 * getBitmap first takes a frame from the FFmpeg audio stream if one is available. When the view is
 * hidden, it fetches a single snapshot. When the view is visible, it keeps one MJPEG connection
 * open across calls, held in _s, _is and endMarker, and lostFocus tears that connection down.
 * createAudio builds that FFmpeg stream, and the extra buttons switch day and night mode through a
 * form URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraSharx extends CameraInterface.Stub {

	public static final String CAMERA_SHARX = "Sharx";
	public static final String CAMERA_LTS_830 = "LTS 830";


	/**
	 * Lets an Avante SC200W be set up as an LTS 830 on this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Avante","Avante SC200W",CAMERA_LTS_830),
		};
	}

	
	public CameraSharx(CameraProviderInterface p,String strUrlRoot, String strUsername, String strPassword) {
		super(p,strUrlRoot,strUsername,strPassword);

		getScaleState().setInitialScaleDown(1, 1);

	}




	// ------------------------------------------------
	
	static final String URL_PATH_IMAGE_LARGE = "/snapshot.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/snapshot_3gp.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";


	static final int CAPABILITIES = 4097;

	
	@Override
	public Bitmap getBitmap(final int iScreenWidth,final int iScreenHeight,final boolean bIsVisible) {
		Bitmap bmp = null;
		
		// Whenever the audio stream yields a frame, it is returned and no HTTP request is made for
		// this call.
		bmp = getLastFrameFromAudioFfmpeg();
		if (bmp!=null) return bmp;
		
		if (!bIsVisible) {
			// The hidden path must not leave the foreground MJPEG connection open, so it is closed
			// before a one-off snapshot is fetched.
			lostFocus();
			
			String strUrlNoAuth;
			// The width test is strict: a width of 480 gets /snapshot.jpg, while a width of
			// exactly 320 gets /snapshot_3gp.jpg.
			String strPath = iScreenWidth>320 ? URL_PATH_IMAGE_LARGE:URL_PATH_IMAGE_SMALL;
			strUrlNoAuth = m_strUrlRoot+strPath;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrlNoAuth,getUsername(),getPassword(),iScaleDown);
			
		} else {

			// The connection opens lazily on the first visible call and is reused by later calls,
			// so each call reads only the next frame from the same stream.
			if (_s==null) {
				// create connection
				final int TIMEOUT = WebCamUtils.READ_TIMEOUT;
				String strUrlNoAuth = m_strUrlRoot+URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrlNoAuth,getUsername(),getPassword(),null,TIMEOUT,null,true);
					_is = _s.getInputStream();
					final List<Header> header = _s.getResponseHeadersMap();
					// The frame end marker comes from the response headers, with END_MARKER_BINARY
					// as the fallback, and is kept for every read on this connection.
					endMarker = CameraUtils.getEndMarkerFromHeaders(header,END_MARKER_BINARY);
				} catch (Exception e) {
					// If the connection cannot be created, _s stays null, the read below is
					// skipped and null is returned; the next visible call tries again.
					Log.d(TAG,"create mjpeg connection failed",e);
				}
			}
			
			if (_s!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker,null,0);
				} catch (Exception e) {
				}
				// A failed read or an interrupted thread drops the connection, so the next call
				// reconnects instead of reading a broken stream.
				if (bmp==null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return bmp;
	}
	
	
	// ------------------------------------------------
	// audio
	
	@Override
	public AudioStub createAudio() {
		
		AudioFfmpeg audio = null;
		String strUrl;
		// Picks /stream.asf when wasHasSpeed reports true and /stream1.asf otherwise.
		String strPath = NetworkUtils.wasHasSpeed() ? "/stream.asf" : "/stream1.asf";
		strUrl = m_strUrlRoot+strPath;
		
		audio = new AudioFfmpeg(strUrl,getUsername(),getPassword());
		// Unless option 32 is set, the audio stream is also asked to retrieve video.
		if (!isOptionSet(32)) {
			audio.setRetrieveVideo(true);
		}
		
		return audio;
	}
	

	// ------------------------------------------------
	// extra buttons
	

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int button) {
		// Button index follows g_extraLabels order: button 0 is day mode and button 1 is night
		// mode.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, button);
	}

	
	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
		boolean bValue = false;

		String strUrl = null;
		switch (extra) {
		// basic
		case DAY_MODE:
			// Day mode sets IRLED and IRCUT to auto, night mode forces both on, and both leave
			// exposure, gain and NVCTL_U blank.
			strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=auto&BWMODE=auto&IRCUT=auto";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=on&BWMODE=auto&IRCUT=on";
			break;
		default:
			break;
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
		// Any non-null response counts as success; its content is not checked.
		if (strHtml!=null) {
			bValue = true;
		}

		return bValue;
	}

	
	// ------------------------------------------------

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// it is different because the foreground mjpeg keeps a connection going, whereas the background only opens the connection once
		return true;
	}

	
	@Override
	public void lostFocus() {
		// The stream is closed before the socket response, and both are nulled so that getBitmap
		// reopens them; endMarker is simply replaced on the next connect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	// ------------------------------------------------

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For audio, select g726 16kbps in camera settings.";
		}

	}
	



}
