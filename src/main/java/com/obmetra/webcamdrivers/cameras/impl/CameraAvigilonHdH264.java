/*
 * Gets frames from a camera by first taking the last frame decoded by the `AudioFfmpeg` stub that
 * `createAudio` builds with video retrieval on. When that yields nothing, it falls back to HTTP
 * JPEG snapshots, trying two paths until one works and then remembering it. `getRtspPlaybackUrl`
 * reads the RTSP port from the camera's network settings or a user override and builds the RTSP
 * address with credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvigilonHdH264 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
    public  static final String CAMERA_AVIGILON_HD_H264_CAM = "Avigilon HD H.264 Camera";
    static final String URL_PATH_IMAGE = "/media/still.jpg";
    static final String URL_PATH_IMAGE2 = "/media/cam0/still.jpg";

    static final int CAPABILITIES = 4097;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount() { return 1; }

        @Override
        public String getPortOverrideName(int iIndex)
        {
            return "RTSP";
        }
    }

    /**
     * -1 until a snapshot succeeds, then the working path index (0 or 1).
     */
    int _iSnapType = -1;

    public CameraAvigilonHdH264(CameraProviderInterface provider, String strUrlRoot,
                             String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Type 0 and type 1 map to the two snapshot paths; any other type returns null without a
     * request.
     */
    Bitmap getSnapshot(int iType, boolean bIsVisible)
    {
        Bitmap bm = null;
        String strUrl = null;
        switch (iType)
        {
        case 0: strUrl = m_strUrlRoot + URL_PATH_IMAGE; break;
        case 1: strUrl = m_strUrlRoot + URL_PATH_IMAGE2; break;
        }

        if (strUrl != null)
        {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            if (bm != null)
                _iSnapType = iType;
        }

        return bm;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bm = null;

        bm = getLastFrameFromAudioFfmpeg();
        if (bm == null)
        {
            // Once a path has worked, only that path is tried, even if it later fails.
            if (_iSnapType == -1)
            {
                // Stops at the first bitmap or on cancellation; the pass with i=2 makes no
                // request.
                for (int i=0; i<=2; i++)
                {
                    if (bm != null || WebCamUtils.isThreadCancelled())
                        break;
                    bm = getSnapshot(i, bIsVisible);
                }
            }
            else
                bm = getSnapshot(_iSnapType, bIsVisible);
        }
        return bm;
    }

    @Override
    public String getRtspPlaybackUrl()
    {
        String strUrl = m_strUrlRoot+"/cgi-x/get-network";

        String strContents = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // Takes the text between "rtspPort": and the next comma, e.g. "rtspPort":8554, gives
        // "8554"; a missing or unparseable value falls back to port 554.
        String strPort = StringUtils.getValueBetween(strContents, "\"rtspPort\":", ",");

        int iRtspPort = StringUtils.toint(strPort, 554);
        // A positive user override replaces the port read from the camera.
        int iOverrideRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
        if (iOverrideRtspPort > 0)
        	iRtspPort = iOverrideRtspPort;

        strUrl = m_strUrlRoot+"/defaultPrimary?streamType=u";
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);

        // Turns the HTTP-style URL into an RTSP one that carries the username and password.
        return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    @Override
    public AudioStub createAudio()
    {
        AudioFfmpeg playbackStub = new AudioFfmpeg(this, getUsername(), getPassword());
        // `getBitmap` calls `getLastFrameFromAudioFfmpeg` first, so video retrieval is enabled on
        // this stub.
        playbackStub.setRetrieveVideo(true);

        return playbackStub;
    }
}
