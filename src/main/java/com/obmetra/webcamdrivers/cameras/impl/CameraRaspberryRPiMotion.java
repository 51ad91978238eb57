/*
 * Streams MJPEG from a Raspberry Pi motion server. It points the inherited MJPEG reader at
 * "/stream.mjpg" under the camera's URL root and requests with HTTP/1.1.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraRaspberryRPiMotion extends CameraStubMjpeg {

    public static final String CAMERA_RASPBERRY_RPI_MOTION = "RPi Motion";

    static final int CAPABILITIES = 1;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    static final String URL_PATH_MJPEG = "/stream.mjpg";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Raspberry", "Ardumower", CAMERA_RASPBERRY_RPI_MOTION),
        };
    }

    public CameraRaspberryRPiMotion(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        // Set in the constructor so that it is in place before the inherited reader sends any
        // request.
        setHttpVersion("1.1");
    }

    @Override
    protected String getMjpegUrl(int width, int height, boolean bIsVisible) {
        // The path is appended to the root as-is, and width, height and visibility are ignored, so
        // every call asks for the same stream.
        String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

        return strUrl;
    }

    static final String TAG = CameraRaspberryRPiMotion.class.getSimpleName();
}
