/*
 * Drives a family of pan/tilt network cameras over HTTP CGI endpoints, and maps many other makes
 * and models onto the same driver. getBitmap resolves the real URL root once through RedirectUtils
 * and caches it in _strRealUrlRoot. Every other method prefixes that root onto its CGI path, so
 * getBitmap must run before the control methods. Visible frames come from a long-lived MJPEG
 * socket held in _s and _is and torn down by lostFocus, while hidden frames are single snapshots.
 * Pan, zoom, preset, relay and extra-button methods each send one request, and brightness,
 * contrast and mode are read once and then tracked locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraFoscamFiSeries extends CameraInterface.Stub {
    /**
     * Root URL after following a possible HTTP 302 redirect; it stays null until getBitmap
     * resolves it, and a failed resolution leaves it null so the next getBitmap call tries again.
     */
    String _strRealUrlRoot;
    /**
     * Open MJPEG connection and its stream, created lazily by a visible getBitmap call and
     * released together by lostFocus; both are null when no stream is open.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    /**
     * Multipart boundary used to split MJPEG frames, taken from the response headers of the
     * current stream, with END_MARKER handed to CameraUtils as the fallback.
     */
    byte[] endMarker;
    
    public static final String CAMERA_FOSCAM_FI8904W = "Foscam FI8904W";
    public static final String CAMERA_FOSCAM_FI8905W = "Foscam FI8905W";
    public static final String CAMERA_FOSCAM_FI8908W = "Foscam FI8908W";
    public static final String CAMERA_FOSCAM_FI8910W = "Foscam FI8910W";
    public static final String CAMERA_FOSCAM_FI8918W = "Foscam FI8918W";
    public static final String CAMERA_ELRO_C903IP = "Elro C903IP";
    public static final String CAMERA_ACROMEDIA_INEX = "Acromedia IN/EX Series";
    public static final String CAMERA_EASYSE_FBNI = "EasySE F/B/N/I";
    public static final String CAMERA_DERICAM_M_SERIES = "DERICAM M2/6/8 Series";
    public static final String CAMERA_EMINENT_EM6564 = "Eminent EM6564";
    public static final String CAMERA_VONNIC_C907IP = "Vonnic C907IP";
    public static final String CAMERA_TENVIS_IP602W = "Tenvis IP602W";
    public static final String CAMERA_TENVIS_MINI319 = "Tenvis Mini319";
    public static final String CAMERA_TENVIS_PT7131W = "Tenvis PT7131W";
    public static final String CAMERA_TENVIS_JPT3815 = "Tenvis JPT3815";
    public static final String CAMERA_SMARTHOME_75790 = "Smarthome IP Cam 75790";
    public static final String CAMERA_APEXIS_J_SERIES = "Apexis J Series";
    public static final String CAMERA_INSTAR_IN3010 = "INSTAR IN-3010";
    public static final String CAMERA_INSTAR_IN_SERIES = "INSTAR IN-2/3/4 Series";
    public static final String CAMERA_PROCCTV_CAMVIEW_J002 = "PROCCTV CamView J Series";
    public static final String CAMERA_PROCCTV_PETZVIEW = "PROCCTV Pet'zView";
    public static final String CAMERA_ZMODO_CM_I11123BK = "Zmodo CM-I11123BK";
    public static final String CAMERA_ICAM_I908W = "ICam I908W";
    public static final String CAMERA_EZCAM_PT_V1 = "EZCam Pan/Tilt v1";
    public static final String CAMERA_STORAGE_OPTIONS_SON_IPC1 = "Storage Options SON-IPC1";
    public static final String CAMERA_ICAM_I918W = "iCam+ i918w";
    public static final String CAMERA_X10_AIRSIGHT = "X10 AirSight";
    public static final String CAMERA_LOFTEK_CXS_3200 = "Loftek CXS 3200";
    public static final String CAMERA_LOFTEK_CXS_2200 = "Loftek CXS 2200";
    public static final String CAMERA_LOFTEK_SENTINEL_D2_D3 = "Loftek Sentinel D2/D3";
    public static final String CAMERA_7LINKS_PX3615 = "7Links PX3615";
    public static final String CAMERA_WANSVIEW_NC541 = "Wansview NC541";
    public static final String CAMERA_AIRLINKWIFI_FOSCAM = "MyiHome AirLinkWiFi IP Cam";
    public static final String CAMERA_APEXIS_APM_J011 = "Apexis APM-J011";
    public static final String CAMERA_BIQU_F = "BiQu F-Series";
    public static final String CAMERA_CVLM_133 = "CVLM 133 IP Camera";
    public static final String CAMERA_DERICAM_M801W = "Dericam M801W";
    public static final String CAMERA_EASYN_FS613 = "EasyN FS-613";
    public static final String CAMERA_HEDEN_CAMHED04IP = "Heden CAMHED04IP";
    public static final String CAMERA_HOOTOO_IPCAM = "HooToo IP Camera";
    public static final String CAMERA_IPCAM1_2 = "IPCAM1, IPCAM2";
    public static final String CAMERA_SOLWISE_SEC_C1062 = "Solwise SEC-C1062";
    
    /**
     * Returns a new array on every call; each entry names a make and model and the constant from
     * this class whose settings it uses, so several brands share the ICam I908W behaviour.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {        
        return new CameraProviderInterface.CompatibleMakeModel[] {
            	new CameraProviderInterface.CompatibleMakeModel("Eminent", "Eminent EM6561", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("StarTech", "StarTech IP-330", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Loftek", "Loftek Sentinel D-1", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC302/401", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("INSTAR", "INSTAR IN3011", CAMERA_INSTAR_IN3010),
            	new CameraProviderInterface.CompatibleMakeModel("LOFTEK", "LOFTEK Specter", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("ENSIDIO", "ENSIDIO IP101W", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A502W/A602W", CAMERA_ICAM_I908W),
                new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam AJ-C0WA-B116", CAMERA_ICAM_I908W),                
            	new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI8909W", CAMERA_FOSCAM_FI8908W),
            	new CameraProviderInterface.CompatibleMakeModel("Surcouf", "Surcouf SMMH 8904W", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam F6836W", CAMERA_ICAM_I908W),            	
            	new CameraProviderInterface.CompatibleMakeModel("TPE", "TPE F5888 / H6168", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Neo", "Neo CoolCam NIP-09", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A622W", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("2Direct", "2Direct WC0030", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("Heden", "Heden CAMHED05IPWN", CAMERA_HEDEN_CAMHED04IP),
            	new CameraProviderInterface.CompatibleMakeModel("Aquila Vizion", "Aquila Vizion AV-IP602", CAMERA_APEXIS_J_SERIES),
            	new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam AJC2WA-C198", CAMERA_ICAM_I908W),
            	new CameraProviderInterface.CompatibleMakeModel("HooToo", "HooToo HT-IP206", CAMERA_HOOTOO_IPCAM),
            	new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Profcamx", CAMERA_IPCAM1_2),
            	new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Outcamx", CAMERA_IPCAM1_2),
            	new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Movcamx", CAMERA_IPCAM1_2),
            	new CameraProviderInterface.CompatibleMakeModel("TPE Cam", "TPE Cam FS-613", CAMERA_EASYN_FS613),
        }   
        ;
    }
    
    /**
     * Capability flags handed to every CameraProvider built for this driver.
     */
    static final int CAPABILITIES = 54031;
    
    static final String URL_PATH_IMAGE = "/snapshot.cgi";
    static final String URL_PATH_MJPEG = "/videostream.cgi?rate=11";
    static final byte[] END_MARKER = "--ipcam".getBytes();
    static final String TAG = CameraFoscamFiSeries.class.getSimpleName();
    
    /**
     * Top-level extra buttons, looked up by index in getExtraButtonLabel; the four options entries
     * open the sub-lists returned by getExtraButtonList.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
    };
    
    /**
     * Sub-list shown under PATROL_OPTIONS; each entry is sent as a decoder_control command by
     * extraButtonKeyDown.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PAN_VERT,
        ExtraButtons.EXTRA_LABEL.STOP,
    };
    
    /**
     * Sub-list shown under MORE_OPTIONS; the three mode entries write param 3 of
     * camera_control.cgi and REBOOT calls reboot.cgi.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.INDOOR_50HZ_MODE,
        ExtraButtons.EXTRA_LABEL.INDOOR_60HZ_MODE,
        ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
        ExtraButtons.EXTRA_LABEL.REBOOT,
    };
    
    /**
     * Cached camera settings, where -1 means not yet read. updateCustomState uses m_iContrast
     * alone as the loaded marker, so m_iMode may already hold a value set by a mode button while
     * the others are still -1.
     */
    int m_iMode = -1;
    int m_iBrightness = -1;
    int m_iContrast = -1;
    /**
     * Set in the constructor from the make and model: the relay flag flips every value passed to
     * setRelay, and _bInvertZoom swaps zoom directions and changes how panKeyUp stops.
     */
    boolean m_bInvertRelayByDefault;
    boolean _bInvertZoom;
    
    /**
     * Three-state flag for the one-time resolution request: null until the first visible frame
     * attempt decides it, true while that request is still to be sent, false afterwards or when it
     * is not needed.
     */
    Boolean m_bSetResolution;

    /**
     * Provider registered for each listed make and model, always advertising CAPABILITIES.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    
    public CameraFoscamFiSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        String strMakeModel = cameraProvider.getCameraMakeModel();  
        // Only the FI8918W inverts the relay; equals is called on the constants, so a null make
        // and model yields false rather than throwing.
        m_bInvertRelayByDefault = CAMERA_FOSCAM_FI8918W.equals(strMakeModel);
        _bInvertZoom = 
            CAMERA_X10_AIRSIGHT.equals(strMakeModel)
            || CAMERA_LOFTEK_SENTINEL_D2_D3.equals(strMakeModel)
            || CAMERA_APEXIS_J_SERIES.equals(strMakeModel);
    }

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	// A frame already decoded by the audio FFmpeg player is preferred, and the HTTP paths run
    	// only when none is available.
    	Bitmap bitmap = super.getLastFrameFromAudioFfmpeg();
    	
    	if (bitmap == null) {	    
    		if (_strRealUrlRoot == null)
    			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
    		if (_strRealUrlRoot == null)
    			bitmap = null;
    		else if (!bIsVisible) {
    			lostFocus();
    			
    			String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    			
    			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    		}
    		else {
    	        // Sends the resolution command once. The flag is cleared and the stream closed
    	        // before the request, so the next step reopens the MJPEG stream after the change.
    	        if (m_bSetResolution != null && m_bSetResolution) {
    	            m_bSetResolution = false;
    	            lostFocus();
    	            
    	            String strUrl = _strRealUrlRoot + "/camera_control.cgi?param=0&value=32";
                    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	        }

    	        // Opens the MJPEG stream only when none is open. On failure the exception is
    	        // logged and _s stays null, so no frame is read and the next call retries.
    	        if (_s == null) {
    	            String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
    	            try {
    	                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
    	                _is = _s.getInputStream();
    	                List<Header> headers = _s.getResponseHeadersMap();
    	                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
    	            }
    	            catch (Exception e) {
    	                Log.d(TAG, "create mjpeg connection failed", e);
    	            }
    	        }

    	        if (_s != null) {
    	            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

    	            try {
    	                // Read errors are swallowed and leave bitmap null, which the next check
    	                // treats like a missing frame.
    	                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
    	            } catch (Exception e) { }
    	            
    	            // A missing frame or an interrupted thread drops the connection, so the next
    	            // visible call starts a fresh stream rather than reading from a broken or
    	            // half-read one.
    	            if (bitmap == null || Thread.currentThread().isInterrupted()) {
    	                lostFocus();
    	            }
    	        }

    	        // Decided once, after the first visible attempt, even if that attempt produced no
    	        // frame. A 320-wide frame with option 32 set makes the flag true, and the next
    	        // call sends the resolution request. No frame, or a 640-wide frame, makes it false
    	        // for good.
    	        if (m_bSetResolution == null) {
    	            if (bitmap != null && bitmap.getWidth() < 640 && isOptionSet(32))
    	                m_bSetResolution = true;
    	            else
    	                m_bSetResolution = false;
    	        }
    		}
    	}
        
        return bitmap;
    }

    /**
     * Closes the stream before the socket and nulls both, so getBitmap treats the connection as
     * absent and reopens it on its next visible call.
     */
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;        
    }

    public boolean gotoHomePosition() {
        // Like all control methods, this builds on _strRealUrlRoot, so it relies on getBitmap
        // having resolved the root first; success means any response came back, whatever its
        // content.
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        return strResult != null;
    }
    
    public boolean gotoPreset(int iPreset) {
        // Presets map to odd commands starting at 31: preset 1 gives 31, preset 2 gives 33 and
        // preset 3 gives 35. No range check is made on iPreset.
        int iCommand = (iPreset-1) * 2 + 31; 
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strResult != null;
    }
    
    public boolean setPreset(int iPreset) {
        // Saving a preset uses the even command just below its goto command: preset 1 gives 30 and
        // preset 2 gives 32, so each preset owns a pair of adjacent command numbers.
        int iCommand = (iPreset-1) * 2 + 30; 
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strResult != null;
    }
    
    public boolean panKeyDown(PanDirection pan) {
    	boolean bSuccess = false;
        String strUrl = null;
        // Directions other than the four listed leave strUrl null, so nothing is sent and false is
        // returned.
        switch (pan) {
        case Left:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4";
            break;
        case Right:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6";
            break;
        case Up:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0";
            break;
        case Down:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2";
            break;
        }
        if (strUrl != null) {
            // The request is bracketed by downCmdStart and downCmdEnd, and the outcome is passed
            // to downCmdEnd; zoomKeyDown follows the same order.
            downCmdStart();
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = strResult != null;
            downCmdEnd(bSuccess);
        }
    	return bSuccess;
    }
    
    public boolean panKeyUp(PanDirection pan) {
    	boolean bSuccess = false;
    	// Normal models stop with a single command whatever the direction. upCmdStart(100) runs
    	// first, as zoomKeyUp does with 200.
    	if (!_bInvertZoom) {
            upCmdStart(100);

            String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
            // At most three requests are sent: iRetry goes 3, 2, 1, 0, and the loop stops early
            // once a response starts with ok. Success is reported for any non-null response, even
            // one that never said ok.
            int iRetry = 3;
            String strResult = null;
            do {
                strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            } while (--iRetry > 0 && (strResult == null || !strResult.startsWith("ok")));

            bSuccess = strResult != null;    		
    	}
    	else {
            // For the _bInvertZoom models each direction has its own stop command, one above the
            // start command panKeyDown sends for it (4 to 5, 6 to 7, 0 to 1, 2 to 3). This path
            // has no retry and no upCmdStart.
            String strUrl = null;
            switch (pan) {
            case Left:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5";
                break;
            case Right:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7";
                break;
            case Up:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
                break;
            case Down:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3";
                break;
            }
            if (strUrl != null) {
	            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	            bSuccess = strResult != null;
            }
    	}
        return bSuccess;
    }
    
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bSuccess = false;
        String strUrl = null;
        // For the _bInvertZoom models IN and OUT are swapped before the command is chosen, so IN
        // sends 18 and OUT sends 16.
        if (_bInvertZoom) {
        	dir = (dir == CameraInterface.ZOOM.IN ? CameraInterface.ZOOM.OUT : CameraInterface.ZOOM.IN);
        }
        switch (dir) {
        case IN:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=16";
            break;
        case OUT:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=18";
            break;
        }
        if (strUrl != null) {
            downCmdStart();
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = strResult != null;
            downCmdEnd(bSuccess);
        }
    	return bSuccess;
    }
    
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    	boolean bSuccess = false;

        String strUrl = null;
        // The direction is used as passed, without the swap zoomKeyDown applies; each stop command
        // is one above the matching start command, 17 after 16 and 19 after 18.
        switch (dir) {
        case IN:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=17";
            break;
        case OUT:
            strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=19";
            break;
        }
        if (strUrl != null) {
            upCmdStart(200);
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = strResult != null;
        }
    	return bSuccess;
    }
    
    public boolean setRelay(int iRelay, boolean value) {
        // The FI8918W flips the requested state before it is mapped, so true becomes command 95
        // and false becomes 94. iRelay is not used, so every call drives the same output.
        if (m_bInvertRelayByDefault)
            value = !value;
        
        String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (value ? 94 : 95);
        String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        // Unlike most commands here, success requires the response to start with ok, not just to
        // exist.
        return strResult != null && strResult.startsWith("ok");
    }
    
    public AudioStub createAudio() {
    	// HostInfo is looked up by URL root and class, so its _miscData flag, set by
    	// playbackFailed, is shared by every instance that points at the same camera.
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 
    	AudioStub audio;
    	// The FFmpeg player on the ASF stream is chosen after an earlier playback failure or when
    	// option 32 is set, and only for plain http roots. In every other case the
    	// AudioFoscamIpcamSeries class is used.
    	if ((hostInfo._miscData != null || isOptionSet(32)) && _strRealUrlRoot.startsWith("http://")) {
    		String strUrlAudio = _strRealUrlRoot + "/videostream.asf";
	        AudioFfmpeg audioFFMPEG = new AudioFfmpeg(strUrlAudio, getUsername(), getPassword());
	        audioFFMPEG.setRetrieveVideo(true);
	        audio = audioFFMPEG;
    	}
    	else {
    		audio = new AudioFoscamIpcamSeries(_strRealUrlRoot, getUsername(), getPassword());
    	}

        return audio;
    }

    @Override
    public void playbackFailed() {
    	super.playbackFailed();

    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	// Marks the host once, so later createAudio calls take the FFmpeg path; a value that is
    	// already there is left as is.
    	if (hostInfo._miscData == null)
    		hostInfo._miscData = Boolean.TRUE;
    }

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    /**
     * Maps a submenu label to its button list. The motion and light lists are shared ones from
     * ExtraButtons, and an unknown label returns null.
     */
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        ExtraButtons.EXTRA_LABEL[] list = null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            list = g_extraLabelsPatrol;
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsMotion;
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsLight;
        else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
            list = g_extraLabelsMore;
        return list;
    }
    
    /**
     * Reads a key=value; pair out of CGI text. For text containing brightness=96; and key
     * brightness, the search finds brightness=, skips its 11 characters and returns 96, up to the
     * next semicolon. Only a match after the first character counts; otherwise null is returned.
     */
    public static String getConfigValue(String strConfig, String strKey) {
        String strValue = null;
        String strFind = strKey + "=";
        int iStart = strConfig.indexOf(strFind);
        if (iStart > 0) {
            iStart += strFind.length();
            int iEnd = strConfig.indexOf(';', iStart);
            strValue = strConfig.substring(iStart, iEnd);
        }
        return strValue;
    }
    
    public boolean updateCustomState() {
        // m_iContrast doubles as the loaded flag: the params are fetched only while it is -1. Once
        // set, the cached values are kept and only changed locally by the button handlers.
        if (m_iContrast == -1) {
            String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
            String strConfig = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strConfig != null) {
                String strBrightness = getConfigValue(strConfig, "brightness");
                // Missing or unparsable values take the defaults given to StringUtils.toint: 96
                // for brightness, 3 (the middle of 0-6) for contrast, and 0 for mode.
                m_iBrightness = StringUtils.toint(strBrightness, 96);
                
                String strContrast = getConfigValue(strConfig, "contrast");
                m_iContrast = StringUtils.toint(strContrast, 3);
                
                String strMode = getConfigValue(strConfig, "mode");
                m_iMode = StringUtils.toint(strMode, 0);
            }
            
            // Still -1 when the fetch returned nothing, and the caller then sends no command.
            if (m_iContrast == -1)
                return false;
        }
        return true;
    }
    
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button) {
        boolean bResult = false;
        String strUrl = null;
        boolean bIgnoreResult = false;
        
        switch (button) {
            case AC_MODE:
                if (!updateCustomState())
                    return false;
                
                // Cycles the mode through 0, 1, 2: from 2 the next press gives (2+1)%3 = 0.
                m_iMode = (m_iMode + 1) % 3;
                
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
                break;
                
            case OUTDOOR_MODE:
                // Sets mode 2 without reading the camera first, since the new value does not
                // depend on the current one; the 50 Hz and 60 Hz buttons below set 0 and 1 the
                // same way.
                m_iMode = 2;
                
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
                break;
            
            case BRIGHTNESS_DECR:
                if (!updateCustomState())
                    return false;
                
                // Brightness moves in steps of 16 and is kept between 16 and 240: 96 becomes 80,
                // and 16 stays 16.
                m_iBrightness = Math.max(16, m_iBrightness - 16);
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" +  m_iBrightness;
                break;
            
            case BRIGHTNESS_INCR:
                if (!updateCustomState())
                    return false;
                
                // Upward steps stop at 240: 96 becomes 112, and 232 becomes 240.
                m_iBrightness = Math.min(240, m_iBrightness + 16);
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" +  m_iBrightness;
                break;
            
            case CONTRAST_DECR:
                if (!updateCustomState())
                    return false;
                
                // Contrast moves by one and is kept between 0 and 6: 0 stays 0 and 6 stays 6.
                m_iContrast = Math.max(0, m_iContrast - 1);
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
                break;
            
            case CONTRAST_INCR:
                if (!updateCustomState())
                    return false;

                m_iContrast = Math.min(6, m_iContrast + 1);
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" +  m_iContrast;
                break;
            
            case LIGHT_OFF:
            case LIGHT_ON:
                // INSTAR IN-3010 switches the light through set_extra_io.cgi, others through the relay
                if (!CAMERA_INSTAR_IN3010.equals(getProvider().getCameraMakeModel())) {
                    // The relay state is taken from the button, flipped when option 8 is set, and
                    // flipped again inside setRelay for the FI8918W. setRelay's result is returned
                    // directly, skipping the shared request below.
                    boolean bTurnOn = button == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
                    if (isOptionSet(8))
                        bTurnOn = !bTurnOn;
                    bResult = setRelay(0, bTurnOn);
                    return bResult;
                }
                
                // The value string is chosen by the button and sent as given.
                strUrl = _strRealUrlRoot + "/set_extra_io.cgi?next_url=lamp.htm&value=" + (button == ExtraButtons.EXTRA_LABEL.LIGHT_OFF ? "11111111" : "11110111");
                break;
            
            case PAN_HORZ:
                // The patrol buttons send decoder_control commands; STOP reuses command 1, the
                // same one panKeyUp sends on normal models.
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=28";
                break;
            
            case PAN_VERT:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
                break;
            
            case STOP:
                strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
                break;
            
            case MOTION_OFF:
            case MOTION_ON:            
            {
                // re-send the current alarm settings with only motion_armed changed
                boolean bTurnOn = button == ExtraButtons.EXTRA_LABEL.MOTION_ON;
                // Credentials are passed in the query as well as to the loader. When this read
                // fails, strUrl stays null, nothing is sent and false is returned.
                String strUrlParams = _strRealUrlRoot + String.format("/get_params.cgi?user=%1$s&pwd=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
                String strConfig = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);
                if (strConfig != null) {
                    // These six values read from the camera are the only current settings carried
                    // over into the set_alarm.cgi request.
                    String alarm_motion_sensitivity = getConfigValue(strConfig, "alarm_motion_sensitivity");
                    String alarm_mail = getConfigValue(strConfig, "alarm_mail");
                    String alarm_upload_interval = getConfigValue(strConfig, "alarm_upload_interval");
                    String alarm_input_armed = getConfigValue(strConfig, "alarm_input_armed");
                    String alarm_iolinkage = getConfigValue(strConfig, "alarm_iolinkage");
                    String alarm_ioin_level = getConfigValue(strConfig, "alarm_ioin_level");
                    
                    // Every schedule, preset, http and ioout field is sent empty, and motion_armed
                    // is formatted with %d as 1 or 0.
                    strUrl = _strRealUrlRoot + String.format("/set_alarm.cgi?user=%1$s&pwd=%2$s&next_url=alarm.htm" +
                            "&motion_armed=%3$d&motion_sensitivity=%4$s&preset=&mail=%5$s&http=&http_url=&upload_interval=%6$s&ioout_level=&" +
                            "schedule_enable=&schedule_sun_0=&schedule_sun_1=&schedule_sun_2=&schedule_mon_0=&schedule_mon_1=&schedule_mon_2=&" +
                            "schedule_tue_0=&schedule_tue_1=&schedule_tue_2=&schedule_wed_0=&schedule_wed_1=&schedule_wed_2=&schedule_thu_0=&" +
                            "schedule_thu_1=&schedule_thu_2=&schedule_fri_0=&schedule_fri_1=&schedule_fri_2=&schedule_sat_0=&schedule_sat_1=&" +
                            "schedule_sat_2=&input_armed=%7$s&iolinkage=%8$s&ioin_level=%9$s"
                            , Uri.encode(getUsername()), Uri.encode(getPassword()), bTurnOn ? 1 : 0, alarm_motion_sensitivity, alarm_mail, alarm_upload_interval, alarm_input_armed, alarm_iolinkage, alarm_ioin_level);
                }
                break;
            }
            
            case INDOOR_50HZ_MODE:
                m_iMode = 0;
                
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
                break;
                
            case INDOOR_60HZ_MODE:
                m_iMode = 1;
                
                strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
                break;
                
            case REBOOT:    // the response is not checked
                // Credentials go in the query; bIgnoreResult makes the call report true even when
                // no response comes back.
                strUrl = _strRealUrlRoot + String.format("/reboot.cgi?user=%1$s&pwd=%2$s&next_url=", Uri.encode(getUsername()), Uri.encode(getPassword()));
                bIgnoreResult = true;
                break;
        }
    
        // Each case reaching here either set strUrl or left it null after a failed read; a null
        // URL sends nothing and returns false.
        if (strUrl != null) {
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            
            if (bIgnoreResult)
                bResult = true;
            else 
                bResult = strResult != null;
        }
        return bResult;
    }
    
    /**
     * getBitmap takes different paths for visible and hidden frames: the MJPEG stream versus
     * single snapshots.
     */
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

}
