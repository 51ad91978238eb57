package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Any camera or web page picture given by its full URL: a JPEG (or GIF, PNG) snapshot fetched
 * again for every frame, or an MJPEG stream. The URL is the camera's URL root.
 */
public class CameraGenericUrlImage extends CameraStubMjpeg {

	public static final String CAMERA_GENERIC_URL_IMAGE = " Generic URL (e.g. http://x.com/image.jpg)";

	static final int CAPABILITIES = 1;

	/**
	 * Parts of URLs that serve an MJPEG stream.
	 */
	static final String[] MJPEG_URL_HINTS = { ".mjpg", "mjpeg", "faststream", "nphmotionjpeg", "/mjpg/", "video.cgi" };

	/**
	 * Endings of snapshot URLs.
	 */
	static final String[] IMAGE_URL_ENDINGS = { ".jpg", ".jpeg", ".gif", ".png" };

	/**
	 * URL endings of video that only the FFmpeg driver plays.
	 */
	static final String[] VIDEO_URL_ENDINGS = { ".m3u8", ".mp4", ".flv", ".asf", ".ts", ".mpd" };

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
			return "Enter the full URL of a JPEG picture or an MJPEG stream (eg. http://xxx.yyy.com/image.jpg).";
		}
	}

	public CameraGenericUrlImage(CameraProviderInterface provider, String strUrl, String strUsername,
			String strPassword) {
		super(provider, strUrl, strUsername, strPassword);
	}

	/**
	 * A URL that names no stream is tried as a stream first, then as a snapshot.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return isMjpegUrl(m_strUrlRoot) ? null : m_strUrlRoot;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return !isMjpegUrl(m_strUrlRoot) && endsWithAny(m_strUrlRoot, IMAGE_URL_ENDINGS) ? null : m_strUrlRoot;
	}

	static boolean isMjpegUrl(String strUrl) {
		String strLower = strUrl.toLowerCase();
		for (String strHint : MJPEG_URL_HINTS) {
			if (strLower.contains(strHint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the URL's path (without the query) ends with one of the endings.
	 */
	static boolean endsWithAny(String strUrl, String[] endings) {
		String strPath = strUrl.toLowerCase();
		int iQuery = strPath.indexOf('?');
		if (iQuery >= 0) {
			strPath = strPath.substring(0, iQuery);
		}
		for (String strEnding : endings) {
			if (strPath.endsWith(strEnding)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The driver that plays a URL this driver can't: RTSP URLs and video files or playlists.
	 * Null when the URL is a picture or a stream this driver reads, or when that driver would be
	 * of the type strCameraMakeModel asked for.
	 */
	public static CameraInterface findSpecificDriverIfPossible(String strCameraMakeModel, String strUrl,
			String strUsername, String strPassword, Context context) {
		if (strUrl == null) {
			return null;
		}
		String strType = null;
		String strLower = strUrl.toLowerCase();
		if (strLower.startsWith("rtsp://") || strLower.startsWith("rtsps://")) {
			strType = " Generic RTSP over UDP";
		} else if (strLower.startsWith("rtmp://") || endsWithAny(strUrl, VIDEO_URL_ENDINGS)) {
			strType = " Generic Video URL";
		}
		if (strType == null || strType.equals(strCameraMakeModel)) {
			return null;
		}
		return CameraFactory.getSingleton().createCamera(context, strType, strUrl, strUsername, strPassword, null);
	}
}
