/*
 * Driver for Vivotek-style network cameras and the other models named by its string constants,
 * built on CameraVivotekPz71x1. getBitmap first takes a frame from the audio ffmpeg path, then
 * either polls JPEG snapshots at a requested size or keeps one MJPEG socket open across calls; if
 * the first read on a fresh MJPEG connection fails, it switches to snapshots for good. lostFocus
 * closes the shared socket and stream, and a null _is tells the next getBitmap call to reconnect.
 * The extra-button methods add light and image-adjust menus after the parent's buttons. Image
 * values are read once from getparam.cgi, cached, stepped within -5..5 and written back through
 * setparam.cgi.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraVivotek8000Series extends CameraVivotekPz71x1
{
	public static final String CAMERA_VIVOTEK_83xx = "Vivotek 83xx";

	public static final String CAMERA_VIVOTEK_81xx = "Vivotek FD81xx";
	public static final String CAMERA_VIVOTEK_81x1 = "Vivotek SD81x1";

	public static final String CAMERA_VIVOTEK_8161   = "Vivotek 8161";
	public static final String CAMERA_DLINK_6111     = "DLink DCS-6111";
	public static final String CAMERA_DLINK_DCS7110  = "DLink DCS-7110";
	public static final String CAMERA_TOSHIBA_IKWB70A  = "Toshiba IK-WB70A";
	public static final String CAMERA_ABUS_TVIP41550   = "ABUS TVIP41550";
	public static final String CAMERA_VIVOTEK_7160   = "Vivotek IP7160";

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			// Every model registered through this provider gets the same CAPABILITIES value.
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enable MJPEG video in camera settings for faster refresh. Enter stream number in the Ch.# field";
		}
		@Override
		public boolean isDvr() {
			return(false);
		}
	}

	public CameraVivotek8000Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
	}
	
	@Override
	public void setBitOptions(int nBitOptions) {
		super.setBitOptions(nBitOptions);
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// This runs after the parent has applied its options. The 81xx and 83xx models always skip
		// snapshots, so getBitmap goes straight to the MJPEG branch for them.
		m_bDisableSnapshot = isOptionSet(32) || 
				CAMERA_VIVOTEK_81xx.equals(strMakeModel) || 
				CAMERA_VIVOTEK_83xx.equals(strMakeModel) ;
		
	}
	
	@Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible)
	{
	    // A frame from the ffmpeg audio path wins, and no HTTP request is made.
	    Bitmap bmOutput = getLastFrameFromAudioFfmpeg();
	    if (bmOutput != null) {
	        return(bmOutput);
	    }

		int iWidth = iScreenWidth;
		int iHeight = iScreenHeight;
		// Snapshots are used when they are allowed and the view is in the background, MJPEG is
		// off, or no channel was entered. So an empty Ch.# polls snapshots even though the MJPEG
		// URL would default to stream 1.
		if (!m_bDisableSnapshot && (!bIsVisible || m_bUseMjpeg==false || StringUtils.isEmpty(m_strCamInstance) ) ) {
			// Closes any open MJPEG stream so the socket is not held open while snapshots are
			// polled.
			lostFocus();
	
			// Background views, and cameras that already failed at full size, request 320x240 with
			// the scale-down reset to 1,1.
			if( !bIsVisible || m_bLowerResolution){
				iWidth = 320;
				iHeight = 240;
				
				getScaleState().setInitialScaleDown(1, 1);
			}
			// For example, 640x480 gives "/cgi-bin/viewer/video.jpg?resolution=640x480".
			String strSnapUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth, iHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			final long lStart = System.currentTimeMillis();
			Bitmap bmOut = WebCamUtils.loadWebCamBitmapManual(strSnapUrl, getUsername(), getPassword(), iScaleDown);
			final long lDuration = System.currentTimeMillis() - lStart;
			// Only a full-size attempt can downgrade. A null frame or a fetch over 5000 ms sets
			// m_bLowerResolution, and a null frame retries at once. The retry cannot recurse again
			// because the flag is now set and the size becomes 320x240.
			if( iWidth > 320 && !m_bLowerResolution){
				if( bmOut == null || lDuration > 5000 ){
					m_bLowerResolution = true;
					if( bmOut == null && !Thread.currentThread().isInterrupted()) {
						return( getBitmap(iScreenWidth, iScreenHeight, bIsVisible) );
					}
				}
			}
			return(bmOut);
		}
		else if( m_bUseMjpeg == false){
			return(null);
		}
			
		boolean bNewConnection;
		// Only a failure on a connection opened in this call triggers the snapshot fallback. A
		// failure on an established stream just closes it, and the next call reconnects.
		bNewConnection = (_is==null) ? true : false;

        try {
			if( _is==null ) {
				// A channel of 1 or an unparsable one gives "/video.mjpg", while 2 gives
				// "/video2.mjpg".
				int iCamInstance = StringUtils.toint(getCamInstance(), 1);
				String strCam = (iCamInstance==1) ? "" : ""+iCamInstance;
				String strMjpegUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCam);
				_s = WebCamUtils.createSocketResponse(strMjpegUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			if( _is != null ){
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmOutput = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
		}catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}finally{
			// Closing on failure or interrupt leaves _is null, so the next call opens a new
			// connection instead of reading a broken stream.
			if( bmOutput==null || Thread.currentThread().isInterrupted() ){
				lostFocus();
			}
			// The retry goes through the snapshot branch because m_bUseMjpeg is now false. It is
			// skipped when the thread is interrupted, and the null frame is returned instead.
			if (bNewConnection && bmOutput == null) {
				// MJPEG failed on a fresh connection, fall back to snapshots
				m_bUseMjpeg = false;
				m_bDisableSnapshot = false;
				if( !Thread.currentThread().isInterrupted() ){
					return( getBitmap(iScreenWidth, iScreenHeight, bIsVisible) );
				}
			}
		}
        return(bmOutput);
    }

	@Override
	public void lostFocus() {
		// Both references are cleared so that getBitmap sees _is == null and reconnects.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	static final int CAPABILITIES = 4895;
	/**
	 * %1$s is the stream suffix built in getBitmap, which is empty for stream 1.
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	/**
	 * Width and height are filled in by getBitmap, for example 320 and 240 in background mode.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS };
    
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = { ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, 
    												 ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,   ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
    												 ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
    												 ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,  ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR, };

    /**
     * -9999 marks the image values as not yet read from the camera; gotCurrentValues checks only
     * brightness for it.
     */
    int _iBrightness = -9999;
    int _iContrast;
    int _iSaturation;
    int _iSharpness;
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    /**
     * No code in this class clears this flag, so once it is set every snapshot is requested at
     * 320x240.
     */
    boolean m_bLowerResolution = false;
    /**
     * It starts true and is set false after a fresh MJPEG connection fails; no code in this class
     * sets it back.
     */
    boolean m_bUseMjpeg = true; 
    boolean m_bDisableSnapshot;

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
    	// the parent's buttons come first, followed by this class's buttons
    	if( iIndex < CameraVivotekPz71x1.g_extraLabels.length ) {
    		// If the parent has N labels, index N maps to LIGHT_OPTIONS and N+1 to MORE_OPTIONS.
    		return( super.getExtraButtonLabel(iIndex) );
    	}
    	return( ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex-CameraVivotekPz71x1.g_extraLabels.length) );
    }
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strClicked) {
		// The two menu labels open their submenus, and any other clicked label is resolved by the
		// parent.
		ExtraButtons.EXTRA_LABEL[] rc = null;
		if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strClicked)) {
			rc = ExtraButtons.g_extraLabelsLight;
		}
		else if( ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strClicked)) {
			rc = g_extraLabelsMore;
		}		

		if( rc == null) {
			rc = super.getExtraButtonList(strClicked);
		}
		return rc;
	}
    boolean gotCurrentValues()  {
    	// One request fills all four values. If brightness is missing or unparsable it stays
    	// -9999, so the next button press fetches again.
    	if( _iBrightness == -9999 ) {
		    String strUrl = m_strUrlRoot + "/cgi-bin/admin/getparam.cgi?image_c0";
		    String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		    String strBrightness = StringUtils.getValueBetween(strResponse, "brightness='", "'");
		    _iBrightness = StringUtils.toint(strBrightness, -9999);
		    _iContrast   = StringUtils.toint( StringUtils.getValueBetween(strResponse, "contrast='", "'"), -9999);
		    _iSaturation = StringUtils.toint( StringUtils.getValueBetween(strResponse, "saturation='", "'"), -9999);
		    _iSharpness  = StringUtils.toint( StringUtils.getValueBetween(strResponse, "sharpness='", "'"), -9999);
    	}
    	return(_iBrightness != -9999 );

    }
    @Override
    public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extraLabel) {
    	boolean rc = false;
    	String strUrl = null;
    	switch (extraLabel) {
	    	case BRIGHTNESS_DECR:
	    	case BRIGHTNESS_INCR:
	    		if( !gotCurrentValues() ) { break; }
	    	    // The value is clamped to -5..5, and the request is still sent at the limit:
	    	    // brightness 5 plus INCR becomes 6, is clamped to 5, and 5 is written again.
	    	    _iBrightness += (extraLabel==ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR) ? (1) : (-1);
	    	    _iBrightness = Math.min(_iBrightness, 5);
	    	    _iBrightness = Math.max(_iBrightness, -5);
	    	    strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_"+"brightness="+_iBrightness;
	    	    break;
	    	    
	    	case CONTRAST_DECR:
	    	case CONTRAST_INCR:
	    		if( !gotCurrentValues() ) { break; }
	    	    _iContrast += (extraLabel==ExtraButtons.EXTRA_LABEL.CONTRAST_INCR) ? (1) : (-1);
	    	    _iContrast = Math.min(_iContrast, 5);
	    	    _iContrast = Math.max(_iContrast, -5);
	    	    strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_"+"contrast="+_iContrast;
	    	    break;

	    	case SATURATION_DECR:
	    	case SATURATION_INCR:
	    		if( !gotCurrentValues() ) { break; }
	    	    _iSaturation += (extraLabel==ExtraButtons.EXTRA_LABEL.SATURATION_INCR) ? (1) : (-1);
	    	    _iSaturation = Math.min(_iSaturation, 5);
	    	    _iSaturation = Math.max(_iSaturation, -5);
	    	    strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_"+"saturation="+_iSaturation;
	    	    break;

	    	case SHARPNESS_DECR:
	    	case SHARPNESS_INCR:
	    		if( !gotCurrentValues() ) { break; }
	    	    _iSharpness += (extraLabel==ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR) ? (1) : (-1);
	    	    _iSharpness = Math.min(_iSharpness, 5);
	    	    _iSharpness = Math.max(_iSharpness, -5);
	    	    strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_"+"sharpness="+_iSharpness;
	    	    break;

	    	case LIGHT_OFF:
	    		// The 81xx model switches its IR LEDs through a parameter, and every other model
	    		// toggles digital output 1.
	    		if( CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel() )){
	    			strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=1";
	    		}
	    		else{
	    	    	strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=0";
	    		}
	    	    break;
	    	    
	    	case LIGHT_ON:
	    		if( CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel() )){
	    			strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=0";
	    		}
	    		else{
	    	    	strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=1";
	    		}
	    	    break;


    		default:
    			// Labels handled elsewhere return the parent's result directly and skip the
    			// request below.
    			return super.extraButtonKeyDown(extraLabel);
    	}
    	// rc is true only when a request was sent, and the response text is ignored. A failed
    	// value read breaks with strUrl null and returns false.
    	if( strUrl != null) {
    		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		rc = true;
    	}
    	return rc;
    }

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// getBitmap treats background and foreground calls differently: background calls use
		// snapshots at 320x240 and may use a different scale-down.
		return true;
	}

}
