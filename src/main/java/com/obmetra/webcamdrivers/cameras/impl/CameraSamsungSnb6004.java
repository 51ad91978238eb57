/*
 * Drives cameras that stream RTSP tunnelled over HTTP, with a cheaper JPEG snapshot path used for
 * background frames. The stream profile comes from the Ch.# field, and the OPTIONS, DESCRIBE and
 * PLAY requests all go to the same rtsp-scheme URL on port 554. Foreground frames, and any
 * background frame whose JPEG fails, go through the RTSP machinery of the superclass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSnb6004 extends CameraStubRtspManualOverHttp
{
    public static final String TAG = "CameraSamsungSnb6004";
    
    public static final String CAMERA_SAMSUNG_SNB6004 = "Samsung SNB-6004";
    public static final String CAMERA_SAMSUNG_SNH_E6440BN = "Samsung SNH-E6440BN";
    public static final String CAMERA_HANWHA_QNO_6012R = "Hanwha QNO-6012R";
    public static final String CAMERA_GOLDFUNK_GOLDCAM1 = "GOLDfunk GOLDcam 1.01";
    public static final String CAMERA_SAMSUNG2_RTSP = "Samsung Camera (2 RTSP)";
    
    static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg";
    /**
     * %1$d is the profile number from the Ch.# field.
     */
    static final String URL_PATH_RTSP = "/Profile%1$d/media.smp";
    static final int CAPABILITIES = 4113;
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                    new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SPE-100", CAMERA_SAMSUNG2_RTSP),
        };
    }
    
    public CameraSamsungSnb6004(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        setSkipPFrames(3);
        _bSendHost = false;
    }

    @Override
    protected String filterDigestResponse(String strDigestResponse)
    {
        // Only the first occurrence, together with its trailing comma, is removed; a challenge
        // without that exact text passes through unchanged.
        strDigestResponse = strDigestResponse.replaceFirst("algorithm=MD5,", "");
        return strDigestResponse;
    }
    
    @Override
    protected String getRtspHttpUrl(int nFrameMillis, int nImageBufferKBytes, boolean bFrameMillisOverride)
    {
        // Ch.# is read as the profile number and defaults to 2 when empty or not numeric; for
        // example "3" gives /Profile3/media.smp.
        int nProfileNumber = StringUtils.toint(m_strCamInstance, 2);
        return m_strUrlRoot + String.format(URL_PATH_RTSP, nProfileNumber);    
    }
    
    @Override
    protected String getRtspOptionsPath(String strUrl)
    {
        // Switches the HTTP tunnel URL to the rtsp scheme and the default RTSP port 554.
        strUrl = WebCamUtils.replaceDefaultPort(strUrl, 554);
        strUrl = WebCamUtils.replaceUrlScheme(strUrl, "rtsp");
        return strUrl;
    }
    
    @Override
    protected String getRtspDescribePath(String strUrl)
    {
        // DESCRIBE and PLAY use the same path as OPTIONS.
        return getRtspOptionsPath(strUrl);
    }
    
    @Override
    protected String getRtspPlayPath(String strUrl, boolean foreground, String strSession)
    {
        return getRtspOptionsPath(strUrl);
    }
    
    @Override
    protected String getForceRtspCmdDigestPath(String strUrl)
    {
        // The digest URI is the URL as given, without the rtsp rewrite.
        return strUrl;
    }
    
    @Override
    public Bitmap getBitmap(final int nFrameMillis, final int nImageBufferKBytes, final boolean bForegroundHint)
    {
        Bitmap bitmap = null;
        // In the background it first tries the JPEG CGI with the account credentials, scaled for
        // background use. If that gives nothing, and the thread has not been cancelled, it falls
        // back to an RTSP frame from the superclass.
        if (!bForegroundHint)
        {
            final int nScaleDown = getScaleState().getScaleDown(bForegroundHint);
            bitmap = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + URL_PATH_IMAGE, getUsername(), getPassword(), nScaleDown);
        }
        if (bitmap == null && !WebCamUtils.isThreadCancelled())
            bitmap = super.getBitmap(nFrameMillis, nImageBufferKBytes, bForegroundHint);
        
        return bitmap;
    }
        
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        // True because background frames come from the JPEG CGI and foreground frames from RTSP.
        return true;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment()
        {
            return "Lower resolution/framerate if video/audio stutters. Enter stream number in Ch.# field.";
        }
        
        @Override
        public boolean isDvr()
        {
            // Not a DVR.
            return false;
        }
    }
}
