/*
 * Drives a camera that serves still snapshots over HTTP and streams over RTSP. createAudio asks
 * the camera's parameter CGI for its RTSP port and builds an RTSP URL on that port from the stream
 * number in the instance field. It then starts an FFmpeg-based stream that also retrieves video.
 * getBitmap prefers the last frame taken from that stream and fetches a snapshot only when none is
 * available.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYcamBulletHd1080 extends CameraInterface.Stub {
    public static final String CAMERA_YCAM_BULLET_HD1080 = "Y-cam Bullet HD 1080";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. RTSP port must be same on LAN and WAN side.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    static final int CAPABILITIES = 4113;

    static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi";
    static final String URL_PATH_RTSP = "/v0%1$s";

    public CameraYcamBulletHd1080(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword) {
        super(prov, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = getLastFrameFromAudioFfmpeg();
        if (output == null) {
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            // The scale-down factor depends on whether the view is visible, so the snapshot size
            // can differ between the two cases.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        return output;
    }

    @Override
    public AudioStub createAudio() {
        AudioStub output = null;

        String strUrl = m_strUrlRoot + "/cgi-bin/param.cgi?action=list&group=rtsp.port";
        String strValue = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // The reply is read as text like rtsp.port=554, and the digits between the key and the
        // next semicolon are parsed. A missing key or non-numeric value yields -1, and then no
        // audio is created.
        int iPort = StringUtils.toint(StringUtils.getValueBetween(strValue, "rtsp.port=", ";"), -1);

        if (iPort < 0)
            output = null;
        else {
            // The instance number is appended after /v0, so instance 1 gives root plus /v01. The
            // host's port is then replaced with the queried RTSP port.
            strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
            strUrl = WebCamUtils.changePort(strUrl, iPort);
            strUrl = strUrl.replaceFirst("https://", "rtsp://");
            strUrl = strUrl.replaceFirst("http://", "rtsp://");
            AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
            // Requests video as well as audio, so getLastFrameFromAudioFfmpeg in getBitmap can
            // return frames before it falls back to snapshots.
            audio.setRetrieveVideo(true);
            output = audio;
        }

        return output;
    }
}
