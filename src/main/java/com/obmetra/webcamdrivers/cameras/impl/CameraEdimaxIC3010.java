/*
 * Drives a network camera over HTTP in two modes. While hidden it fetches single JPEG snapshots;
 * while visible it keeps one MJPEG connection open across calls and reads one frame per call. The
 * connection, its input stream and the frame end marker are fields shared by getBitmap and
 * lostFocus. lostFocus closes and nulls them, so the next visible call reconnects. Extra buttons
 * send fixed update URLs for image tuning and light modes, and createAudio builds an audio channel
 * from the same root URL and credentials.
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

public class CameraEdimaxIC3010 extends CameraInterface.Stub {
	public static final String CAMERA_EDIMAX_3010 = "Edimax IC-3010";
	public static final String CAMERA_SAVIMICRO_IP350W = "Savitmicro IP350W";
	public static final String CAMERA_HAWKING_TECH_HNC290 = "Hawking Tech HNC290";
	public static final String CAMERA_AIRLINK_AIC600W = "Airlink AIC600W";
	public static final String CAMERA_SITECOM_WL405 = "Sitecom 150N WL-405";
	public static final String CAMERA_ROSEWILL_RXS3211 = "Rosewill RXS-3211";
	
	/**
	 * Lists one further make/model served by this driver, mapped to the CAMERA_EDIMAX_3010
	 * constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    		new CameraProviderInterface.CompatibleMakeModel("Edimax", "Edimax IC-3030IWN", CAMERA_EDIMAX_3010),
    	};
    }
	
    final static int CAPABILITIES = 4097;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strMakeModel) {
            super(strCategory, strMakeModel, CAPABILITIES);
        }
    }
    
    /**
     * Appended to m_strUrlRoot. The path has no format specifiers, so String.format with username
     * and password returns it unchanged.
     */
    static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	
    static final String URL_PATH_MJPEG = "/mjpg/video.mjpg";
    
    /**
     * Top-level button list, read by index in getExtraButtonLabel. Its LIGHT_OPTIONS entry opens
     * the g_extraLabelsLight submenu through getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    };
    
    static final  ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
    };

    public CameraEdimaxIC3010(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	// Returns true because getBitmap takes different paths for hidden calls (snapshot) and
    	// visible calls (stream).
    	return true;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = null;
        // Hidden path: any open stream is closed first, so no MJPEG connection stays open while
        // only snapshots are taken.
        if (!bIsVisible) {
            lostFocus();
            
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        } else {
            // Connects lazily, and the connection is reused by later visible calls. If
            // createSocketResponse throws, the error is only logged, no frame is read, null is
            // returned, and the next call tries again.
            if (socketResponse == null) {
                String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
                try {
                    socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
                        null, WebCamUtils.READ_TIMEOUT, null, true);
                    inputStream = socketResponse.getInputStream();
                    List<Header> headers = socketResponse.getResponseHeadersMap();
                    // The marker comes from this connection's response headers, with
                    // END_MARKER_BINARY given to the helper, and is used for every frame read
                    // until the next reconnect.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
             
            if (socketResponse != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0);
                } catch (Exception e) {
                    // ignored; a null bitmap below closes the stream so the next call reconnects
                }
                // A null frame or an interrupted thread tears the connection down, so a broken or
                // abandoned stream is never read again; the next visible call opens a fresh one.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                	lostFocus();
                }
            }
        }
        return bitmap;
    }

    /**
     * Closes the stream, then the socket response, and nulls both fields; getBitmap treats a null
     * socketResponse as the signal to reconnect. endMarker is left as is and is overwritten on
     * reconnect.
     */
    public void lostFocus() {
        CloseUtils.close(inputStream);
        inputStream = null;
        WebCamUtils.close(socketResponse);
        socketResponse = null;
    }
	
    public AudioStub createAudio() {
    	// Playback and record use separate CGI endpoints under the same root and are passed, with
    	// the credentials, to AudioEdimaxGsm0610.
    	String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
    	String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
		
    	return new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());    	
    }
    
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    	// Returns the submenu for the LIGHT_OPTIONS or MOTION_OPTIONS label. Any other label
    	// returns null, and so does a null strLabel, since equals(null) is false.
    	ExtraButtons.EXTRA_LABEL[] list = null;
    	if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
    		list = g_extraLabelsLight;
    	} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
    		list = ExtraButtons.g_extraLabelsMotion;
    	}
    	
    	return list;
    }
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
        // success only reflects that loadWebCamTextManual returned non-null text; the response
        // body is never inspected.
        boolean success = false;
        
        String strHtml = null;
        String strUrl = null;
        switch (el) {
        case BRIGHTNESS_DECR:
            // Each press sends one request and no level is tracked locally, so the camera alone
            // holds the current setting.
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
            break;
            
        case BRIGHTNESS_INCR:
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
            break;

        case SATURATION_DECR:
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
            break;

        case SATURATION_INCR:
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
            break;

        case LIGHT_OFF:
            // The light modes use a different form endpoint than the image parameters and set
            // enet_avs_ir_type to 0, 1 or 2 for off, on and auto.
            strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
            break;

        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
            break;

        case LIGHT_AUTO:
            strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2";
            break;

        case SHARPNESS_DECR:
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
            break;

        case SHARPNESS_INCR:
            strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
            break;

        default:
            break;
        }
        
        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        if (strHtml != null)
            success = true;
        
        return success;
    }

    /**
     * Connection state is non-null only while a visible stream is open, and is shared between
     * getBitmap and lostFocus.
     */
    InputStream inputStream;
    WebCamUtils.CreateSocketResponse socketResponse;
    byte[] endMarker;
}
