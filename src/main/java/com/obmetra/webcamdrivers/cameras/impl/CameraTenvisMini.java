/*
 * Reads frames from the camera's /mjpeg endpoint over one HTTP connection that getBitmap opens on
 * demand. Each call decodes one frame at the current scale-down from the kept stream. lostFocus
 * closes the connection whenever the view is hidden, a frame is missing or the thread is
 * interrupted, and the next call then reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraTenvisMini extends CameraInterface.Stub
{
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModelPrefix)
        {
            super(strCategory, strModelPrefix, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "You must setup your camera to use MJPEG for Mobile stream.";
        }
    }

    public static final String CAMERA_TENVIS_MINI_IP = "Tenvis Mini IP Camera";
    public static final String CAMERA_CELIUS_IP18W = "Celius IP18W";
    public static final String CAMERA_CELIUS_IP61W = "Celius IP61W";
    static final int CAPABILITIES = 1;
    /**
     * Passed with the response headers to getEndMarkerFromHeaders to choose the boundary used when
     * splitting frames.
     */
    static final byte[] END_MARKER = "--bo".getBytes();
    static final String URL_PATH_MJPEG = "/mjpeg";

    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;

    public CameraTenvisMini(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(2, 4);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {

        Bitmap output = null;
        // A null stream, whether from a first call, a failed connect or an earlier lostFocus,
        // triggers a new connection; a failed connect is logged and the call returns null.
        if (_is == null)
        {
            String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
            try
            {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
                        null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();

                List<Header> headers = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            } catch (Exception e)
            {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }

        if (_is != null)
        {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try
            {
                // Decode errors are swallowed and leave output null, forcing a reconnect next
                // call. A hidden view also closes after each frame, so background polling opens
                // one connection per frame.
                output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown,
                        endMarker, null, 0);
            } catch (Exception e)
            {
            }

            // close if not visible or don't have frame
            if ((!bIsVisible || output == null || Thread.currentThread().isInterrupted()))
                lostFocus();
        }
        return output;
    }

    @Override
    public void lostFocus()
    {
        // Both fields are nulled after closing, which is what tells getBitmap to reconnect.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
}
