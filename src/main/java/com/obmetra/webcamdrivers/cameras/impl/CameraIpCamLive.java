/*
 * Resolves an ipcamlive.com camera alias into a stream URL by scraping the public player page for
 * the server address and stream id. When those are missing, it takes a token from the camera's own
 * page and asks the player page again with it. The provider class describes the camera type to the
 * rest of the program.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamLive extends CameraStubRtsp {
    public static final String CAMERA_IPCAMLIVE = "ipcamlive.com webcam";

    static final int CAPABILITIES = 4113;


    /**
     * Registers the category and model with the fixed CAPABILITIES value, and tells users how to
     * fill in the host and alias fields.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider( String strCategory, String strModel )
        {
            super( strCategory, strModel, CAPABILITIES );
        }

        @Override
        public String getComment()
        {
            return "Put www.ipcamlive.com in IP field. Put camera alias in Ch.# field.";
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }
    }

    /**
     * The root passed to the parent is always the fixed ipcamlive.com address, whatever strUrlRoot
     * holds.
     */
    public CameraIpCamLive(  CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
    {
        super(provider, "https://www.ipcamlive.com", strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(  int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String strRtspUrl = null;

        String strCamInstance = getCamInstance();

        String strUrl = String.format( "https://ipcamlive.com/player/player.php?alias=%1$s", strCamInstance );
        String strHtml = WebCamUtils.loadWebCamTextManual( strUrl, null, null, 15000 );

        // The end marker "/'" leaves the trailing slash out of the server value, so the path built
        // below starts with its own "/".
        String strServer = StringUtils.getValueBetween( strHtml, "var address = '", "/'" );
        String strStreamId = StringUtils.getValueBetween( strHtml, "var streamid = '", "'" );

        // server or stream id missing from the player page: get a token from the camera page and retry with it
        if ( StringUtils.isEmpty( strServer ) || StringUtils.isEmpty( strStreamId ))
        {
            strUrl = String.format( "https://www.ipcamlive.com/%1$s", strCamInstance );
            strHtml = WebCamUtils.loadWebCamTextManual( strUrl, null, null, 15000 );

            String strToken = StringUtils.getValueBetween( strHtml, "var token = '", "'" );
            if ( StringUtils.isEmpty( strToken ))
                return strRtspUrl;

            strUrl = String.format( "https://ipcamlive.com/player/player.php?alias=%1$s&autoplay=1&disablevideofit=1&token=%2$s", strCamInstance, strToken );
            strHtml = WebCamUtils.loadWebCamTextManual( strUrl, null, null, 15000 );

            strServer = StringUtils.getValueBetween( strHtml, "var address = '", "/'" );
            strStreamId = StringUtils.getValueBetween( strHtml, "var streamid = '", "'" );
            if ( StringUtils.isEmpty( strServer ) || StringUtils.isEmpty( strStreamId ))
                return strRtspUrl;
        }

        // For example, a server value S and stream id N give S/streams/N/stream.m3u8.
        strRtspUrl = strServer + String.format( "/streams/%1$s/stream.m3u8", strStreamId );
        return strRtspUrl;
    }
}
