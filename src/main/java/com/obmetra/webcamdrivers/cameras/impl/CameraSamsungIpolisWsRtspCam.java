/*
 * Connects to an RTSP stream tunnelled over a WebSocket at the root URL plus /StreamingServer/,
 * while the DESCRIBE path is forced to an rtsp URL built around a stream profile name. The profile
 * comes from the Ch.# field, with a default that depends on the model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungIpolisWsRtspCam extends CameraStubRtspManualOverWebSocket
{
    public static final String CAMERA_SAMSUNG_QNO8080R = "Samsung QNO-8080R (WS)";
    public static final String CAMERA_HANWHA_XNV8080 = "Hanwha XNV-8080R (WS)";
    
    /**
     * %1$s takes the profile name chosen in the constructor.
     */
    static final String URL_PATH_RTSP = "rtsp://whatever/%1$s/media.smp";         
    static final String URL_PATH_WS = "/StreamingServer/"; 
    static final int CAPABILITIES = 1;

    public CameraSamsungIpolisWsRtspCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        
        _iImageBufferKiloBytes = 500;

        // profile name from Ch.# field, with a model-specific default
        String strProfile;
        final String strMakeModel = provider.getCameraMakeModel();
        // An empty Ch.# field falls back to MOBILE for the CAMERA_SAMSUNG_QNO8080R model and to
        // PLUGINFREE for every other model.
        if (CAMERA_SAMSUNG_QNO8080R.equals(strMakeModel))
            strProfile = StringUtils.isEmpty(m_strCamInstance) ? "MOBILE" : m_strCamInstance;
        else
            strProfile = StringUtils.isEmpty(m_strCamInstance) ? "PLUGINFREE" : m_strCamInstance;
        
        setForceDescribePath(String.format(URL_PATH_RTSP, strProfile));        
    }

    @Override
    protected String getRtspUrl(int nFrameMillis, int nImageBufferKBytes, boolean bFrameMillisOverride)
    {
        // The WebSocket endpoint ignores the profile; the profile only appears in the forced
        // DESCRIBE path.
        return m_strUrlRoot + URL_PATH_WS;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
    }
}
