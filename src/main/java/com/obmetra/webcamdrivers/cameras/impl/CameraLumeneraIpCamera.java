/*
 * Fetches camera images in one of two modes chosen on each call: while the view is visible and
 * MJPEG is still enabled, it keeps one MJPEG socket open across calls in _s and _is and reads one
 * frame per call; otherwise it downloads single JPEG snapshots. lostFocus closes the stream and
 * nulls both fields, so the next visible call reconnects. Once m_bUseMjpeg is cleared, nothing
 * sets it again.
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

public class CameraLumeneraIpCamera extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public static final String CAMERA_MAKE_MODEL = "Lumenera IP Camera";
	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/cgi-usr/nph-image";

    static final String URL_PATH_MJPEG = "/cgi-usr/nph-video";
    /**
     * Passed with the response headers to CameraUtils to derive endMarker, the boundary used to
     * split the MJPEG frames.
     */
    static final byte[] END_MARKER = "--lu".getBytes();
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    
    boolean m_bUseMjpeg;
    
    public CameraLumeneraIpCamera(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(4, 8);
		m_bUseMjpeg = true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
	    Bitmap output = null;

	    if (bIsVisible && m_bUseMjpeg) {

	        boolean bNewConn = false;
            // A connection is opened only when none is held; bNewConn records this so that a
            // failure on the first read can be told apart from a later drop.
            if (_is == null) {
                bNewConn = true;
                String strUrl = m_strUrlRoot
                        + String.format(URL_PATH_MJPEG, iScreenWidth, iScreenHeight);

                try {
                    _s = WebCamUtils.createSocketResponse(strUrl,
                            getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
                            true);

                    _is = _s.getInputStream();
                    List<Header> headers = _s.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    m_bUseMjpeg = false;
                }

            }

            if (_is != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    output = WebCamUtils
                            .readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker,
                                    null, 0);

                } catch (Exception e) {
                }

                // A failed read or an interrupt closes the stream so that a later visible call
                // opens a new one; a frame already read is still returned.
                if (output == null || Thread.currentThread().isInterrupted())
                    lostFocus();

                // a fresh mjpeg connection that yields nothing falls back to single images
                if (bNewConn && (output == null)) {
                    m_bUseMjpeg = false;
                    if (!Thread.currentThread().isInterrupted()) {
                        // This recursion goes only one level deep: with m_bUseMjpeg now false, the
                        // nested call takes the snapshot branch.
                        output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
                }
            }
            
        } else {
            // Any open MJPEG stream is closed first, so a hidden view does not keep the socket.
            lostFocus();
            String strUrl = m_strUrlRoot
                    + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils
                    .loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Returns true because visible calls stream MJPEG while hidden calls fetch single
        // snapshots.
        return true;
    }
}
