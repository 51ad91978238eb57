/*
 * Drives a networked video server over HTTP, streaming frames from a persistent MJPEG connection
 * and falling back to one-shot image requests when the stream cannot be opened or yields nothing.
 * Pan, zoom, focus, preset, relay and patrol commands are plain GET requests to ptz.cgi or
 * param.cgi, and a non-null reply counts as success. Brightness, contrast and saturation are read
 * from the server once, cached, and then stepped locally before each update is sent. getBitmap and
 * lostFocus share the stream fields, and lostFocus must run whenever a read fails so that the next
 * getBitmap call opens a fresh connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraAlinkingSx071VideoServer extends CameraInterface.Stub
{
    public static final String CAMERA_S2071_4071 = "Alinking S2071/4071 Video Server";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            // Every provider instance registers the same CAPABILITIES value declared below.
            super(strCategory, strModel, CAPABILITIES);
        }
    }


    final static int CAPABILITIES = 799;

    /**
     * The %1$s placeholder is filled with getCamInstance(), so each request names the channel this
     * driver instance serves.
     */
    final static String URL_PATH_IMAGE = "/image.cgi?camera=%1$s";
    final static String URL_PATH_MJPEG = "/image.cgi?type=motion&camera=%1$s";

    /**
     * Used as the fallback argument to CameraUtils.getEndMarkerFromHeaders when the stream is
     * opened.
     */
    final static byte END_MARKER[] = "--mj".getBytes();
    
    /**
     * Array order defines the extra button index used by getExtraButtonLabel. PATROL_OPTIONS is
     * the entry that getExtraButtonList expands into g_extraLabelsPatrol.
     */
    final static EXTRA_LABEL g_extraLabels[] = { 
        EXTRA_LABEL.PATROL_OPTIONS,
        EXTRA_LABEL.FOCUS_DECR,
        EXTRA_LABEL.FOCUS_INCR,
        EXTRA_LABEL.BRIGHTNESS_DECR,
        EXTRA_LABEL.BRIGHTNESS_INCR,
        EXTRA_LABEL.CONTRAST_DECR,
        EXTRA_LABEL.CONTRAST_INCR,
        EXTRA_LABEL.SATURATION_DECR,
        EXTRA_LABEL.SATURATION_INCR,
    };

    final static EXTRA_LABEL g_extraLabelsPatrol[] = { 
        EXTRA_LABEL.PATROL,
        EXTRA_LABEL.STOP,
    };

    /**
     * Only the constructor sets this true; once a stream attempt fails it stays false, and every
     * later frame comes from single image requests.
     */
    boolean m_bUseMjpeg;

    
    public CameraAlinkingSx071VideoServer(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(2, 2);
        m_bUseMjpeg = true;
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    //
    // Mjpeg (persistent connection) support
    //
    InputStream _is;
    /**
     * A null _is means no stream is open. _s owns the socket behind _is, and lostFocus closes and
     * clears both together.
     */
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        if (bIsVisible && m_bUseMjpeg) {
            boolean bNewConn = false;
            // A connection is opened only when none is live, so successive calls keep reading
            // frames from the same stream.
            if (_is == null) {
                bNewConn = true;
                String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

                    _is = _s.getInputStream();

                    List<Header> headers = _s.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                }
                catch (Exception ex) {
                    // If opening throws before _is is assigned, this call returns null and MJPEG
                    // is disabled for all later calls.
                    Log.d(TAG, "create mjpeg connection failed", ex);
                    m_bUseMjpeg = false;
                }
            }
            if (_is != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);

                try {
                    // Any read exception is swallowed and leaves output null, which the checks
                    // below treat as a failed read.
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch (Exception ex) {
                }
                // Closing on a failed read or an interrupt discards a stream that may be
                // half-read. The next call then reconnects instead of reading from a broken
                // position.
                if (output == null || Thread.currentThread().isInterrupted())
                    lostFocus();

                // a fresh mjpeg connection that yields nothing falls back to single images
                if (bNewConn && output == null) {
                    // The recursive call recurses at most once: with m_bUseMjpeg now false, it
                    // takes the single-image branch and returns.
                    m_bUseMjpeg = false;
                    if (! Thread.currentThread().isInterrupted())
                        output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }                
            }
        }
        else {
            // Reached when not visible or when MJPEG is disabled. Any open stream is closed first
            // so it is not held while images are fetched one at a time.
            lostFocus();
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        return output;
    }
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    //
    // Mjpeg (persistent connection) end
    // -----------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean gotoHomePosition() {
        // As with every command below, the reply text is not inspected; only a null result is
        // treated as failure.
        String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=home";
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (text != null);
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // Presets are numbered from 1 here but sent zero-based, so gotoPreset(1) requests server
        // preset 0.
        String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&gotoserverpresetno=" + (iPreset - 1);
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (text != null);
    }

    
    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        String strUrl = null;
        // Any direction other than the four handled leaves strUrl null, so nothing is sent and
        // false is returned.
        switch (pan) {
        case Left:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=left";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=right";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=up";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()  + "&move=down";
            break;
        }
        if (strUrl != null) {
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (text != null)
                output = true;
            else
                output = false;
        }
        return output;
    }

    @Override
    public boolean zoomKeyDown(ZOOM dir) {
        boolean output = false;
        String strUrl = null;
        switch(dir) {
        case IN:
            // The zoom step is relative: each key press sends +10 or -10 rather than an absolute
            // zoom level.
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=10";
            break;
        case OUT:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=-10";
            break;
        }
        if (strUrl != null) {
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            
            if (text != null)
                output = true;
            else
                output = false;
        }
        return output;
    }
    
	@Override
	public boolean setRelay(int iRelay, boolean value) {
        // The request always targets aux channel 1, whatever iRelay is, and value picks on or off.
        final String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&aux=" + (value ? "on" : "off") + "&auxchannel=1";
        
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        EXTRA_LABEL output[] = null;
        // Returns the patrol and stop pair only for the PATROL_OPTIONS label. Any other label,
        // including null, gives null.
        if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            output = g_extraLabelsPatrol;
        return output;
    }

    /**
     * Finds the text key=" and returns everything up to the next double quote. For example, a
     * config containing Contrast="60" with key Contrast yields "60". Because the test is iStart >
     * 0, a match at the very first character of strConfig is treated as not found and returns
     * null.
     */
    public static String getConfigValue(String strConfig, String strKey) {
        String output = null;
        final String strFind = strKey + "=\"";
        int iStart = strConfig.indexOf(strFind);
        if (iStart > 0) {
            iStart += strFind.length();
            int iEnd = strConfig.indexOf('"', iStart);
            output = strConfig.substring(iStart, iEnd);
        }
        return output;
    }
    
    /**
     * A value of -1 means the settings have not been loaded yet. m_iContrast alone serves as the
     * flag in updateCustomState, so all three are loaded together.
     */
    int m_iContrast = -1;
    int m_iBrightness = -1;
    int m_iSaturation = -1;

    /**
     * Fetches the sensor group only while m_iContrast is still -1. A value that is missing or
     * cannot be parsed defaults to 50. If the request returns null, the fields stay -1 and false
     * is returned, so the button press sends nothing and the next press retries the load.
     */
    public boolean updateCustomState() {
        if (m_iContrast == -1) {            
            String strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=list&group=ImageSource.I0.Sensor.*";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                String strValue = getConfigValue(strHtml, "Brightness");
                m_iBrightness = StringUtils.toint(strValue, 50);
                m_iContrast = StringUtils.toint(getConfigValue(strHtml, "Contrast"), 50);
                m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "Saturation"), 50);
            }

            if (m_iContrast == -1)
                return false;
        }
        return true;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    // image settings are stepped by 10 within 10 - 90
    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
        boolean output = false;
        // Only the image-setting cases need updateCustomState; the focus and patrol cases build
        // their URL without reading cached state.
        String strUrl = null;
        switch(extra) {
        
        case BRIGHTNESS_DECR: {
            if (! updateCustomState()) return false;
            // Example: a brightness of 50 steps down to 40. At 10 it stays at 10, since Math.max
            // holds the floor.
            m_iBrightness = Math.max(10, m_iBrightness - 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
        }

        case BRIGHTNESS_INCR: {
            if (! updateCustomState()) return false;
            // Example: a brightness of 85 would become 95, but Math.min caps it at 90. The cached
            // value changes before the request is sent, so a failed request still leaves the new
            // value cached.
            m_iBrightness = Math.min(90, m_iBrightness + 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
        }

        case CONTRAST_DECR: {
            if (! updateCustomState()) return false;
            m_iContrast = Math.max(10, m_iContrast - 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
        }

        case CONTRAST_INCR: {
            if (! updateCustomState()) return false;
            m_iContrast = Math.min(90, m_iContrast + 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
        }

        case SATURATION_DECR: {
            if (! updateCustomState()) return false;
            m_iSaturation = Math.max(10, m_iSaturation - 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
            break;
        }

        case SATURATION_INCR: {
            if (! updateCustomState()) return false;
            m_iSaturation = Math.min(90, m_iSaturation + 10);
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
            break;
        }

        case FOCUS_DECR:
            // Focus, like zoom, is moved by a relative step of ten in either direction.
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=-10";
            break;
            
        case FOCUS_INCR:
            strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=10";
            break;
            
        case PATROL:
            // Turns on tour T0 as an autopan. STOP sends the same type and speed with Active=no.
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
            break;
            
        case STOP:
            strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
            break;
        }
        
        // Labels with no case here, such as PATROL_OPTIONS, leave strUrl null and return false
        // without any request.
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null)
                output = true;
            else
                output = false;
        }
        
        return output;
    }

}
