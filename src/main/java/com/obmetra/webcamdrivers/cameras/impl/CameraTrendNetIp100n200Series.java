/*
 * Camera driver for the models named in the string constants, covering streaming, pan/tilt and
 * extra-button commands. getBitmap keeps one MJPEG connection open across calls in _s and _is and
 * reads one frame per call. If MJPEG fails it falls back to single JPEG snapshots, and lostFocus
 * closes the connection so the next call reconnects. Pan/tilt, presets, relays, patrol, day/night
 * and motion are sent as form-encoded POSTs to CGI paths with a 15000 timeout. getExtraButtonList
 * maps each top-level extra label to its submenu of actions, which extraButtonKeyDown then
 * executes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraTrendNetIp100n200Series extends CameraInterface.Stub {

	public static final String CAMERA_TRENDNET_100_200_400 = 
			"TRENDnet TV-IP100/200/400 Series";
	public static final String CAMERA_MARMITEK_ROBOCAM8 = 
			"Marmitek IP RoboCam 8";
	public static final String CAMERA_AIRLINK_250 = 
			"Airlink AIC250 Series";
	public static final String CAMERA_DLINK_930 = 
			"DLink DCS-930";
	public static final String CAMERA_DLINK_932 = 
			"DLink DCS-932";
	public static final String CAMERA_REPOTEC_370 = 
			"Repotec RP-VP370";
	public static final String CAMERA_SPARKLAN_370 = 
			"SparkLan CAS-370";	
	public static final String CAMERA_TRENDNET_501 = 
			"TRENDnet TV-IP501";
	public static final String CAMERA_TRENDNET_600 = 
			"TRENDnet TV-IP600W";
	public static final String CAMERA_TRENDNET_TVIP651 = 
			"TRENDnet TV-IP551/651";

	/**
	 * Capability mask handed unchanged to every CameraProvider built for these models.
	 */
	static final int CAPABILITIES = 4623;
	
	static final String URL_PATH_MJPEG1 = "/MJPEG.CGI";
	static final String URL_PATH_MJPEG2 = "/VIDEO.CGI";
	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	
	// boundary marker between frames of the mjpeg stream
	static final byte[] END_MARKER = "--vid".getBytes();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraTrendNetIp100n200Series(CameraProviderInterface provider, String strUrlRoot,
			String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The stream belongs to _s, and lostFocus always nulls the two fields together; a non-null _s
	 * means the next getBitmap call keeps reading frames from the same open connection.
	 */
	InputStream _is;
	/**
	 * Cleared when opening the stream throws, or when a fresh connection yields no frame; only the
	 * snapshot branch sets it again, and only while _iMjpegMethod is still 1.
	 */
	boolean m_bUseMjpeg = true;
	WebCamUtils.CreateSocketResponse _s;
	// 1 uses URL_PATH_MJPEG1, otherwise URL_PATH_MJPEG2
	int _iMjpegMethod = 1;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) { 
		Bitmap bitmap = null;
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_s == null) {
				bNewConn = true;
				final String strUrl = m_strUrlRoot + (_iMjpegMethod == 1 ? URL_PATH_MJPEG1 : URL_PATH_MJPEG2);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, 
							getUsername(), getPassword(), null, 
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				} 
			}
			if (_s != null) {
				// Scale is read on every frame, so a change in scale state takes effect on the
				// next frame without reconnecting.
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try { 
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, 
							END_MARKER, null, 0);
				} catch (Exception e) {
				}
				// Closing after a failed or interrupted read makes the next call open a new
				// connection instead of resuming from an unknown point in the stream.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();	
				}
				if (bNewConn && bitmap == null) {
					// mjpeg not working on a fresh connection, fall back to single images
					m_bUseMjpeg = false;
					// The recursion runs only once, because m_bUseMjpeg is now false and routes
					// the call to the snapshot branch.
					if (!Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// A stream may still be open from a visible period, so it is closed before each
			// snapshot while invisible or in snapshot mode.
			lostFocus();
			final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, 
					getUsername(), getPassword(), iScaleDown);
			if (bitmap != null && !m_bUseMjpeg && _iMjpegMethod == 1) {
				// retry mjpeg with the alternate url
				m_bUseMjpeg = true;
				_iMjpegMethod = 2;
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		final String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
		// Home is sent as preset 0, and the result of the POST is ignored, so this always reports
		// true.
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=0");
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		final String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=" + iPreset);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bAllowScrollAction = false;
		final String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
		String strPostText = null;
		// Directions without a case leave strPostText null, so nothing is posted and false tells
		// the caller no scroll action took place.
		switch(pan) {
			case Down: 
				strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=7";
				break;
			case Left: 
				strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=3";		
				break;
			case Right:
				strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=5";	
				break;
			case Up:
				strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=1";	
				break;
		}
		if (strPostText != null) {
			bAllowScrollAction = true;
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
		}
		return bAllowScrollAction;
	}
	
	// Pan down 7
	// Pan up 1
	// Pan right 5
	// Pan left 3
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Every call writes Trigger1; success only means some response text came back.
		final String strPostText = "Trigger1=" + (value ? "1" : "0");
		final String strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
		final String text = WebCamUtils.postWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000, strPostText);
		return text != null;
	}
	
	@Override
	public AudioStub createAudio() {
		final String strUrl = m_strUrlRoot + "/audio.cgi";
		// Audio comes from /audio.cgi under the same credentials as the video.
		final AudioStub audio = new AudioWavePcm(strUrl, getUsername(), getPassword());
		return audio;
	}
	
	/**
	 * Array order fixes which button index shows which label; each entry opens a submenu through
	 * getExtraButtonList.
	 */
	final static EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.TRIGGER_OPTIONS, // trigger 2
		EXTRA_LABEL.AC_MODE_OPTIONS, // day or night
		EXTRA_LABEL.MOTION_OPTIONS,
		};

	final static EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] 
	  {EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP};
	
	final static EXTRA_LABEL[] g_extraLabelsTrigger = new EXTRA_LABEL[]
	  {EXTRA_LABEL.TRIGGER_OFF, EXTRA_LABEL.TRIGGER_ON};
	
	final static EXTRA_LABEL[] g_extraLabelsAcMode = new EXTRA_LABEL[]
	  {EXTRA_LABEL.DAY_MODE, EXTRA_LABEL.NIGHT_MODE};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] list = null;
		// A label that matches none of the four menus yields null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			list = g_extraLabelsPatrol;
		else if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			list = g_extraLabelsTrigger;
		else if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			list = g_extraLabelsAcMode;
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			list = ExtraButtons.g_extraLabelsMotion;
		return list;
	}
	
	// set once the camera has been switched to manual day/night mode
	boolean _bSetDayNightManual;
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bOk = false;
		String strUrl = null;
		String strPostText = null;
		switch(extra) {
			case DAY_MODE:
			case NIGHT_MODE:
				// The first day or night press in this instance first puts the camera into manual
				// day/night mode; the flag is set even if that POST fails, because its response is
				// ignored.
				if (!_bSetDayNightManual) {
					strUrl = m_strUrlRoot + "/setDayNightMode";
					strPostText =	"ReplySuccessPage=night.htm&" + 
							"ReplyErrorPage=errrnght.htm&" +
							"DayNightMode=1&ConfigDayNightMode=Save";
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
					_bSetDayNightManual = true;
				}
				strUrl = m_strUrlRoot + "/nightmodecontrol.cgi";
				if (extra == ExtraButtons.EXTRA_LABEL.NIGHT_MODE)
					strPostText = "IRLed=1";
				else
					strPostText = "IRLed=0";
				break;
			case PATROL:
				strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
				strPostText = "PanTiltSwingMode=2";
				break;
			case STOP:
				strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
				strPostText = "PanTiltSwingMode=0";
				break;
			case TRIGGER_OFF:
				strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
				strPostText = "Trigger2=0";
				break;
			case TRIGGER_ON:
				strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
				strPostText = "Trigger2=1";
				break;
			case MOTION_OFF:
			case MOTION_ON:
				// The enable flag is 1 for MOTION_ON and 0 for MOTION_OFF, formatted into the save
				// request.
				strUrl = m_strUrlRoot + "/setSystemMotion";
				strPostText = 
						String.format("MotionDetectionEnable=%1$d&ConfigSystemMotion=Save", 
								extra == EXTRA_LABEL.MOTION_ON ? 1 : 0);
				break;
		}
		// Labels without a case in the switch leave strPostText null and return false; for handled
		// labels the POST response is not checked.
		if (strPostText != null) {
			bOk = true;
            WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 
            		15000, strPostText);
        }
		return bOk;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// getBitmap behaves differently by visibility: invisible calls always take single
		// snapshots and close any open stream.
		return true;
	}
}
