/*
 * Drives a camera running replacement firmware that serves live video over RTSP and still images,
 * lighting and recording settings and reboot through HTTP CGI scripts. Live frames come from the
 * RTSP base class using the path built by getRtspUrl, while getBitmap switches to HTTP snapshots
 * when the view is hidden or when channel 9 is chosen. Light and motion buttons first read the
 * current setting from get_configs.sh and write a new value only when it differs. The nested
 * provider exposes one port override named RTSP, which getRtspUrl reads back by that same key.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraXiaomiYiHacks extends CameraStubRtsp {
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        /**
         * Passes the class-level CAPABILITIES constant, so every camera created by this provider
         * reports the same capability value.
         */
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Works with Yi cameras using f/w from https://github.com/example-dev/yi-hack-v4. In Ch.# field, use 1 or 2 to select rtsp stream, 9 to force snapshot.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        /**
         * Any index gives the same name, which works because getPortOverrideCount reports a single
         * override.
         */
        @Override
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }

    public final static String CAMERA_XIAOMI_YI_HACKS = "Xiaomi Yi-Hack";

    final static String TAG = CameraXiaomiYiHacks.class.getSimpleName();
    final static String URL_PATH_RTSP = "/ch0_%1$d.h264";
    final static String URL_PATH_IMAGE = "/cgi-bin/snapshot.sh?res=%1$s&base64=no&watermark=no";

    final static int CAPABILITIES = 4113;

    final static EXTRA_LABEL[] g_extraLabels = {
            EXTRA_LABEL.LIGHT_OPTIONS,
            EXTRA_LABEL.MOTION_OPTIONS,
            EXTRA_LABEL.REBOOT,
    };
    /**
     * Snapshot-mode flag where -1 means not decided yet, 1 means snapshot only and 0 means RTSP
     * with snapshot fallback; getBitmap sets it once on first use.
     */
    int _iUseSnapshot = -1;

    public CameraXiaomiYiHacks(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        _iImageBufferKiloBytes = 350;
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Ch.# field is 1-based, stream path is 0-based
        int iCamInstance = StringUtils.toint(m_strCamInstance,1) - 1;
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
        // The key must match the name returned by getPortOverrideName; 554 is the standard RTSP
        // port.
        int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        String strRes = "high";
        // Narrow screens of 640 pixels or less request the low-resolution image at full scale,
        // because scaling down the smaller image further would lose too much detail.
        if( iScreenWidth <= 640 ) {
            strRes = "low";
            iScaleDown = 1;
        }
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strRes);

        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        return output;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The flag is cached, so a later change to m_strCamInstance does not switch modes for this
        // instance.
        if( _iUseSnapshot < 0 ) {
            _iUseSnapshot = StringUtils.equals(m_strCamInstance,"9") ? 1 : 0;
        }
        Bitmap output;
        if( !bIsVisible || _iUseSnapshot == 1 ) {
            output = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            // In snapshot-only mode a null image is returned as is, but a hidden view with a
            // failed snapshot falls through to the RTSP path.
            if( output != null || _iUseSnapshot == 1)
                return output;
        }
        output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        return output;
    }

    /**
     * Returns true when the IR value was read and already matched, or when the change request got
     * a response; it returns false if the current value could not be read.
     */
    boolean setConfCamera( boolean bIr ) {
        boolean output = false;
        String strUrl = m_strUrlRoot + "/cgi-bin/get_configs.sh?conf=camera";
        String strJson = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        String strIr = StringUtils.getValueBetween(strJson, "\"IR\":\"", "\"");
        if( !StringUtils.isEmpty(strIr) ) {
            output = true;
            boolean bIrCurr = StringUtils.equals(strIr, "yes");
            // Writing only on a mismatch skips a second 15-second network call when the setting is
            // already correct.
            if( bIrCurr != bIr ) {
                strUrl = m_strUrlRoot + String.format("/cgi-bin/camera_settings.sh?ir=%1$s", bIr ? "yes" : "no");
                strJson = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                if( strJson != null ) {
                    output = true;
                } else {
                    output = false;
                }
            }
        }
        return output;
    }

    boolean setConfSystem( boolean bMdSdcard ) {
        boolean output = false;
        String strUrl = m_strUrlRoot + "/cgi-bin/get_configs.sh?conf=system";
        String strJson = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // REC_WITHOUT_CLOUD set to yes stands for the motion-recording option that the MOTION_ON
        // button turns on.
        String strRecWithoutCloud = StringUtils.getValueBetween(strJson, "\"REC_WITHOUT_CLOUD\":\"", "\"");
        if( !StringUtils.isEmpty(strRecWithoutCloud) ) {
            output = true;
            boolean bRecWithoutCloud = StringUtils.equals(strRecWithoutCloud, "yes");
            // The empty branch is the case where the value already matches the request, so nothing
            // is posted and the result stays true.
            if( bMdSdcard &&  bRecWithoutCloud ||
                    !bMdSdcard && !bRecWithoutCloud ) {
            } else {
                strUrl = m_strUrlRoot + "/cgi-bin/set_configs.sh?conf=system";
                String strPostText;
                if (bMdSdcard)
                    strPostText = "{\"REC_WITHOUT_CLOUD\":\"yes\"}";
                else
                    strPostText = "{\"REC_WITHOUT_CLOUD\":\"no\"}";
                strJson = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
                if( strJson != null ) {
                    output = true;
                } else {
                    output = false;
                }
            }
        }
        return output;
    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        EXTRA_LABEL output = ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
        return output;
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Labels other than light and motion options give null, meaning the button has no submenu.
        EXTRA_LABEL[] output = null;
        if( EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) ) {
            output = ExtraButtons.g_extraLabelsLight;
        }
        else if( EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel) ) {
            output = ExtraButtons.g_extraLabelsMotion;
        }
        return output;
    }

    @Override
    public boolean extraButtonKeyDown( EXTRA_LABEL extra ) {
        boolean output = false;
        switch (extra) {
            case LIGHT_ON:
            case LIGHT_OFF:
                // LIGHT_ON maps to true, so for example LIGHT_ON sets ir=yes when it is currently
                // no.
                output = setConfCamera(extra != EXTRA_LABEL.LIGHT_ON ? false : true);
                break;
            case REBOOT: {
                String strUrl = m_strUrlRoot + "/cgi-bin/reboot.sh";
                String strJson = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                // Any non-null reply counts as success, since the response body is not checked.
                if (strJson != null) {
                    output = true;
                }
                break;
            }
            case MOTION_ON:
            case MOTION_OFF:
                output = setConfSystem(extra != EXTRA_LABEL.MOTION_ON ? false : true);
                break;
        }

        return output;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

}
