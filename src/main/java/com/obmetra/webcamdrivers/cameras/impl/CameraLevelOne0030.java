/*
 * Supplies frames for LevelOne and BrickCom cameras, first using the last frame decoded by the
 * audio ffmpeg path and otherwise reading MJPEG over HTTP. The socket and input stream stay open
 * across getBitmap calls, so each call reads the next frame from the same connection until
 * lostFocus releases them. When the stream yields nothing, a single snapshot request is tried; a
 * failed snapshot switches back to the stream for the next call. Audio goes through a BrickCom
 * two-way audio class, and a light-options extra button posts LED levels.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraLevelOne0030 extends CameraInterface.Stub {

	public static final String CAMERA_LEVELONE_0030 = "LevelOne 0030";
	public static final String CAMERA_LEVELONE_0050 = "LevelOne FCS-0050";
	public static final String CAMERA_BRICKCOM_CB100 = "BrickCom CB-100";
	public static final String CAMERA_LEVELONE_TYPE4 = "LevelOne 0031/1121/3061/5041";

	/**
	 * Both BrickCom model names map to the same CB-100 driver string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("BrickCom", "Brickcom xx-100", CAMERA_BRICKCOM_CB100),
				new CameraProviderInterface.CompatibleMakeModel("BrickCom", "Brickcom xx-101", CAMERA_BRICKCOM_CB100)
		};
	}
	
	static final String URL_PATH_IMAGE_ADMIN = "/cgi-bin/media.cgi?action=getSnapshot";
	static final String URL_PATH_MJPEG = "/channel2";

	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders, which derives
	 * endMarker when a stream is opened.
	 */
	static final byte[] END_MARKER = "--bo".getBytes();

	static final int CAPABILITIES = 20481;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMake) { super(strCategory, strMake, CAPABILITIES);
		}
		
		public String getComment() {
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
		}
		
	}
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	/**
	 * Root URL after redirect resolution; it stays null while resolution fails, so resolution is
	 * retried on every call.
	 */
	String _strRealUrlRoot;

	/**
	 * _s and _is are set together when a stream opens and cleared together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	/**
	 * When true, the next HTTP fetch is a snapshot instead of a stream read; only getBitmap flips
	 * it.
	 */
	boolean _bUseImageAdmin;
	byte[] endMarker;

	
	public CameraLevelOne0030(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		// The HTTP paths run only when no audio-side frame is available.
		Bitmap bmReturn = getLastFrameFromAudioFfmpeg();
		if (bmReturn == null) {
			if (_strRealUrlRoot == null)
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			// A failed resolution gives no frame for this call and leaves the cache null for a
			// retry.
			if (_strRealUrlRoot == null)
				return null;
			if (_bUseImageAdmin) {
				final String strUrlSmallImage = _strRealUrlRoot + URL_PATH_IMAGE_ADMIN;
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmReturn = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
				// snapshot failed, go back to the MJPEG stream next time
				if (bmReturn == null)
					_bUseImageAdmin = false;
			}
			else {
				// A new connection opens only when none is held, which is what keeps consecutive
				// reads on one stream.
				if (_s == null) {
					final String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
								getPassword(), WebCamUtils
										.getFirefoxRequestHeader(),
								WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						
						List<Header> headers = _s.getResponseHeadersMap();
						// Recomputed for each new connection, since the boundary can differ
						// between responses.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception e) {
						// If the connection fails, _s stays null, the read below is skipped and
						// the snapshot fallback runs.
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				
				if (_s != null) {
					final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						bmReturn = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
						bmReturn = null;
					}
					// close the stream when hidden, failed or interrupted
					if (!bIsVisible || bmReturn == null || Thread.currentThread().isInterrupted())
						lostFocus();
				}

				// MJPEG gave nothing, retry once with snapshots
				if (!_bUseImageAdmin && bmReturn == null) {
					// Setting the flag before recursing bounds the recursion to one level: the
					// recursive call takes the snapshot branch, and if that also returns null it
					// resets the flag so the next call tries MJPEG again.
					_bUseImageAdmin = true;
					if (!Thread.currentThread().isInterrupted())
						bmReturn = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return bmReturn;
	}

	/**
	 * Clears both fields so the next getBitmap opens a fresh connection.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio() {
		// Audio URLs use m_strUrlRoot directly, not the redirect-resolved root used for video.
		final String strUrlPlayback = m_strUrlRoot + "/stream/bidirect/channel1";
		final String strUrlRecord = m_strUrlRoot + "/cgi-bin/instream.cgi";
		final AudioBrickComIpCam ret = new AudioBrickComIpCam(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		ret.setRetrieveVideo(true);
		return ret;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iZeroBasedOrderInList)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iZeroBasedOrderInList);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;

		// Only the light-options label opens a sub-list; any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			extraLabels = ExtraButtons.g_extraLabelsLight;

		return extraLabels;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el)
	{
		String strUrl = null;
		String strPost = null;
		switch (el) {
		case LIGHT_OFF:
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/cgi-bin/wledctl.cgi";
			// LIGHT_ON posts level 10 and LIGHT_OFF posts level 0, both to the same CGI.
			strPost = "action=set&method=1&apply=1&level=" + ((el == ExtraButtons.EXTRA_LABEL.LIGHT_ON) ? "10" : "0");
			break;
		}
		String strHtml;
		if (strPost == null)
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		else
			strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		// Any non-null response text counts as success, whatever its content.
		boolean b = strHtml == null ? false : true;
		return b;
	}


	
}
