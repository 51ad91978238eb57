/*
 * Drives Axis network cameras through their HTTP CGI interface. When the view is hidden it fetches
 * single JPEG frames. When visible it reads from an MJPEG stream that stays open across calls, or
 * hands off to the RTSP path in the superclass for the RTSP model when native code is loaded.
 * getBitmap tries resolution request types 0 to 4 until one gives a frame and remembers it in
 * _iResolutionType; getJpegMjpegUrl builds the URL for each type, using a resolution that
 * getBestCamResolution reads once from the camera. lostFocus closes the stream in _s/_is and
 * clears the sound clip labels that getSoundLabels loads lazily; PTZ, focus, iris, backlight,
 * trigger, relay and clip playback are single authenticated requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAxis extends CameraStubRtsp {
	public static final String CAMERA_AXIS_WEB_CAM = "Axis Web Cam";
	public static final String CAMERA_AXIS_IP_CAM = "Axis IP Camera";
	public static final String CAMERA_AXIS_RTSP_CAM = "Axis RTSP Camera";
	static final String DATE_CLOCK_PARAM = "date=1&clock=1";
	public static final String RESOLUTION_PARAM = "resolution=%1$dx%2$d";
	/**
	 * Capability bit mask given to providers built with the two-argument constructor.
	 */
	final static int CAPABILITIES = 54047;
	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi";
	
	/**
	 * Every entry here maps to CAMERA_AXIS_IP_CAM, so none of them selects the RTSP path in the
	 * constructor.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P1346", CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3314", CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis 212", CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M3106", CAMERA_AXIS_IP_CAM),
			};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public CameraProvider(String strCategory, String strModel, int iCapabilities) {
			super(strCategory, strModel, iCapabilities);
		}
		
		@Override
		public String getComment() { 
			return "For audio, select the g726 32kbps audio codec in camera's settings and password type to 'encrypted and unencrypted'.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	
	/**
	 * -1 means no working request type is known yet, and getBitmap then tries types 0 to 4.
	 * Otherwise it holds the type that last produced a frame, or 4 when option bit 32 is set.
	 */
	int _iResolutionType = -1;
	/**
	 * Null means not yet looked up. An empty string caches a failed lookup, so types 0 and 1 keep
	 * returning null without asking the camera again.
	 */
	String _strBestCamResolution = null;

	/**
	 * The open MJPEG connection and its stream are kept between getBitmap calls while visible;
	 * lostFocus closes both and sets them to null.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	boolean _bUseRtsp;
	/**
	 * Frame boundary taken from the stream's response headers and handed to the MJPEG reader for
	 * each frame.
	 */
	byte[] endMarker;
	
	public CameraAxis(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);

		String strMakeModel = provider.getCameraMakeModel();
		// RTSP mode is chosen only when the make/model string exactly equals the RTSP camera type.
		_bUseRtsp = CAMERA_AXIS_RTSP_CAM.equals(strMakeModel);
	}
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		
		// Bit 32 forces type 4, which sends no resolution parameter and halves the initial
		// scale-down instead.
		if (isOptionSet(32L)) {
			_iResolutionType = 4;
		}
	}
	
	/**
	 * Parses a comma list of WxH sizes and stops at the first malformed or negative entry. The
	 * first entry sets the reference aspect ratio. When the ratio must be kept, later entries off
	 * by more than 0.1 are skipped without advancing the stream index. A non-negative
	 * iSelectStream returns the accepted entry at that index, or the last accepted one if there
	 * are fewer. A negative one steps down while sizes still cover the screen: for
	 * "1920x1080,1280x720,800x600,640x360" and a 1000x600 screen, 800x600 is skipped (1.33 vs
	 * 1.78) and 640x360 is too narrow, giving 1280x720.
	 */
	public static Tuple<Integer, Integer> tryVideoSize(String strResolutions, int iSelectStream, boolean bMaintainAspectRatio, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Tuple<Integer, Integer> output = null;
		String[] arrResolutions = strResolutions.split(",");
		int iStream = 0;
		float fFirstAspectRatio = 0F;
		for (String strRes: arrResolutions) {
			String[] arrParts = strRes.split("x");
			if ((arrParts == null) || (arrParts.length != 2) || (arrParts[0] == null) || (arrParts[1] == null)) {
				break;
			}
			
			int x = StringUtils.toint(arrParts[0], -1);
			int y = StringUtils.toint(arrParts[1], -1);
			
			if ((x < 0) || (y < 0)) {
				break;
			}

			if (iStream == 0) {
				fFirstAspectRatio = ((float)x) / y;
			} else {
				if (bMaintainAspectRatio) {
					float fAspectRatio = ((float)x) / y;
					
					if (Math.abs(fFirstAspectRatio - fAspectRatio) > 0.1F) {
						continue;
					}
				}
			}
			
			if ((iSelectStream < 0) && (output != null)) {
				if ((x < iScreenWidth) || (y < iScreenHeight)) {
					break;
				}
			}
			
			output = new Tuple<Integer, Integer>(x, y);
			
			if ((iSelectStream >= 0) && (iSelectStream == iStream)) {
				break;
			}

			iStream++;
		}
		
		return output;
	}
	
	Tuple<Integer, Integer> getVideoModeSize(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Tuple<Integer, Integer> size = null;
		
		// m_strCamInstance is 1-based, so "1" selects the first listed size; a non-number gives
		// -1, meaning pick by screen size.
		int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
		if (iCamInstance >= 0) {
			--iCamInstance;
		}
		
		String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution";
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The size list is the text after the first '=' in the param.cgi reply.
		String strValue = StringUtils.getValueBetween(strContent, "=", null);
		
		if (strValue != null) {
			// Hidden views always pick by screen size rather than a fixed stream.
			if (!bIsVisible) {
				iCamInstance = -1;
			}
			
			size = tryVideoSize(strValue, iCamInstance, true, iScreenWidth, iScreenHeight, bIsVisible);
			if (size == null) {
				size = tryVideoSize(strValue, iCamInstance, false, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		return size;
	}
	
	/**
	 * Computed once; later calls return the cached string whatever sizes they pass, e.g.
	 * "resolution=1280x720", or "" if the lookup failed.
	 */
	String getBestCamResolution(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_strBestCamResolution == null) {
			Tuple<Integer, Integer> res = getVideoModeSize(iScreenWidth, iScreenHeight, bIsVisible);
			if (res != null) {
				_strBestCamResolution = String.format(RESOLUTION_PARAM, res.get(), res.get2());
			} else {
				_strBestCamResolution = "";
			}
		}
		return _strBestCamResolution;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + "/axis-media/media.amp";
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	// iType picks how the resolution is requested; null means that type does not apply
	String getJpegMjpegUrl(String strPath, int iType, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String s = null;
		
		switch (iType) {
		// Type 1 requests the camera-reported resolution with no other parameters.
		case 1: {
			String strResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
			if (StringUtils.isEmpty(strResolution)) {
				return s;
			}
			
			strPath = String.format("%1$s?%2$s", strPath, strResolution);
			break;
		}
			
		// Type 2 applies only to screens at least 1280 wide and then asks for a fixed 1280x720.
		case 2: {
			if (iScreenWidth < 1280) {
				return s;
			}
			
			final int WIDTH = 1280;
			final int HEIGHT = 720;
			String strResolution = String.format(RESOLUTION_PARAM, WIDTH, HEIGHT);
			strPath = String.format("%1$s?%2$s", strPath, strResolution);
			break;
		}
			
		// Type 3 always asks for a fixed 640x480, so it works even when the resolution lookup
		// failed.
		case 3: {
			final int WIDTH = 640;
			final int HEIGHT = 480;
			String strResolution = String.format(RESOLUTION_PARAM, WIDTH, HEIGHT);
			strPath = String.format("%1$s?%2$s", strPath, strResolution);
			break;
		}
			
		// Type 4 leaves the path bare and lowers load by switching the initial scale-down to 1,2.
		case 4:
			getScaleState().setInitialScaleDown(1, 2);
			break;
			
		// Type 0 and any unknown type add the date/clock overlay and 3 fps, e.g.
		// /axis-cgi/mjpg/video.cgi?date=1&clock=1&resolution=1280x720&fps=3.
		default: {
			String strResolution = getBestCamResolution(iScreenWidth, iScreenHeight, bIsVisible);
			if (StringUtils.isEmpty(strResolution)) {
				return s;
			}
			
			strPath = String.format("%1$s?%2$s&%3$s&fps=3", strPath, DATE_CLOCK_PARAM, strResolution);
			break;
		}
		}
		
		s = m_strUrlRoot + strPath;
		return s;
	}
	
	public Bitmap getBitmapInternal(int iType, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// A hidden view closes any open stream first, via lostFocus, which also resets the sound
		// labels, then loads one JPEG.
		if (!bIsVisible) {
			lostFocus();
			
			String strUrl = getJpegMjpegUrl(URL_PATH_IMAGE, iType, iScreenWidth, iScreenHeight, bIsVisible);
			if (strUrl == null) {
				return null;
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// The stream is opened only when none is held. On failure everything is closed and
			// nulled, so the next call retries from scratch.
			if (_is == null) {
				String strUrl = getJpegMjpegUrl(URL_PATH_MJPEG, iType, iScreenWidth, iScreenHeight, bIsVisible);
				if (strUrl == null) {
					return null;
				}
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					CloseUtils.close(_is);
					_is = null;
					WebCamUtils.close(_s);
					_s = null;
				}
			}
			
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Read errors are swallowed; they show up as a null frame, handled below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// Dropping the stream after a failed read or an interrupt makes the next call
				// reconnect, not reuse a broken stream.
				if ((output == null) || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		
		// Only a type that produced a frame is remembered; a later failure with that type does not
		// reset it.
		if (output != null) {
			_iResolutionType = iType;
		}
		
		return output;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// RTSP is used only when all three hold; otherwise the HTTP JPEG/MJPEG path runs even for
		// the RTSP model.
		if (bIsVisible && _bUseRtsp && isNativeLoaded()) {
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else if (_iResolutionType == -1) {
			// Probes types 0, 1, 2, 3, 4 in order, stopping at the first frame or on thread
			// cancellation. If the resolution lookup failed, types 0 and 1 return null at once,
			// and type 2 also does on screens narrower than 1280.
			for (int i = 0; i <= 4; i++) {
				if ((output != null) || WebCamUtils.isThreadCancelled()) {
					break;
				}
				
				output = getBitmapInternal(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			output = getBitmapInternal(_iResolutionType, iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		
		// Sound labels are shared EXTRA_LABEL constants, so their description overrides are
		// cleared here before the arrays are dropped; the next getSoundLabels call reloads them.
		if (_soundLabels != null) {
			for (EXTRA_LABEL extra: _soundLabels) {
				extra.setDescriptionOverride(null);
			}
			_soundLabels = null;
			_soundIds = null;
		}
		
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition() {
		// The home, preset and PTZ requests below ignore the response and report true once sent.
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
			
		case Right:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
			
		case Up:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
			
		case Down:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;
			
		default:
			break;
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		
		switch (dir) {
		case IN:
			// Relative zoom steps of ±1000 per key press.
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000";
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000";
			break;
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// / = on
		// \ = off
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (value ? '/' : '\\');
		// The request always targets output port 1 whatever iRelay is; success means HTTP 200.
		int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return (iStatusCode == 200);
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
		_recordPart = new AudioAxisSeries.RecordPart(strUrlRecord, getUsername(), getPassword(), audioStub);
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
		AudioStub output;
		
		// The RTSP model takes audio from the superclass; others receive via single-part
		// receive.cgi and send via transmit.cgi.
		if (_bUseRtsp) {
			output = super.createAudio();
		} else {
			String strUrlPlayback = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
			output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}

		return output;
	}
	

	/**
	 * Button order here fixes which label each button index gets. The three *_OPTIONS entries open
	 * the submenus chosen in getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabels = {
		EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, EXTRA_LABEL.FOCUS_INCR,
		EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.AUTO_IRIS, EXTRA_LABEL.IRIS_INCR,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.TRIGGER_OPTIONS,
		EXTRA_LABEL.SOUND_OPTIONS,
	};

	static final EXTRA_LABEL[] g_extraLabelsTrigger = {
		EXTRA_LABEL.TRIGGER_OFF,
		EXTRA_LABEL.TRIGGER_ON,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
		
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		} else if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsTrigger;
		} else if (EXTRA_LABEL.SOUND_OPTIONS.getLabel().equals(strLabel)) {
			// The sound submenu is built from the camera's clip list, so it may be null if the
			// list can't be read.
			output = getSoundLabels();
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
			
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autofocus=on";
			break;
			
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=2500";
			break;
			
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=-250";
			break;
			
		case AUTO_IRIS:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autoiris=on";
			break;
			
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=250";
			break;
			
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=off";
			break;
			
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=on";
			break;
			
		case TRIGGER_OFF:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\";
			break;
			
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/";
			break;
	
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:
		case SOUND5:
		case SOUND6:
		case SOUND7:
		case SOUND8:
		case SOUND9: {
			String strLabel = extra.getLabel();
			// Drops the label's first character and reads the rest as a 1-based number, falling
			// back to 1 (index 0). getSoundUrl returns null for an unknown index, so no request is
			// sent and false is returned.
			int iSoundIndex = StringUtils.toint(strLabel.substring(1), 1) - 1;
			strUrl = getSoundUrl(iSoundIndex);
			break;
		}
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	EXTRA_LABEL[] _soundLabels;
	int[] _soundIds;
	
	/**
	 * Scrapes the camera's view page after the MaxGroups marker. For each root_MediaClip_M entry
	 * it takes the text up to the next underscore as the clip id and the quoted value after =" as
	 * its name, then jumps to the next _Type. It stops once there are as many clips as default
	 * sound labels. If nothing is found, the result stays null and the page is fetched again on
	 * the next call.
	 */
	EXTRA_LABEL[] getSoundLabels() {
		if (_soundLabels == null) {
			String strUrl = m_strUrlRoot + "/view/view.shtml";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				int iStart = StringUtils.indexOf(strHtml, "root_MediaClip_MaxGroups", 0, true);
				if (iStart > 0) {
					HashMap<Integer, String> map = new HashMap<Integer, String>();
					while ((iStart = StringUtils.indexOf(strHtml, "root_MediaClip_M", iStart, true)) >= 0) {
						int iEnd = strHtml.indexOf("_", iStart);
						Integer soundId = StringUtils.toInteger(strHtml.substring(iStart, iEnd), null);
						iStart = StringUtils.indexOf(strHtml, "=\"", iEnd, true);
						iEnd = strHtml.indexOf("\"", iStart);
						String strName = strHtml.substring(iStart, iEnd);
						map.put(soundId, strName);
						iStart = strHtml.indexOf("_Type", iEnd);
						
						if (map.size() >= ExtraButtons.g_extraLabelsSounds.length) {
							break;
						}
					}
					
					// With three clips, the first three default sound labels are used, each
					// showing its clip name, and _soundIds holds the matching ids at the same
					// positions. The order follows HashMap iteration, and a repeated id keeps only
					// its last name.
					if (map.size() > 0) {
						EXTRA_LABEL[] defaultLabels = ExtraButtons.g_extraLabelsSounds;
						_soundLabels = new EXTRA_LABEL[map.size()];
						_soundIds = new int[map.size()];
						
						int i = 0;
						for (Map.Entry<Integer, String> entry: map.entrySet()) {
							_soundLabels[i] = defaultLabels[i];
							_soundLabels[i].setDescriptionOverride(entry.getValue());
							_soundIds[i] = entry.getKey();
							i++;
						}
					}
				}
			}
		}
		
		return _soundLabels;
	}
	
	String getSoundUrl(int iSoundIndex) {
		String output = null;
		
		// Returns null when labels were never loaded or the index is past the loaded clips.
		if ((_soundIds != null) && (iSoundIndex < _soundIds.length)) {
			int iSoundId = _soundIds[iSoundIndex];
			output = m_strUrlRoot + "/axis-cgi/playclip.cgi?clip=" + iSoundId;
		}
		
		return output;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
