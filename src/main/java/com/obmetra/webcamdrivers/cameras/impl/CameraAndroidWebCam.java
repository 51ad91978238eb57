/*
 * Drives an HTTP camera by keeping one MJPEG connection open across calls while the view is
 * visible, and fetching single JPEG snapshots otherwise. getBitmap opens the stream lazily, reads
 * one frame per call, and drops the connection through lostFocus after a failed read. lostFocus is
 * also called before every snapshot, so a hidden view never holds the stream. Audio and the focus
 * and torch buttons each go through their own URL under the same root.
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

public class CameraAndroidWebCam extends CameraInterface.Stub {
    public static final String CAMERA_ANDROID_WEBCAM = "IP Webcam for Android";

    /**
     * Default multipart boundary bytes, handed with the response headers to CameraUtils to pick
     * the marker that separates MJPEG frames.
     */
    static final byte[] END_MARKER = "--Ba".getBytes();
    static final String URL_PATH_MJPEG = "/videofeed";
    static final String URL_PATH_IMAGE = "/shot.jpg";

    static final int CAPABILITIES = 4097;

    static final int DEFAULT_PORT = 8080;

    static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
			return "The default port is " + DEFAULT_PORT;
        }
	}

    /**
     * Connection state shared between getBitmap and lostFocus: non-null _is means a live MJPEG
     * stream whose frames are split on endMarker.
     */
    byte [] endMarker;
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;

    public CameraAndroidWebCam(CameraProviderInterface provider,
                               String strUrlRoot,
                               String strUsername,
                               String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Returns one frame, or null when the connection or the read fails; each visible call consumes
     * the next frame from the open stream.
     */
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        // Background path: closes any open stream first, then loads a single still from the
        // snapshot URL.
        if (!bIsVisible) {
            lostFocus();

            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        else {
            // Connects only when no stream is open, so consecutive visible calls reuse one socket.
            if (_is == null) {
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();

                    List <Header> headers = _s.getResponseHeadersMap();
                    // endMarker is refreshed on every new connection.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                }
                catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }

            // Still null here when the connect above threw, so the call returns null and the next
            // call retries the connection.
            if (_is != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch (Exception e) {
                }

                // drop the stream when no frame was read or the thread was interrupted
                if (output == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }
        }
        return output;
    }

	@Override
    public void lostFocus() {
        // Both references are set to null after closing so that the next visible getBitmap call
        // reconnects.
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }

	@Override
    public AudioStub createAudio() {
        String strUrl = m_strUrlRoot + "/audio.wav";
        AudioStub output = new AudioWavePcm(strUrl, getUsername(), getPassword());
		return output;
	}

	@Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }

	@Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;

		String strUrl = null;
		switch (extra) {
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/focus"; break;
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/disabletorch"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/enabletorch"; break;
		}

		// Any non-null text counts as success; the response content is not inspected.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (strHtml != null) {
			output = true;
		}

		return output;
    }
}
