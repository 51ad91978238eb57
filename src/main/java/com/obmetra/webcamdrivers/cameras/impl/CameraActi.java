/*
 * Drives these cameras through HTTP CGI requests that carry the user and password in the query
 * string. getBitmap keeps one multipart stream open across calls and decodes each part, either as
 * a JPEG or by passing H.264/MPEG-4 data to the inherited video decoder. If the very first frame
 * of a new stream cannot be read, it switches to single snapshots. The open stream, its socket
 * response and its end marker are shared state: lostFocus tears them down and the next getBitmap
 * reopens them. Pan, zoom, preset, relay and picture-adjust commands each send one text request
 * and count a reply containing "OK" as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraActi extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_IP_CAMERA = "ACTi IP Camera";
	public static final String CAMERA_SPECO_TECH_IP_CAMERA = "Speco Tech IP Camera";

	/**
	 * Passed unchanged to the provider stub as the capability flags for every model this class
	 * serves.
	 */
	static final int CAPABILITIES = 4895;
	/**
	 * In these templates %1$s is the user and %2$s the password; the MEDIA form adds %3$d, the
	 * camera instance number.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/cmd/system?GET_STREAM&USER=%1$s&PWD=%2$s";
	static final String URL_PATH_MJPEG2 = "/cgi-bin/cmd/encoder?GET_STREAM&USER=%1$s&PWD=%2$s&MEDIA=%3$d";
	static final String URL_PATH_IMAGE = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&SNAPSHOT";

	/**
	 * The order of this array fixes which label each extra-button index maps to through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.AUTO_SCAN, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
			ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
			ExtraButtons.EXTRA_LABEL.CONTRAST_INCR };

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory, _strModel;

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Lower frame rate in camera settings if video is delayed.";
		}
	}

	/**
	 * All three listed models map to the same provider name, CAMERA_ACTI_IP_CAMERA.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi ACM-1231", CAMERA_ACTI_IP_CAMERA),
				new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTI ACM 3401", CAMERA_ACTI_IP_CAMERA),
				new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi TCM-7811", CAMERA_ACTI_IP_CAMERA) };
	}

	/**
	 * Starts false and is flipped by each AUTO_SCAN press; the tour command sent depends on the
	 * value after the flip.
	 */
	boolean _bAutoScanOn;

	public CameraActi(CameraProviderInterface camera, String strUrlRoot, String strUsername, String strPassword) {
		super(camera, strUrlRoot, strUsername, strPassword);

		// Seeds the downscale state that getBitmap later reads through getScaleDown for both
		// stream and snapshot decoding.
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public void setBitOptions(int dwOptions) {
		// The base options are applied first and the stream flag is then recomputed, so a call
		// here can also turn the stream back on after getBitmap's fallback switched it off.
		super.setBitOptions(dwOptions);
		// option bit 32 disables the mjpeg stream
		m_bUseMjpeg = !isOptionSet(32);
	}

	/**
	 * A null _is means no stream is open; _s owns the socket behind it, and endMarker is the part
	 * boundary read from that stream's response headers.
	 */
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * True by default; set false by option bit 32 or by the snapshot fallback in getBitmap.
	 */
	boolean m_bUseMjpeg = true;

	/**
	 * When visible and streaming, reads the next part from the open stream, connecting first if
	 * needed; otherwise it fetches one snapshot. Returns null when no frame could be decoded.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (bIsVisible && m_bUseMjpeg) {
			// bNewConn records that this call opened the stream, so only a failure on the very
			// first frame falls back to snapshots; a later failure just closes the stream and the
			// next call reconnects.
			boolean bNewConn = false;
			if (_is == null)
				bNewConn = true;

			if (_is == null) {
				String strUrl;
				// For example, a camera instance of "2" selects the encoder path with MEDIA=2,
				// while null or non-numeric text gives -1 and the system path.
				int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
				if (iCamInstance < 0)
					strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, Uri.encode(getUsername()), Uri.encode(getPassword()));
				else
					strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG2, Uri.encode(getUsername()), Uri.encode(getPassword()), iCamInstance);

				try {
					// On failure the exception is only logged; _is stays null, the read block is
					// skipped, and because bNewConn is set the snapshot fallback runs.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> h = _s.getResponseHeadersMap();
					// The boundary used to split the stream into parts comes from these headers,
					// with END_MARKER_BINARY as the value handed in alongside them.
					endMarker = CameraUtils.getEndMarkerFromHeaders(h, END_MARKER_BINARY);

				} catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					// The buffer is requested with 320*240*2 = 153,600 bytes, while one block read
					// is capped at 2*1024*1024 = 2,097,152 bytes.
					ByteBuffer bbSrc = getVideoByteBuffer(320 * 240 * 2);
					byte[] bufSrc = bbSrc.array();
					Ptr<String> header = ThreadLocalVariables.getPtrString();
					int iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, bufSrc, 2 * 1024 * 1024, header);
					if (iLength > 0) {
						// The content type is taken from the part header up to the newline; parts
						// of any other type leave the bitmap null, which closes the stream below.
						String strType = StringUtils.getValueBetween(header.get(), "Content-Type: ", "\n");
						if (null != strType && strType.startsWith("image/jpeg")) {
							bitmap = WebCamUtils.decodeBitmapFromBuf(bufSrc, iScaleDown);

						} else if ((null != strType) && strType.startsWith("video/h264")) {
							// H.264 parts use setCodec(0, 0) and MPEG-4 parts setCodec(1, 0); the
							// codec is set only once, on the first part when none is initialised
							// yet.
							if (!isCodecInited())
								setCodec(0, 0);
							bitmap = decodeVideoFrame(bbSrc, iLength, iScreenWidth, iScreenHeight);
						} else if ((null != strType) && strType.startsWith("video/mpeg4")) {
							if (!isCodecInited())
								setCodec(1, 0);
							bitmap = decodeVideoFrame(bbSrc, iLength, iScreenWidth, iScreenHeight);
						}

					}
				} catch (Exception ex) {
				}

				// Any failed frame or a thread interrupt closes the stream and socket, so the next
				// call starts a fresh connection.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}

			}

			// fallback to normal snapshot
			if (bNewConn && bitmap == null) {
				// Turning streaming off makes the recursive call take the snapshot branch, so it
				// recurses at most once; an interrupted thread skips even that and returns null.
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		else {
			// The snapshot branch always closes any open stream first, which also covers the case
			// where the view is no longer visible.
			lostFocus();

			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, Uri.encode(getUsername()), Uri.encode(getPassword()));
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Both references are nulled after closing so that getBitmap's null check reopens the
		// connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition() {
		// Every PTZ and setting request here waits up to 15 * 1000 ms, that is 15 seconds, for the
		// reply text.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=HOME", Uri.encode(getUsername()), Uri.encode(getPassword()));
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return (null != strHtml && strHtml.contains("OK"));
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended after formatting, so it is never read as part of the
		// format string.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GO=", Uri.encode(getUsername()), Uri.encode(getPassword())) + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		return (null != strHtml && strHtml.contains("OK"));
	}

	/**
	 * Starts moving in the given direction.
	 * 
	 * returns true if success
	 */
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		boolean bResult = false;
		String strHtml = null;
		String strUrl = null;

		// Only the four plain directions build a URL; any other direction leaves strUrl null and
		// returns false without sending a request.
		switch (panDirection) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=LEFT,2";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=RIGHT,2";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=UP,2";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=DOWN,2";
			break;
		}

		if (strUrl != null) {
			// The placeholders in the chosen template are filled only here, once the direction is
			// known.
			strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);

			if (null != strHtml && strHtml.contains("OK")) {
				bResult = true;
			} else {
				bResult = false;
			}
		}

		return bResult;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		// The same stop command is sent whichever direction was released.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=STOP,5,5", Uri.encode(getUsername()), Uri.encode(getPassword()));
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		boolean bResult = (null != strHtml && strHtml.contains("OK"));
		return bResult;
	}

	/**
	 * Starts zooming in or out.
	 * 
	 * returns true if success
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bResult = false;
		String strHtml = null;
		String strUrl = null;
		// Tries the stepped zoom first; the continuous command is sent only if that reply lacks
		// "OK" and the thread has not been cancelled.
		String strUrlCont = null; // fallback continuous zoom command

		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=TELE,200", Uri.encode(getUsername()), Uri.encode(getPassword()));
			strUrlCont = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=TELE,0x2", Uri.encode(getUsername()), Uri.encode(getPassword()));
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=WIDE,200", Uri.encode(getUsername()), Uri.encode(getPassword()));
			strUrlCont = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=WIDE,0x2", Uri.encode(getUsername()), Uri.encode(getPassword()));
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if (null != strHtml && strHtml.contains("OK"))
				bResult = true;
			else
				bResult = false;

			if (!bResult) {
				if (!WebCamUtils.isThreadCancelled()) {
					strHtml = WebCamUtils.loadWebCamTextManual(strUrlCont, getUsername(), getPassword(), 15 * 1000);
					if (null != strHtml && strHtml.contains("OK"))
						bResult = true;
					else
						bResult = false;
				}
			}
		}

		return bResult;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// A single stop command ends zooming in either direction.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=STOP", Uri.encode(getUsername()), Uri.encode(getPassword()));
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		Boolean bResult = (null != strHtml && strHtml.contains("OK"));
		return bResult;
	}

	@Override
	public boolean setRelay(int iNum, boolean bSwitch) {
		// The switch state is appended as one digit, so true sends DIO_OUTPUT=0x11 and false sends
		// DIO_OUTPUT=0x10; success here needs the reply to start with "OK", not just contain it.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&DIO_OUTPUT=0x1", Uri.encode(getUsername()), Uri.encode(getPassword()))
				+ (bSwitch ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);

		return (null != strHtml && strHtml.startsWith("OK"));
	}

	@Override
	public AudioStub createAudio() {
		// Audio uses its own system stream URL, separate from the video stream opened in
		// getBitmap.
		String strUrlPlayback = m_strUrlRoot + "/cgi-bin/cmd/system?GET_STREAM=AUDIO";
		AudioStub audio = new AudioActiCamera(strUrlPlayback, getUsername(), getPassword());
		return audio;
	}

	/**
	 * Looks for key=' and returns the text up to the next single quote, so "VIDEO_BRIGHTNESS='60'"
	 * gives "60"; returns null when the key is absent.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String strVal = null;
		String strFind = strKey + "='";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('\'', iStart);
			strVal = strConfig.substring(iStart, iEnd);
		}
		return strVal;
	}

	/**
	 * A value of -1 means not yet read from the camera; contrast alone is checked as the marker
	 * for all three.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bResult = false;
		// The first press reads all three values in one request, and any value that is missing
		// defaults to 50. If the request fails, all three stay -1, the method returns false, and
		// the next press tries again.
		if (m_iContrast == -1) { // need initial values

			String strUrl = m_strUrlRoot
					+ String.format(
							"/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION",
							Uri.encode(getUsername()), Uri.encode(getPassword()));
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if (strHtml != null) {
				m_iBrightness = StringUtils.toint(getConfigValue(strHtml, "VIDEO_BRIGHTNESS"), 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "VIDEO_SATURATION"), 50);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "VIDEO_CONTRAST"), 50);
			}

			if (m_iContrast == -1)
				return false;
		}

		String strPath = null;

		switch (extra) {
		case BRIGHTNESS_DECR:
			// Each press moves a value by 10, clamped to 0..100: 95 + 10 gives 100, and 5 - 10
			// gives 0. The cached value changes before the request is sent, so it stays changed
			// even if the camera does not answer "OK".
			m_iBrightness = Math.max(0, m_iBrightness - 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness + 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;

		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast - 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_CONTRAST=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast + 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_CONTRAST=" + m_iContrast;
			break;

		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation - 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_SATURATION=" + m_iSaturation;
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation + 10);
			strPath = "/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_SATURATION=" + m_iSaturation;
			break;
		case AUTO_SCAN:
			// The flag is flipped first, and the tour state sent is chosen from the new value.
			_bAutoScanOn = !_bAutoScanOn;
			strPath = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_TOUR_STATE=" + (_bAutoScanOn ? "SCAN" : "DISABLE");
			break;
		}

		// For labels that no case handles, no request is sent and the method returns false.
		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, Uri.encode(getUsername()), Uri.encode(getPassword()));

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if (null != strHtml && strHtml.contains("OK"))
				bResult = true;
			else
				bResult = false;
		}
		return bResult;
	}
}
