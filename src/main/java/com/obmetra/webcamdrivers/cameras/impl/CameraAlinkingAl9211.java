/*
 * Drives a network camera: video comes over RTSP derived from the HTTP root URL, while home,
 * preset, pan, autopan tour and image adjustments go out as HTTP CGI requests using the stored
 * credentials and a 15 second timeout. Each command method builds one URL, sends it through
 * WebCamUtils.loadWebCamTextManual, and counts any non-null response as success. Brightness and
 * contrast are cached in two fields shared by updateCustomState and extraButtonKeyDown. The first
 * adjustment press reads the values from the camera, and later presses step the cached values and
 * write them back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAlinkingAl9211 extends CameraStubRtsp {
    final static String TAG = CameraAlinkingAl9211.class.getSimpleName();

    public static final String CAMERA_ALINKING_AL9211 = "Alinking AL-9211";
    final static int CAPABILITIES = 36879;

    /**
     * Registers this model with the fixed CAPABILITIES mask, so every provider instance advertises
     * the same feature set.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * Extra buttons in display order, looked up by index in getExtraButtonLabel; each label here
     * needs a matching case in extraButtonKeyDown, or its press sends nothing and returns false.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP,
            ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
            ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, 
            ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
            ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
            };

    
    public CameraAlinkingAl9211(CameraProviderInterface cameraProvider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Screen size and visibility are ignored, so every caller gets the same stream URL, built
        // from the HTTP root with the credentials, sound off and bInvertStereo set.
        String strRet = m_strUrlRoot;
        boolean bUseSound = false;
        boolean bInvertStereo = true;
        strRet = convertHttpUrlToRtsp(strRet, getUsername(), getPassword(), bUseSound, bInvertStereo);
        return strRet;
    }

    /**
     * A value of -1 marks a value that has not been read from the camera yet; updateCustomState
     * replaces it on the first successful read.
     */
    int m_iContrast = -1;
    int m_iBrightness = -1;

    @Override
    public boolean gotoHomePosition() {
        String strUrl = m_strUrlRoot + "/ptz.cgi?move=home";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                getPassword(), 15000);
        if (strHtml != null)
            return true;
        return false;
    }
    
    @Override
    public boolean gotoPreset(int iPreset) {
        // User presets are 1-based but the camera's are 0-based, so preset 1 is sent as
        // gotoserverpresetno=0.
        String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset-1);
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                getPassword(), 15000);
        if(strHtml != null)
            return true;
        return false;
    }    

    @Override
    public boolean setPreset(int iPreset) {
        // Uses the same 1-based to 0-based shift as gotoPreset, so saving and recalling preset N
        // address the same slot on the camera.
        String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + (iPreset-1);
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                getPassword(), 15000);
        if(strHtml != null)
            return true;
        return false;
    }    

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;
        String strUrl = null;
        // Any direction other than the four listed leaves strUrl null, so no request is sent and
        // false is returned.
        switch(pan) {
        case Left:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
            break;
        }
        if(strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), 15000);
            bRet = (strHtml != null);
        }
        return bRet;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        // Index-to-label mapping is delegated to ExtraButtons over g_extraLabels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }   
    
    
    public static String getConfigValue(String strConfig, String strKey) {
        String strRet = StringUtils.getValueBetween(strConfig,  strKey + "=\"", "\"");
        return strRet;
    }

    /**
     * Only the first successful call touches the network; after that m_iContrast is no longer -1
     * and the method returns true without a request.
     */
    public boolean updateCustomState() {
        if(m_iContrast == -1) {
            String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), 15000);
            if(strHtml != null) {
                final String BRIGHTNESS = "Brightness";
                String strBrightness = getConfigValue(strHtml, BRIGHTNESS);
                // A missing or unparsable value falls back to 50, so after any response the cached
                // values are always valid numbers.
                m_iBrightness = StringUtils.toint(strBrightness, 50);
                
                final String CONTRAST = "Contrast";
                String strContrast = getConfigValue(strHtml, CONTRAST);
                m_iContrast = StringUtils.toint(strContrast, 50);
            }
            
            // values are fetched once and cached; -1 means they could not be loaded
            if(m_iContrast == -1)
                return false;
        }
        return true;
    }
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bRet = false;
        String strUrl = null;
        // Autopan start and stop are single parameter updates; PATROL enables the tour and STOP
        // disables it.
        switch(extra) {
        case PATROL:
            strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=enable";
            break;
        case STOP:
            strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=disable";
            break;
            
        case BRIGHTNESS_DECR:
            // Adjustments need the cached values, so a failed initial read aborts before any
            // update is sent.
            if(!updateCustomState())
                return false;
            // Steps of 10 are clamped to the 10 to 90 range: 50 becomes 40, and 10 stays 10. The
            // cache changes before the request, so a failed update still leaves the new value
            // cached.
            m_iBrightness = Math.max(10, m_iBrightness-10);
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
        case BRIGHTNESS_INCR:
            if(!updateCustomState())
                return false;
            // Clamped at 90: 85 becomes 90, and 90 stays 90.
            m_iBrightness = Math.min(90, m_iBrightness+10);
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
            
        case CONTRAST_DECR:
            if(!updateCustomState())
                return false;
            m_iContrast = Math.max(10, m_iContrast-10);
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
        case CONTRAST_INCR:
            if(!updateCustomState())
                return false;
            m_iContrast = Math.min(90, m_iContrast+10);
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
        }
        
        // Only labels that built a URL send a request; the result reports whether any response
        // text came back.
        if(strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), 15000);
            bRet = (strHtml != null);
        }
        return bRet;
    }

}
