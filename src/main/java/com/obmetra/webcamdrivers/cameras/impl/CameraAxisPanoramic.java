/*
 * Builds snapshot and MJPEG URLs and sends pan, zoom, preset and relay commands over HTTP for one
 * channel of a multi-channel camera, with the channel and stream taken from m_strCamInstance.
 * getVideoModeSize works out the zero-based channel once, checks over HTTP that the image source
 * exists, and picks a resolution that it caches in _size. Both URL getters depend on that result.
 * The control commands format the channel from _iCamInstance, which getVideoModeSize sets. Audio
 * uses either a dedicated implementation or AudioFfmpeg, which gets this object as its callback
 * for the RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAxisPanoramic extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public  static final String CAMERA_AXIS_M3007_3027 = "Axis M3007/3027";
	public  static final String CAMERA_AXIS_P3708 = "Axis P3708";
	public  static final String CAMERA_AXIS_P3717 = "Axis P3717";
	public  static final String CAMERA_AXIS_PANORAMIC = "Axis Panoramic";

	static final int CAPABILITIES = 54047;

	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?camera=%1$s&resolution=%2$dx%3$d&fps=3";
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?camera=%1$s&resolution=%2$dx%3$d&fps=3";

	/**
	 * Zero-based channel index, -1 until getVideoModeSize first resolves it; URLs send it as index
	 * + 1.
	 */
	int _iCamInstance = -1;
	/**
	 * Zero-based stream index into the resolution list; -1 means pick by screen size instead.
	 */
	int _iStream = -1;
	
	public CameraAxisPanoramic(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	Tuple<Integer,Integer> _size;
	/**
	 * The channel is resolved only once, but _size is cached only on success, so a null result
	 * makes the next call repeat both HTTP requests.
	 */
	Tuple<Integer,Integer> getVideoModeSize(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_iCamInstance < 0) {
			Ptr<Integer> iStream = new Ptr<Integer>();
			// The one-based channel from the Ch.# field is made zero-based; a stream is kept only
			// when the view is visible and the stream is positive, so stream 2 gives _iStream 1.
			_iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, iStream, 1, -1) - 1;
			if (bIsVisible && iStream.get() > 0)
				_iStream = iStream.get() - 1;
		}

		// Used as a breakable block: a cached _size skips the whole lookup.
		do {
			if (_size != null)
				break;

			// Check that the image source exists
			String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Image.*.Name";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strSearch = String.format("root.Image.I%1$d.Name", _iCamInstance);
			// If the channel's image source is not listed, nothing is cached and the URL getters
			// return null.
			if (!StringUtils.contains(strText, strSearch))
				return null;

			// Get available resolutions
			strUrl = m_strUrlRoot + String.format("/axis-cgi/param.cgi?action=list&group=Properties.Image.I%1$d.Resolution", _iCamInstance);
			strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			strSearch = "=";
			// Keeps the value after '=', which is treated as a comma-separated list such as
			// 1920x1080,1280x720.
			strText = StringUtils.getValueBetween(strText, strSearch, null);
			if (strText == null)
				return null;

			Tuple<Integer,Integer> tupleAvailable = null;
			String[] strResolutions = strText.split(",");
			int iStream = 0;
			// Parsing stops at the first malformed entry and keeps whatever was chosen before it.
			for (String strResolution : strResolutions) {
				String[] strRes = strResolution.split("x");
				if (strRes == null || strRes.length != 2 || strRes[0] == null || strRes[1] == null)
					break;
				
				int iResolutionX = StringUtils.toint(strRes[0], -1);
				int iResolutionY = StringUtils.toint(strRes[1], -1);
				if (iResolutionX < 0 || iResolutionY < 0)
					break;

				// If no stream specified, stop at the first resolution smaller than the screen and keep the previous one
				if (_iStream < 0) {
					if (tupleAvailable != null) {
						if (iResolutionX < iScreenWidth || iResolutionY < iScreenHeight)
							break;
					}
					
					tupleAvailable = new Tuple<Integer,Integer>(iResolutionX, iResolutionY);
					continue;
				}

				// With _iStream 1 the loop stops on the second entry; if the list is shorter, the
				// last valid entry is used.
				tupleAvailable = new Tuple<Integer,Integer>(iResolutionX, iResolutionY);
				if (_iStream == iStream)
					break;
				iStream++;
			}
			
			if (tupleAvailable == null)
				return null;
			
			_size = tupleAvailable;
		} while (false);
		
		return _size;
	}

	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Tuple<Integer,Integer> size = getVideoModeSize(iScreenWidth, iScreenHeight, bIsVisible);
		if (size == null)
			return null;
		String strCamInstance = Integer.toString(_iCamInstance + 1);
		// Zero-based index 4 (Ch.# 5) on the CAMERA_AXIS_P3717 model is requested as the camera
		// named "quad" instead of "5".
		if (_iCamInstance == 4) {
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_AXIS_P3717.equals(strMakeModel))
				strCamInstance = "quad";
		}
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance, size.get(), size.get2());
	}
	
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Tuple<Integer,Integer> size = getVideoModeSize(iScreenWidth, iScreenHeight, bIsVisible);
		if (size == null)
			return null;
		String strCamInstance = Integer.toString(_iCamInstance + 1);
		if (_iCamInstance == 4) {
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_AXIS_P3717.equals(strMakeModel))
				strCamInstance = "quad";
		}
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance, size.get(), size.get2());
	}

	/**
	 * Success means only an HTTP 200 status; the body is ignored.
	 */
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?move=home&camera=%1$d", _iCamInstance + 1);
		int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iStatus == 200;
	}

	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?gotoserverpresetno=%1$d&camera=%2$d", iPreset, _iCamInstance + 1);
		int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iStatus == 200;
	}

	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptzconfig.cgi?setserverpresetno=%1$d&camera=%2$d", iPreset, _iCamInstance + 1);
		int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iStatus == 200;
	}

	/**
	 * Any direction other than the four handled leaves the format null and returns false without a
	 * request.
	 */
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;

		String strUrlFormat = null;
		switch (pan) {
		case Left  : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left&camera=%1$d"; break;
		case Right : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right&camera=%1$d"; break;
		case Up    : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up&camera=%1$d"; break;
		case Down  : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down&camera=%1$d"; break;
		}
		if (strUrlFormat != null) {
			String strUrl = String.format(strUrlFormat, _iCamInstance + 1);
			int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			bRet = iStatus == 200;
		}
		return bRet;
	}
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;

		String strUrlFormat = null;
		switch (dir) {
		// Each key press sends one relative zoom step of 1000 in or out.
		case IN  : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000&camera=%1$d"; break;
		case OUT : strUrlFormat = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000&camera=%1$d"; break;
		}
		if (strUrlFormat != null) {
			String strUrl = String.format(strUrlFormat, _iCamInstance + 1);
			int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			bRet = iStatus == 200;
		}
		return bRet;
	}

	public boolean setRelay(int iRelay, boolean bOn) {
		// The output action ends in "/" for on and "\" for off.
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/io/output.cgi?action=1:%1$s&camera=%2$d", (bOn ? "/" : "\\"), _iCamInstance + 1);
		int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iStatus == 200;
	}

	/**
	 * Serves as the PlaybackUrlCallback for the AudioFfmpeg created in createAudio, turning the
	 * HTTP media path into an RTSP URL with the credentials.
	 */
	public String getRtspPlaybackUrl() {
		String strUrl = m_strUrlRoot + "/axis-media/media.amp";
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	@Override
	public AudioStub createAudio() {
		// Only the CAMERA_AXIS_M3007_3027 model gets the dedicated audio class with separate
		// transmit and receive endpoints; every other model falls back to AudioFfmpeg.
		AudioStub ret = null;
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_AXIS_M3007_3027.equals(strMakeModel)) {
			String strRecordUrl = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
			String strPlaybackUrl = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
			ret = new AudioAxisSeries(strPlaybackUrl, strRecordUrl, getUsername(), getPassword());
		} else {
			ret = new AudioFfmpeg(this, getUsername(), getPassword());
		}
		return ret;
	}

	
	/**
	 * Registers the driver with this class's CAPABILITIES and shows users the Ch.# field format
	 * that getChannelAndStream parses.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter video mode in Ch.# field (ie. 1=Overview, 2=Panorama, etc). Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}
		
}
