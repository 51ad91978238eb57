/*
 * Drives a camera whose live video comes over RTSP. The provider sets the connection to web host
 * and port, with port 80 by default. getRtspUrl picks one of three stream paths from the camera
 * instance number and converts the HTTP root into an RTSP URL that carries the credentials. The
 * extra-button methods map light and motion buttons to HTTP form requests sent with the same
 * credentials. The light-off button keeps a toggle in a field between presses, so the value it
 * sends depends on earlier presses.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraYcamBulletHd extends CameraStubRtsp {
    public static final String CAMERA_YCAM_BULLET_HD = "Y-Cam Bullet HD";

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Select AMR audio codec and lower resolution / frame rate for faster refresh.";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
        }

        @Override
        public int getDefaultPort() {
            return 80;
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    final static int CAPABILITIES = 4113;

    static final String TAG = CameraYcamBulletHd.class.getSimpleName();
    final static String URL_PATH_VIDEO_1 = "/live_mpeg4.sdp";
    final static String URL_PATH_VIDEO_2 = "/live_mpeg4_1.sdp";
    final static String URL_PATH_VIDEO_3 = "/live_3gpp.sdp";

    public CameraYcamBulletHd(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword) {
        super(prov, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strPartialUrl = URL_PATH_VIDEO_1;
        // The instance field is one-based, and a missing or non-numeric value falls back to 1,
        // which gives index 0 and the first stream. For example, "3" gives index 2 and selects the
        // 3gpp path, while any index other than 1 or 2 keeps the first path.
        int iInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

        if (iInstance == 1)
            strPartialUrl = URL_PATH_VIDEO_2;
        else if (iInstance == 2)
            strPartialUrl = URL_PATH_VIDEO_3;

        String strUrl = "" + m_strUrlRoot + strPartialUrl;
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
    }

    /**
     * These are the top-level buttons, and getExtraButtonList expands each one into its sub-list
     * by matching its label text.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
    };
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Stays null for any label other than the two groups, including a null strLabel, because
        // equals is called on the constant label and not on the argument.
        ExtraButtons.EXTRA_LABEL[] output = null;
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            output = ExtraButtons.g_extraLabelsLight;
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
            output = ExtraButtons.g_extraLabelsMotion;
        return output;
    }

    /**
     * Holds the value for the next LIGHT_OFF press. It starts at 0 and LIGHT_ON resets it to 0.
     */
    int _iLightOff = 0;
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL elabel) {
        String strUrl = null;
        switch (elabel) {
            case LIGHT_ON:
                strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
                // Resetting here means the first LIGHT_OFF press after turning the light on always
                // sends 0.
                _iLightOff = 0;
                break;
            case LIGHT_OFF:
                // each press alternates the sent value between 0 and 2
                strUrl = m_strUrlRoot + String.format("/form/setNightVision?BWCTRL=%1$d&LEDCTRL=%1$d", _iLightOff);
                // The toggle runs after the URL is built, so the current press uses the old value.
                _iLightOff = (_iLightOff == 2) ? 0 : 2;
                break;
            case MOTION_ON:
                strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1";
                break;
            case MOTION_OFF:
                strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0";
                break;
        }

        // Waits up to 15000 ms. Success means only that some text came back, since the response
        // body is never inspected.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strHtml == null) ? false : true;
    }
}
