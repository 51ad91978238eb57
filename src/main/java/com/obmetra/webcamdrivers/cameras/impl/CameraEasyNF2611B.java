/*
 * Drives an EasyN F2-611B camera over HTTP. getBitmap resolves the real URL root once through a
 * redirect check, then reads frames from a persistent MJPEG stream. If the stream yields no image,
 * it switches for good to one snapshot request per call. The open socket and its input stream are
 * shared state: getBitmap opens them and lostFocus releases them. Pan, preset, relay and
 * extra-button commands build URLs from the resolved root, which only getBitmap sets, and send
 * them as text requests with a timeout argument of 15000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraEasyNF2611B extends CameraInterface.Stub {
    public final static String CAMERA_EASYN_F2_611B = "EasyN F2-611B";
    static final int CAPABILITIES = 525;
    /**
     * The username fills %1$s and the password fills %2$s, and the result is appended to the
     * resolved root; URL_PATH_MJPEG below uses the same placeholders.
     */
    final static String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
    final static String URL_PATH_MJPEG = "/videostream.cgi?user=%1$s&pwd=%2$s";
    final static String TAG = CameraEasyNF2611B.class.getSimpleName();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

    }

    public CameraEasyNF2611B(CameraProviderInterface p, String strUrlRoot, String strUsername, String strPassword) {
        super(p, strUrlRoot, strUsername, strPassword);
    }

    // JPEG end-of-image marker (0xFF 0xD9), followed by two zero bytes
    static final byte[] END_MARKER = new byte[] { (byte) 0xff, (byte) 0xd9, 0, 0 };
    /**
     * This is the stream of _s, and the two are set and cleared together, so both are either null
     * or open.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    
    /**
     * This caches the redirect lookup. While the lookup returns null the field stays null, so
     * every getBitmap call retries it and returns null.
     */
    String _strRealUrlRoot;
    /**
     * It starts true, and the shown code only ever sets it to false, never back to true.
     */
    boolean _bUseMjpeg = true;
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = null;

        if (_strRealUrlRoot == null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot == null) return null;

        if (!_bUseMjpeg) {
            // Snapshot mode first closes any stream left over from MJPEG mode.
            lostFocus();
            String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        } else {
            // A connection is opened only when none is kept from an earlier call, so consecutive
            // calls read successive frames from the same stream.
            if (_s == null) {
                String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
                try {
                    final int READ_TIMEOUT = WebCamUtils.READ_TIMEOUT;

                    // On failure _s stays null, which leaves bitmap null and triggers the fallback
                    // below.
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }

            if (_s != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    // This reads one frame up to END_MARKER. Exceptions are swallowed, which
                    // leaves bitmap null.
                    bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, END_MARKER, null, -1);
                } catch (Exception e) {
                }

                // Closing here makes background polls reconnect on every call and discards a
                // stream that failed or was interrupted.
                if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }

            // stream gave no image: switch to single snapshots for good
            if (bitmap == null && _bUseMjpeg && !Thread.currentThread().isInterrupted()) {
                // The recursion happens only once, because with the flag now false the nested call
                // takes the snapshot branch.
                _bUseMjpeg = false;
                bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            }

        }

        return bitmap;
    }

    @Override
    public void lostFocus() {
        // The stream is closed before its socket, and both fields are nulled so the next getBitmap
        // reconnects.
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number is appended after "Position0", so preset 3 gives "/PTZ+Position03".
        String strUrl = _strRealUrlRoot + "/PTZ+Position0" + iPreset;
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;

        String strUrl = null;
        switch (pan) {
        case Left:
            strUrl = _strRealUrlRoot + "/PTZ+left";
            break;
        case Right:
            strUrl = _strRealUrlRoot + "/PTZ+right";
            break;
        case Up:
            strUrl = _strRealUrlRoot + "/PTZ+up";
            break;
        case Down:
            strUrl = _strRealUrlRoot + "/PTZ+down";
            break;
        }
        if (strUrl != null) {
            // downCmdStart and downCmdEnd bracket the request, and the result is reported as true
            // whatever the camera replies.
            downCmdStart();
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = true;
            downCmdEnd(bRet);
        }

        return bRet;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // upCmdStart(50) runs before the stop command is sent.
        upCmdStart(50);
        String strUrl = _strRealUrlRoot + "/PTZ+stop";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }

    
    @Override
    public boolean setRelay(int num, boolean bOn) {
        // The value is 1 or 0 depending on bOn, and num plays no part in the URL.
        String strUrl = _strRealUrlRoot + "/cgi-bin/almevent.cgi?channel=0&alarmgpioin=1&setgpioa29value=";
        if (bOn) {
            strUrl += "1";
        } else {
            strUrl += "0";
        }
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }
    
    /**
     * The array position decides which label getExtraButtonLabel returns for a given button index.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP
    };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        switch (extra) {
        case PAN_HORZ:
            strUrl = _strRealUrlRoot + "/PTZ+leftright";
            break;
        case PATROL:
            strUrl = _strRealUrlRoot + "/PTZ+auto";
            break;
        case STOP:
            strUrl = _strRealUrlRoot + "/PTZ+stop";
            break;
        default:
            break;
        }
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
}
