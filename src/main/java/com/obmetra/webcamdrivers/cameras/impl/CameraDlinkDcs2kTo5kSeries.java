/*
 * Drives a family of HTTP CGI network cameras: it fetches JPEG snapshots, sends pan, zoom, home,
 * preset, relay and auto-motion commands, and, for two models, opens an RTSP audio stream.
 * getBitmap resolves the camera's real URL root through an HTTP 302 redirect and caches it in
 * _strRealUrlRoot. The other command methods build their URLs from that cached root, so getBitmap
 * has to run first. Every command counts as a success when any text response comes back within 15
 * seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2kTo5kSeries extends CameraInterface.Stub {
    public static final String CAMERA_2000 = "DLink DCS-2000 Series";
    public static final String CAMERA_2100 = "DLink DCS-2100 Series";
    public static final String CAMERA_3220 = "DLink DCS-3220 Series";
    public static final String CAMERA_3420 = "DLink DCS-3420 Series";
    public static final String CAMERA_5300 = "DLink DCS-5300 Series";
    public static final String CAMERA_2120 = "DLink DCS-2120 Series";
    public static final String CAMERA_5220_V2 = "DLink DCS-5220 v2";
    public static final String CAMERA_6620 = "DLink DCS-6620 Series";
    public static final String CAMERA_LEVELONE_1010_2010 = "LevelOne 1010/2010";
    public static final String CAMERA_301 = "DLink DVS-301 Series";
    public static final String CAMERA_VIVOTEK_PT3122 = "Vivotek PT3122";
    public static final String CAMERA_VIVOTEK_FD6122V = "Vivotek FD6122V";
    public static final String CAMERA_HAWKING_HNC720G = "Hawking Tech HNC720G";

    /**
     * Chosen once in the constructor and passed to CameraUtils.getPresetNames, so the preset list
     * is read from the page layout that matches the model.
     */
    CameraUtils.PRESETNAMES_TYPE _presetType;

    static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg?size=2";
    static final int CAPABILITIES = 783;

    /**
     * _strRealUrlRoot holds the redirect-resolved root, set lazily by getBitmap; _presetNames
     * caches preset names on first use in gotoPreset.
     */
    String _strRealUrlRoot, _presetNames[];
    /**
     * The array order fixes which extra button index shows which label.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);

            // models with RTSP audio support
            if(strModel.equals(CAMERA_2120) || strModel.equals(CAMERA_5220_V2)) {
                _iCapabilities |= 0x1000;
            }
        }
        /**
         * Shown to the user; the RTSP path it names is the same '/live.sdp' that createAudio
         * opens.
         */
        public String getComment() {
            return "If audio is slow, lower audio quality in camera settings. Setup RTSP path '/live.sdp'.";
        }
    }

    public CameraDlinkDcs2kTo5kSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        String strMakeModel = provider.getCameraMakeModel();
        // CAMERA_5300 gets MAIN_HTML, CAMERA_VIVOTEK_PT3122 gets LEFTMAIN_HTML, and every other
        // model, including unlisted ones, falls back to LEFTMAIN_VSPX.
        if(CAMERA_5300.equals(strMakeModel))
            _presetType = CameraUtils.PRESETNAMES_TYPE.MAIN_HTML;
        else if(CAMERA_VIVOTEK_PT3122.equals(strMakeModel))
            _presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML;
        else
            _presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX;
    }


    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // When an ffmpeg audio stream is running, its last frame is used, and the HTTP snapshot is
        // skipped.
        Bitmap result = getLastFrameFromAudioFfmpeg();
        if(result == null) {
            // The redirect lookup runs only until it succeeds; a null result leaves the field
            // null, so the next call tries again.
            if(_strRealUrlRoot == null)
                _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

            if(_strRealUrlRoot == null)
                return null;

            String strUrlSmallImage = _strRealUrlRoot + URL_PATH_IMAGE;

            // The scale-down factor depends on visibility and is passed on to the loader to reduce
            // the decoded bitmap.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            result = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,
                                                        getUsername(), getPassword(), iScaleDown);
        }

        return result;

    }







    /**
     * Relies on _strRealUrlRoot already being resolved by getBitmap.
     */
    public boolean gotoHomePosition() {
        String strUrl;
        strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
        String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
        return result != null;
    }

    public boolean gotoPreset(int iPreset) {
        // Names are fetched only once; if the fetch returns null, it is tried again on the next
        // call.
        if(_presetNames == null) {
            _presetNames = CameraUtils.getPresetNames(_strRealUrlRoot, getUsername(), getPassword(), _presetType);
        }

        // iPreset is 1-based: for preset 3, _presetNames[2] is read.
        String strPresetName = _presetNames == null ? null : _presetNames[iPreset - 1];

        // If there is no name, or the name is empty, the number itself is sent, so preset 3
        // becomes recall=3.
        if(strPresetName == null || strPresetName.length() == 0)
            strPresetName = Integer.toString(iPreset);

        String strUrl = _strRealUrlRoot + "/cgi-bin/recall.cgi?recall=" + Uri.encode(strPresetName);
        String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
        return result != null;
    }


    public boolean panKeyDown(PanDirection direction) {
        String strUrl = null;
        // Directions other than the four listed leave strUrl null, so no request is sent and false
        // is returned.
        switch(direction) {
            case Left: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=left"; break;
            case Right: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=right"; break;
            case Up: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=up"; break;
            case Down: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=down"; break;
        }
        if(strUrl != null) {
            String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            return result != null;
        }
        return false;
    }


    public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
        String strUrl = null;
        switch(direction) {
            // IN maps to the camera's tele zoom and OUT to wide; any other value sends nothing.
            case IN: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele"; break;
            case OUT: strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide"; break;
        }
        if(strUrl != null) {
            String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            return result != null;
        }
        return false;
    }


    public boolean setRelay(int iIndex, boolean bHigh) {
        // The do parameter is h for high and l for low.
        String strUrl = _strRealUrlRoot + "/cgi-bin/setdo.cgi?do=" + (bHigh ? "h" : "l");
        String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
        return result != null;
    }

    public AudioStub createAudio() {
        AudioStub audio=null;
        String strMakeModel = this.getProvider().getCameraMakeModel();
        // Only these two models get an audio object; every other model returns null.
        if(strMakeModel.equals(CAMERA_2120) || strMakeModel.equals(CAMERA_5220_V2)) {
            String strUrl = _strRealUrlRoot + "/live.sdp";
            audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
            ((AudioFfmpeg)audio).setRetrieveVideo(true);
        }

        return audio;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        // ExtraButtons maps buttonIndex onto g_extraLabels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        switch(extra) {
            case PAN_HORZ:
                // Unlike the other commands, these URLs use m_strUrlRoot as configured, not the
                // redirect-resolved root, so they do not depend on getBitmap having run.
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=pan";
                break;
            case PATROL:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol";
                break;
            case STOP:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop";
                break;
        }

        // A label that is not handled above leaves strUrl null and returns false without sending a
        // request.
        if(strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            return strHtml != null;
        }

        return false;
    }
}
