/*
 * Builds an RTSP stream URL and leaves the streaming to CameraStubRtsp. The username field carries
 * a numeric stream ID and the password field carries the playback password, which the provider
 * comment tells the user.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEdimaxIc9000Rtsp extends CameraStubRtsp {
    public static final String CAMERA_EDIMAX_IC9000_RTSP = "Edimax IC-9000 RTSP";
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strMakeModel) {
            super(strCategory, strMakeModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter numeric rtsp ID as username and video playback password in password field.";
        }
    }

    final static int CAPABILITIES = 1;

    static final String URL_PATH_RTSP = "/%1$s.%2$s?udp";

    public CameraEdimaxIc9000Rtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }
 
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strStreamUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getUsername(), getPassword());
        strStreamUrl = strStreamUrl.replace("http://", "rtsp://");
        
        return strStreamUrl;
    }
}
