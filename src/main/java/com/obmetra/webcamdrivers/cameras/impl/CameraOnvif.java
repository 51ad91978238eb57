/*
 * Drives an ONVIF network camera by posting SOAP requests over HTTP and reading the XML replies
 * with plain string searches rather than an XML parser. Discovery runs lazily in a fixed order:
 * getDeviceInformation marks the device as ONVIF, getDeviceCapConfig reads service addresses and
 * PTZ limits, and getProfiles lists the media profiles; later calls reuse these cached results.
 * getBitmap then chooses between the parent's RTSP decoder, fed by getRtspUrl, and single JPEG
 * frames from getSnapshot, and records the choice in _iUseRtspVideo. Pan, zoom, preset and tour
 * calls first run preparePtz, which probes which token the camera accepts, and focus calls first
 * run getImagingConfig; each then posts one request to the PTZ, imaging or device service address.
 * Much of the state lives in instance fields that start as -1 or null for "not yet known" and are
 * filled on first use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements AudioFfmpeg.PlaybackUrlCallback so that the AudioFfmpeg created in createAudio can
 * ask this camera for its RTSP URL through getRtspPlaybackUrl.
 */
public class CameraOnvif extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
    static final String TAG = CameraOnvif.class.getSimpleName();

    /**
     * Device service path, appended to m_strUrlRoot for GetDeviceInformation, GetCapabilities,
     * relay requests and the first attempt at the PTZ GetNodes and GetConfigurations queries.
     */
    static final String URL_PATH_ONVIF = "/onvif/device_service";
    /**
     * Envelope with a WS-Security UsernameToken header; getSoapEnvelope fills it with the user
     * name, the Base64 SHA-1 password digest, the Base64 nonce, the creation time and the request
     * body, in that order.
     */
    static final String SOAP_ENVELOPE = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Header><Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><UsernameToken xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><Username>%1$s</Username><Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">%2$s</Password><Nonce>%3$s</Nonce><Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">%4$s</Created></UsernameToken></Security></v:Header><v:Body>%5$s</v:Body></v:Envelope>";
    /**
     * Used when no user name is configured; its only argument is the request body.
     */
    static final String SOAP_ENVELOPE_NO_USERPASS = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Header></v:Header><v:Body>%1$s</v:Body></v:Envelope>";

    /**
     * Request bodies; their %n$s slots are filled by String.format with profile, preset, tour or
     * video source tokens and move values. Several callers move bodies from the ver10 PTZ
     * namespace to ver20 with replaceFirst, while the move and stop bodies have their own ver20
     * variants.
     */
    static final String BODY_GET_DEVICE_INFO = "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    static final String BODY_GET_PROFILES = "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>";
    static final String BODY_GET_SNAPSHOT_URI = "<GetSnapshotUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><ProfileToken>%1$s</ProfileToken></GetSnapshotUri>";
    static final String BODY_GET_CONFIGURATIONS = "<GetConfigurations xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"/>";
    static final String BODY_GET_NODES = "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
    /**
     * ver10 stop; internalPtzStop renames StopRequest to Stop and sends again if the reply lacks
     * StopResponse.
     */
    static final String BODY_PTZ_STOP = "<StopRequest xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></StopRequest>";
    static final String BODY_PTZ_RELATIVE = "<RelativeMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Translation></RelativeMove>";
    static final String BODY_PTZ_RELATIVE_VER20 = "<RelativeMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Translation></RelativeMove>";
    static final String BODY_PTZ_CONTINUOUS = "<ContinuousMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Velocity></ContinuousMove>";
    static final String BODY_PTZ_CONTINUOUS_VER20 = "<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Velocity></ContinuousMove>";
    static final String BODY_GOTO_HOME = "<GotoHomePosition xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GotoHomePosition>";
    static final String BODY_GET_PRESETS = "<GetPresets xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresets>";
    static final String BODY_GOTO_PRESET = "<GotoPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetToken>%2$s</PresetToken></GotoPreset>";
    static final String BODY_SET_PRESET = "<SetPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetName>%2$s</PresetName>%3$s</SetPreset>";
    static final String BODY_GET_CAPABILITIES = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>";
    static final String BODY_GET_RELAY_OUTPUTS = "<GetRelayOutputs xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    static final String BODY_SET_RELAY_OUTPUT = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>%1$s</RelayOutputToken><LogicalState>%2$s</LogicalState></SetRelayOutputState>";
    static final String BODY_GET_STREAM_URI = "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">%1$s</Stream><Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>%2$s</Protocol></Transport></StreamSetup><ProfileToken>%3$s</ProfileToken></GetStreamUri>";
    static final String BODY_GET_PRESET_TOURS = "<GetPresetTours xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresetTours>";
    static final String BODY_OPERATE_PRESET_TOUR = "<OperatePresetTour xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetTourToken>%2$s</PresetTourToken><PTZPresetTourOperation>%3$s</PTZPresetTourOperation></OperatePresetTour>";
    static final String BODY_GET_IMAGING_SETTINGS = "<GetImagingSettings xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></GetImagingSettings>";
    static final String BODY_GET_MOVE_OPTIONS = "<GetMoveOptions xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></GetMoveOptions>";
    static final String BODY_SET_FOCUS_RELATIVE = "<Move xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken><Focus><Relative><Distance>%2$s</Distance></Relative></Focus></Move>";
    static final String BODY_SET_FOCUS_CONTINUOUS = "<Move xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken><Focus><Continuous><Speed>%2$s</Speed></Continuous></Focus></Move>";
    static final String BODY_STOP_FOCUS = "<Stop xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></Stop>";
    static final String BODY_PTZ_STOP_VER20 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>";
    /**
     * Bare stop without the PanTilt and Zoom flags, sent as a follow-up after a successful ver20
     * stop.
     */
    static final String BODY_PTZ_STOP_VER20_2 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></Stop>";

    /**
     * Stored in _strSnapshotUrl before a lookup so that a failed lookup is not repeated;
     * getSnapshotUrl reports it to callers as null.
     */
    static final String SENTINAL_NONE = "NONE";

    public static final String CAMERA_ONVIF_CAMERA = " ONVIF Camera";
    public static final String CAMERA_ONVIF_CAMERA2 = "ONVIF Camera";

    /**
     * Capability mask handed to the base provider by the two-argument CameraProvider constructor.
     */
    static final int CAPABILITIES = 54047;

    /**
     * Shared POST header list, built on first use by getPostHeaders and then reused by every
     * request in this class.
     */
    static List<Header> g_postHeaders;

    /**
     * Extra buttons offered for this camera; PATROL_OPTIONS opens the patrol list below through
     * getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
    };
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
            ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP,
    };

    /**
     * One media profile parsed by getProfiles; width and height are -1 when the encoder section
     * gives none, and _ptzConfig stays null when the profile block has no PTZConfiguration.
     */
    static class Profile {
        String _strToken;

        String _strVideoEncoding;
        int _iWidth;
        int _iHeight;

        PtzConfig _ptzConfig;
        String _strVideoSourceToken;
    }
    /**
     * PTZ abilities and numeric ranges read by parsePtzConfiguration or parsePtzNodes; the ranges
     * are the spans from which panKeyDown and zoomKeyDown derive their move steps and speeds.
     */
    static class PtzConfig {
        String _strPtzConfigToken;
        boolean _bHasRelativePanTilt;
        boolean _bHasRelativeZoom;
        boolean _bHasContinuousPanTilt;
        boolean _bHasContinuousZoom;
        float _fDefaultPanSpeed;
        float _fDefaultTiltSpeed;
        float _fDefaultZoomSpeed;
        float _fRangePanMin;
        float _fRangePanMax;
        float _fRangeTiltMin;
        float _fRangeTiltMax;
        float _fRangeZoomMin;
        float _fRangeZoomMax;
    }
    /**
     * Service addresses and device-wide settings from GetCapabilities; the PTZ and imaging URLs
     * already include m_strUrlRoot, while _strMediaUrl is only a path that callers append to it.
     */
    static class DeviceCapConfig {
        String _strMediaUrl;
        String _strPtzUrl;
        String _strImagingUrl;
        String _strRelayOutputToken;
        /**
         * -1 means the capabilities reply gave no RelayOutputs count, in which case no relay token
         * is requested.
         */
        int _iRelayOutputs = -1;
        PtzConfig _ptzConfig;
    }
    /**
     * Focus move options for one video source, filled by getImagingConfig and used to size focus
     * steps.
     */
    static class ImagingConfig {
        String _strToken;
        boolean _bHasRelativeFocus;
        float _fRelativeFocusMin;
        float _fRelativeFocusMax;
        boolean _bHasContinuousFocus;
        float _fContinuousFocusMin;
        float _fContinuousFocusMax;
    }

    /**
     * Provider that registers this driver; its single port override, named RTSP, is read back in
     * getRtspUrl to force a direct RTSP connection on that port.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCat, String strModel, int iCapabilities) {
            super(strCat, strModel, iCapabilities);
        }
        public CameraProvider(String strCat, String strModel) {
            super(strCat, strModel, CAPABILITIES);
        }
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        @Override
        public String getPortLabel() {
            return "Http/Onvif Port";
        }
        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field (use 99 to force jpeg feed). Camera's onvif imlementation may not support talk-to-camera.";
        }
        @Override
        public boolean isDvr() {
            return false;
        }
        @Override
        public int getPortOverrideCount() { return 1; }
        @Override
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }
    /**
     * Static list of make and model entries that are offered as served by this driver, each mapped
     * to CAMERA_ONVIF_CAMERA.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam SP006/8/9/12/15/17", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF500/502/QF510", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Xiaomi", "Xiaomi Xiaoyi Camera", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Sunba", "Sunba 805-DG20X", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("BlitzWolf", "BlitzWolf BW-SIC1", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Secuplug+", "Secuplug+ 601-D20XB", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Android", "V380 Pro", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink E1 Pro", CAMERA_ONVIF_CAMERA),
                new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview W6", CAMERA_ONVIF_CAMERA),
        };
    }
    /**
     * Builds the SOAP content-type header list once and caches it in g_postHeaders; later calls
     * return the same list.
     */
    static List<Header> getPostHeaders() {
        List<Header> ret;
        if (g_postHeaders != null) {
            ret = g_postHeaders;
        }
        else {
            List<Header> list = new ArrayList<Header>();
            list.add(new Header("Content-Type", "application/soap+xml;charset=utf-8"));
            g_postHeaders = list;
            ret = g_postHeaders;
        }
        return ret;
    }
    /**
     * Shared formatter; SimpleDateFormat is not thread-safe, so getXsdDateTime locks on it while
     * formatting.
     */
    static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * Formats a time with a numeric zone offset, then inserts a colon at index 22, which in this
     * 24-character pattern falls between the offset's hours and minutes, so an offset of +0530
     * becomes +05:30 as XML Schema dateTime expects.
     */
    public static String getXsdDateTime(Date d) {
        String ret;
        synchronized (simpleDateFormat) {
            ret = simpleDateFormat.format(d);
        }
        StringBuilder sb = new StringBuilder(ret);
        sb.insert(22, ':');
        ret = sb.toString();
        return ret;
    }
    /**
     * Wraps a body in an envelope; with a user name it adds a password digest computed as Base64
     * of SHA-1 over the nonce bytes, the creation time text and the password bytes, in that order.
     * With an empty user name no credentials are sent at all. Returns null if SHA-1 is
     * unavailable.
     */
    public static String getSoapEnvelope(String strUsername, String strPassword, String strBody) {
        String ret = null;
        if (StringUtils.isEmpty(strUsername)) {
            ret = String.format(SOAP_ENVELOPE_NO_USERPASS, strBody);
        }
        else {
            byte bufNounce[] = new byte[16];
            long lCurr = System.currentTimeMillis();
            bufNounce[0] = (byte)((lCurr >> 0) & 0xFF);
            bufNounce[1] = (byte)((lCurr >> 8) & 0xFF);
            bufNounce[2] = (byte)((lCurr >> 16) & 0xFF);
            bufNounce[3] = (byte)((lCurr >> 24) & 0xFF);
            bufNounce[4] = (byte)((lCurr >> 32) & 0xFF);
            bufNounce[5] = (byte)((lCurr >> 40) & 0xFF);
            bufNounce[6] = (byte)((lCurr >> 48) & 0xFF);
            bufNounce[7] = (byte)((lCurr >> 56) & 0xFF);
            // The same raw bytes that go into the hash are sent Base64-encoded in the Nonce
            // element, so the camera can recompute the digest from them.
            String strNounce = EncodingUtils.base64Encode(bufNounce);
            // The creation time must be exactly the text that is hashed, so it is formatted once
            // and reused for both the digest and the Created element.
            String strDateTime = getXsdDateTime(new Date());
            byte bufDateTime[] = strDateTime.getBytes();
            byte bufPassword[] = strPassword.getBytes();
            // The digest covers nonce, then time, then password; changing this order would make
            // the camera compute a different digest and reject the credentials.
            byte bufToHash[] = new byte[bufNounce.length + bufDateTime.length + bufPassword.length];

            int i = 0;
            System.arraycopy(bufNounce, 0, bufToHash, i, bufNounce.length);
            i += bufNounce.length;
            System.arraycopy(bufDateTime, 0, bufToHash, i, bufDateTime.length);
            i += bufDateTime.length;
            System.arraycopy(bufPassword, 0, bufToHash, i, bufPassword.length);
            i += bufPassword.length;

            String strPasswordDigest;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(bufToHash);
                byte digest[] = md.digest();
                strPasswordDigest = EncodingUtils.base64Encode(digest);
            } catch (NoSuchAlgorithmException e) {
                return ret;
            }

            ret = String.format(SOAP_ENVELOPE, strUsername, strPasswordDigest, strNounce, strDateTime, strBody);
        }
        return ret;
    }
    int _bIsOnvif = -1;
    String _strMake;
    String _strModel;
    boolean _bPtzVer20;
    ArrayList<Profile> _arrProfiles;
    String _strSnapshotUrl;
    String _strSnapshotUrlOrig;
    int _iSnapshotPortOrig = -1;
    int _iSnapshotRefreshed = 0;
    int _iSnapshotReceived = -1;
    int _iSelectedProfileIndex = -1;
    DeviceCapConfig _deviceCapConfig;
    int _iUseRtspVideo = -1;
    int _iSkipRtspOverHttp = -1;
    PtzConfig _getNodesRangeAndSpeeds;
    String _strStreamUrl;
    ArrayList<String> _arrPresets;
    ArrayList<String> _arrPresetNames;
    ArrayList<String> _arrPresetTours;
    ArrayList<String> _arrPresetTourNames;
    ImagingConfig _imagingConfig;

    float _fDefaultPanRelativeDivisor = 16.0f;
    float _fDefaultTiltRelativeDivisor = 10.0f;
    float _fDefaultZoomRelativeDivisor = 5.0f;
    float _fDefaultPanContinuousDivisor = 20.0f;
    float _fDefaultTiltContinuousDivisor = 20.0f;
    float _fDefaultZoomContinuousDivisor = 10.0f;
    int _bForcePtzToken = -1;
    boolean _bUseMediaToken = false;

    public CameraOnvif(CameraProviderInterface provider, String strUrlRoot, String strUsername,
                       String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        _iImageBufferKiloBytes = 400;
    }
    /**
     * Asks the device service for its information once and caches the outcome in _bIsOnvif; later
     * calls only read the cache. A null reply with status 500, or a reply that is not XML, marks
     * the device as not ONVIF. An XML authorization fault records a 401 and leaves the state
     * unknown so the next call asks again, as does a null reply with any other status. Returns
     * true only for a confirmed ONVIF device.
     */
    boolean getDeviceInformation() {
        boolean brc = false;
        if (_bIsOnvif < 0) {
            String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_DEVICE_INFO);
            String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (str == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 500) {
                _bIsOnvif = 0;
            }
            else if (str != null && str.startsWith("<?xml")) {
                if (str.contains("NotAuthorized") || str.contains("not be authenticated")) {
                    // Rewrites the last response as 401 so callers see an authorization failure
                    // rather than a generic one.
                    WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                } else {
                    _bIsOnvif = 1;
                    _strMake = StringUtils.getValueBetween(str, "Manufacturer>", "<");
                    _strModel = StringUtils.getValueBetween(str, "Model>", "<");

                    // A reply that mentions the ver20 PTZ namespace switches later PTZ requests to
                    // ver20 bodies.
                    _bPtzVer20 = str.contains("/ver20/ptz/wsdl");
                    brc = true;
                }
            }
            else if (str != null) {
                _bIsOnvif = 0;
            }
        }
        else {
            brc = _bIsOnvif == 1;
        }
        return brc;
    }
    /**
     * Fills ptzConfig from a PTZ configuration section found by tag text: the token, the four
     * ability flags, default speeds and pan, tilt and zoom limits. Missing limits fall back to a
     * range of -1 to 1. Returns true only when a token attribute was found.
     */
    static boolean parsePtzConfiguration(PtzConfig ptzConfig, String strXml, PtzConfig getNodeRangeAndSpeed) {
        boolean brc = false;
        if (strXml != null) {
            // Tries the singular element name first and then the plural form.
            String str = StringUtils.getValueBetween(strXml, "PTZConfiguration ", "PTZConfiguration>");
            if (str == null) {
                str = StringUtils.getValueBetween(strXml, "PTZConfigurations ", "PTZConfigurations>");
            }
            ptzConfig._strPtzConfigToken = StringUtils.getValueBetween(str, "token=\"", "\"");
            // Each ability is detected only by the presence of its default space element name in
            // the section.
            ptzConfig._bHasRelativePanTilt = StringUtils.contains(str, "DefaultRelativePanTiltTranslationSpace");
            ptzConfig._bHasContinuousPanTilt = StringUtils.contains(str, "DefaultContinuousPanTiltVelocitySpace");
            ptzConfig._bHasRelativeZoom = StringUtils.contains(str, "DefaultRelativeZoomTranslationSpace");
            ptzConfig._bHasContinuousZoom = StringUtils.contains(str, "DefaultContinuousZoomVelocitySpace");
            // Searching from the opening tag's "DefaultPTZSpeed>" to the next occurrence spans the
            // element's contents up to its closing tag; the same two-marker pattern is used for
            // every nested section below.
            String str2 = StringUtils.getValueBetween(str, "DefaultPTZSpeed>", "DefaultPTZSpeed>");
            String str3 = StringUtils.getValueBetween(str2, "PanTilt ", ">");
            ptzConfig._fDefaultPanSpeed = StringUtils.tofloat(StringUtils.getValueBetween(str3, "x=\"", "\""));
            ptzConfig._fDefaultTiltSpeed = StringUtils.tofloat(StringUtils.getValueBetween(str3, "y=\"", "\""));
            ptzConfig._fDefaultZoomSpeed = StringUtils.tofloat(StringUtils.getValueBetween(StringUtils.getValueBetween(str2, "Zoom ", ">"), "x=\"", "\""));

            str2 = StringUtils.getValueBetween(str, "PanTiltLimits>", "PanTiltLimits>");
            str3 = StringUtils.getValueBetween(str2, "XRange>", "XRange>");
            ptzConfig._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            str3 = StringUtils.getValueBetween(str2, "YRange>", "YRange>");
            ptzConfig._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            str2 = StringUtils.getValueBetween(str, "ZoomLimits>", "ZoomLimits>");
            str3 = StringUtils.getValueBetween(str2, "XRange>", "XRange>");
            ptzConfig._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            // Configurations without PanTiltLimits take speeds and ranges from the GetNodes
            // result, overwriting the values just parsed.
            if (!StringUtils.contains(str, "PanTiltLimits>") && getNodeRangeAndSpeed != null) {
                ptzConfig._fDefaultPanSpeed = getNodeRangeAndSpeed._fDefaultPanSpeed;
                ptzConfig._fDefaultTiltSpeed = getNodeRangeAndSpeed._fDefaultTiltSpeed;
                ptzConfig._fDefaultZoomSpeed = getNodeRangeAndSpeed._fDefaultZoomSpeed;
                ptzConfig._fRangePanMin = getNodeRangeAndSpeed._fRangePanMin;
                ptzConfig._fRangePanMax = getNodeRangeAndSpeed._fRangePanMax;
                ptzConfig._fRangeTiltMin = getNodeRangeAndSpeed._fRangeTiltMin;
                ptzConfig._fRangeTiltMax = getNodeRangeAndSpeed._fRangeTiltMax;
                ptzConfig._fRangeZoomMin = getNodeRangeAndSpeed._fRangeZoomMin;
                ptzConfig._fRangeZoomMax = getNodeRangeAndSpeed._fRangeZoomMax;
            }
            // A default pan speed above a sixth of the pan span is replaced: with a span of -1 to
            // 1 the limit is about 0.333, so a reported speed of 1.0 becomes 0.20 for both pan and
            // tilt.
            if (ptzConfig._fDefaultPanSpeed > (ptzConfig._fRangePanMax - ptzConfig._fRangePanMin)/6.0f) {
                ptzConfig._fDefaultPanSpeed = 0.20f;
                ptzConfig._fDefaultTiltSpeed = 0.20f;
            }
            brc = ptzConfig._strPtzConfigToken != null;
        }
        return brc;
    }
    /**
     * Fills ptzConfig from a GetNodes reply: each speed space yields a default speed of one fifth
     * of its span, and the continuous velocity spaces give the ranges. All ability flags are
     * cleared; only parsePtzConfiguration sets them. Returns true when the node has a token.
     */
    static boolean parsePtzNodes(PtzConfig ptzConfig, String strXml) {
        boolean brc = false;
        if (strXml != null) {
            String str = StringUtils.getValueBetween(strXml, "PTZNode ", "PTZNode>");
            if (str == null) {
                str = StringUtils.getValueBetween(strXml, "PTZNodes ", "PTZNodes>");
            }
            ptzConfig._strPtzConfigToken = StringUtils.getValueBetween(str, "token=\"", "\"");
            ptzConfig._bHasRelativePanTilt = false;
            ptzConfig._bHasContinuousPanTilt = false;
            ptzConfig._bHasRelativeZoom = false;
            ptzConfig._bHasContinuousZoom = false;
            String str2 = StringUtils.getValueBetween(str, "PanTiltSpeedSpace>", "PanTiltSpeedSpace>");

            String str3 = StringUtils.getValueBetween(str2, "XRange>", "XRange>");
            float fMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), 0.0f);
            float fMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            // The span defaults to 0 to 1, giving a speed of 0.2 when no speed space is present.
            ptzConfig._fDefaultPanSpeed = (fMax - fMin) / 5.0f;
            str3 = StringUtils.getValueBetween(str2, "YRange>", "YRange>");
            // Without a YRange the tilt speed reuses the pan span just read.
            if (str3 != null) {
                fMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), 0.0f);
                fMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            }
            ptzConfig._fDefaultTiltSpeed = (fMax - fMin) / 5.0f;

            str3 = StringUtils.getValueBetween(str, "ZoomSpeedSpace>", "ZoomSpeedSpace>");
            str3 = StringUtils.getValueBetween(str3, "XRange>", "XRange>");
            fMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), 0.0f);
            fMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            ptzConfig._fDefaultZoomSpeed = (fMax - fMin) / 5.0f;

            str2 = StringUtils.getValueBetween(str, "ContinuousPanTiltVelocitySpace>", "ContinuousPanTiltVelocitySpace>");
            str3 = StringUtils.getValueBetween(str2, "XRange>", "XRange>");
            ptzConfig._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            str3 = StringUtils.getValueBetween(str2, "YRange>", "YRange>");
            ptzConfig._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            str3 = StringUtils.getValueBetween(str, "ContinuousZoomVelocitySpace>", "ContinuousZoomVelocitySpace>");
            str3 = StringUtils.getValueBetween(str3, "XRange>", "XRange>");
            ptzConfig._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Min>", "<"), -1.0f);
            ptzConfig._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(str3, "Max>", "<"), 1.0f);
            // Speeds under 0.20 are raised: a pan speed space of 0 to 0.5 gives 0.1, so pan and
            // tilt both become 0.20.
            if (ptzConfig._fDefaultPanSpeed < 0.20f) {
                ptzConfig._fDefaultPanSpeed = 0.20f;
                ptzConfig._fDefaultTiltSpeed = 0.20f;
            }

            brc = ptzConfig._strPtzConfigToken != null;
        }
        return brc;
    }
    /**
     * Fetches the media profiles once, after loading capabilities; it needs _bIsOnvif already set
     * to 1 by getDeviceInformation. Each profile block yields its token, video source token,
     * encoding, size and, when present, a PTZ configuration parsed with the GetNodes fallback. The
     * list is created before parsing, so an empty result is kept and not requested again; an empty
     * list plus "not authorized" text records a 401. Returns true only when at least one profile
     * exists.
     */
    boolean getProfiles() {
        boolean brc = false;
        if (_bIsOnvif == 1 && _arrProfiles == null) {
            if (getDeviceCapConfig()) {
                if (_deviceCapConfig._strMediaUrl != null) {
                    String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
                    String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_PROFILES);
                    String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                    if (str != null && str.startsWith("<?xml")) {
                        int index = 0;
                        // When the element name is followed by a newline, all newlines become
                        // spaces so the "Profiles " search below still finds each element.
                        if (str.indexOf("Profiles\n") > 0) {
                            str = str.replaceAll("\n", " ");
                        }
                        _arrProfiles = new ArrayList<Profile>();
                        for (;;) {
                            index = StringUtils.indexOf(str, "Profiles ", index, true);
                            if (index >= 0) {
                                int index2 = str.indexOf("Profiles>", index);
                                if (index2 >= 0) {
                                    String str2 = str.substring(index, index2);
                                    Profile profile = new Profile();
                                    profile._strToken = StringUtils.getValueBetween(str2, "token=\"", "\"");
                                    String str3 = StringUtils.getValueBetween(str2, "VideoSourceConfiguration ", "VideoSourceConfiguration>");
                                    profile._strVideoSourceToken = StringUtils.getValueBetween(str3, "SourceToken>", "<");
                                    str3 = StringUtils.getValueBetween(str2, "VideoEncoderConfiguration ", "VideoEncoderConfiguration>");
                                    profile._strVideoEncoding = StringUtils.getValueBetween(str3, "Encoding>", "<");
                                    profile._iWidth = StringUtils.toint(StringUtils.getValueBetween(str3, "Width>", "<"), -1);
                                    profile._iHeight = StringUtils.toint(StringUtils.getValueBetween(str3, "Height>", "<"), -1);
                                    if (StringUtils.contains(str2, "PTZConfiguration")) {
                                        profile._ptzConfig = new PtzConfig();
                                        parsePtzConfiguration(profile._ptzConfig, str2, _getNodesRangeAndSpeeds);
                                    }
                                    _arrProfiles.add(profile);
                                    continue;
                                }
                            }
                            break;
                        }
                        if (_arrProfiles.size() == 0) {
                            if (StringUtils.contains(str.toLowerCase(), "not authorized")) {
                                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, null);
                            }
                        }
                    }
                }
            }
        }
        brc = (_arrProfiles != null && _arrProfiles.size() > 0);
        return brc;
    }
    /**
     * Picks a profile index for the screen size and caches it only when JPEG profiles are
     * excluded. Size matching runs only when both screen sizes are positive, no channel is set and
     * the first profile has a size and is allowed: it starts at profile 0 and moves to a later
     * profile only if that one is at least half the screen in both dimensions and strictly closer
     * in both width and height. Otherwise the channel number, counted from 1, selects the index,
     * and a number past the list gives -1.
     */
    int getProfileIndex(int iScreenWidth, int iScreenHeight, boolean bAllowJpeg) {
        int ret = _iSelectedProfileIndex;
        if (ret < 0 && _arrProfiles != null) {
            int iMinWidth = -1, iMinHeight = -1;
            if (iScreenWidth > 0 && iScreenHeight > 0 && StringUtils.isEmpty(m_strCamInstance) && _arrProfiles.size() > 0) {
                iMinWidth = _arrProfiles.get(0)._iWidth;
                iMinHeight = _arrProfiles.get(0)._iHeight;
                if (iMinWidth > 0 && iMinHeight > 0 && (bAllowJpeg || !"JPEG".equalsIgnoreCase(_arrProfiles.get(0)._strVideoEncoding))) {
                    ret = 0;
                    // Example: for a 1920x1080 screen the floor is 960x540; with profiles
                    // 3840x2160, 1920x1080 and 640x360, profile 1 matches exactly and wins, while
                    // 640x360 is below the floor.
                    int iTargetScreenWidth = (int)(iScreenWidth - (iScreenWidth * 0.5));
                    int iTargetScreenHeight = (int)(iScreenHeight - (iScreenHeight * 0.5));
                    for (int i = 1; i < _arrProfiles.size(); i++) {
                        Profile profile = _arrProfiles.get(i);
                        if (profile._iWidth > 0 && profile._iHeight > 0) {
                            if (profile._iWidth >= iTargetScreenWidth && profile._iHeight >= iTargetScreenHeight) {
                                if (Math.abs(profile._iWidth - iScreenWidth) < Math.abs(iMinWidth - iScreenWidth) &&
                                        Math.abs(profile._iHeight - iScreenHeight) < Math.abs(iMinHeight - iScreenHeight) &&
                                        (bAllowJpeg || !"JPEG".equalsIgnoreCase(profile._strVideoEncoding))) {
                                    ret = i;
                                    iMinWidth = profile._iWidth;
                                    iMinHeight = profile._iHeight;
                                }
                            }
                        }
                    }
                }
            }
            if (ret < 0) {
                // An empty channel gives index 0; a channel of 99 gives 98, which becomes -1
                // unless there are at least 99 profiles.
                ret = StringUtils.toint(m_strCamInstance, 1)-1;
                if (ret >= _arrProfiles.size()) {
                    ret = -1;
                }
            }
            if (!bAllowJpeg) {
                _iSelectedProfileIndex = ret;
            }
        }
        return ret;
    }
    /**
     * Looks up the snapshot URI for the chosen profile once, or again when _iSnapshotRefreshed is
     * 2, and returns it rebuilt on m_strUrlRoot, or null when unavailable. SENTINAL_NONE is stored
     * before the request so a failed lookup is not retried until a refresh is requested. The
     * camera-reported URL is kept in _strSnapshotUrlOrig with the configured host, and its port in
     * _iSnapshotPortOrig.
     */
    String getSnapshotUrl(int iScreenWidth, int iScreenHeight) {
        String ret = null;
        if (_strSnapshotUrl == null || _iSnapshotRefreshed == 2) {
            _strSnapshotUrl = SENTINAL_NONE;
            boolean br = getProfiles();
            if (br) {
                // The choice allows JPEG profiles, so it does not touch the cached video index; a
                // negative index falls back to the first profile.
                int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, true);
                if (iProfileIndex < 0) {
                    iProfileIndex = 0;
                }
                Profile profile = _arrProfiles.get(iProfileIndex);
                String strProfileName = profile._strToken;

                String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
                String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_SNAPSHOT_URI, strProfileName));
                String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                if (strXml != null && strXml.startsWith("<?xml")) {
                    String strValue = StringUtils.getValueBetween(strXml, "MediaUri>", "MediaUri>");
                    if (strValue == null) {
                        strValue = StringUtils.getValueBetween(strXml, "MediaUri ", "MediaUri>");
                    }
                    if (strValue != null) {
                        strValue = StringUtils.getValueBetween(strValue, "Uri>", "<");
                        // XML escapes the ampersand in query strings, so it is turned back before
                        // the URL is used.
                        strValue = strValue.replaceAll("&amp;", "&");
                        _strSnapshotUrlOrig = strValue;
                        Ptr<Integer> pPort = new Ptr<Integer>(-1);
                        // When the reported URL contains "./" and has no port after the scheme,
                        // the configured root's port is read first and passed into the parse of
                        // the reported URL below.
                        if (StringUtils.contains(_strSnapshotUrlOrig, "./")) {
                            int index = _strSnapshotUrlOrig.indexOf("://");
                            if (index > 0 && _strSnapshotUrlOrig.indexOf(':', index + 3) < 0) {
                                WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, pPort, null);
                            }
                        }
                        WebCamUtils.getHostAndPortFromUrl(_strSnapshotUrlOrig, pPort.get(), null, pPort, null);
                        _iSnapshotPortOrig = pPort.get();
                        strValue = WebCamUtils.getUrlPathAndBeyond(_strSnapshotUrlOrig);
                        // Only the path and query of the reported URL are kept and appended to the
                        // configured root.
                        _strSnapshotUrl = m_strUrlRoot + strValue;
                        _iSnapshotRefreshed = 1;

                        Ptr<String> pHost = new Ptr<String>();
                        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
                        _strSnapshotUrlOrig = WebCamUtils.changeHost(_strSnapshotUrlOrig, pHost.get());
                    }
                }
            }
        }
        if (_strSnapshotUrl != null && !_strSnapshotUrl.equals(SENTINAL_NONE)) {
            ret = _strSnapshotUrl;
        }
        return ret;
    }
    /**
     * Loads one JPEG, learning over the first calls which URL works and recording it in
     * _iSnapshotReceived: the rewritten URL is tried first, then the camera-reported one. A 404 on
     * a rewritten URL that had worked hands the frame to getBitmap. On the first background load
     * before video is chosen, a snapshot whose aspect ratio is 0.2 or more away from the stream
     * profile's is discarded.
     */
    Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap ret = null;
        boolean bCheckAspectRatio = !bIsVisible && _iSnapshotReceived == -1 && _iUseRtspVideo == -1;

        String strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);
        // URLs with these endings, or any URL after a 404, are looked up again before use unless
        // the lookup has just been done.
        if (_iSnapshotRefreshed != 1 && strUrl != null && (strUrl.endsWith("/cgi-bin/snapshot/snap.jpg") || strUrl.endsWith("invalid_after_connect=1") ||
                strUrl.endsWith("/snapshot/snapshot_onvif.jpg") || _iSnapshotReceived == 2)) {
            _iSnapshotRefreshed = 2;
            strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);
        }
        if (strUrl != null) {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            if (_iSnapshotReceived == -1 || _iSnapshotReceived == 0 || _iSnapshotReceived == 2) {
                ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
                _iSnapshotRefreshed = 0;
                if (_iSnapshotReceived == -1 && ret != null) {
                    _iSnapshotReceived = 0;
                }
            }
            // Once the rewritten URL had worked, a 404 moves to state 2 and lets getBitmap decide
            // between video and a fresh snapshot lookup.
            if (ret == null && _iSnapshotReceived == 0 && WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                _iSnapshotReceived = 2;
                ret = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                return ret;
            }
            if (ret == null && (_iSnapshotReceived == -1 || _iSnapshotReceived == 1)) {
                ret = WebCamUtils.loadWebCamBitmapManual(_strSnapshotUrlOrig, getUsername(), getPassword(), iScaleDown);
                _iSnapshotRefreshed = 0;
                if (_iSnapshotReceived == -1 && ret != null) {
                    _iSnapshotReceived = 1;
                }
            }
        }
        if (bCheckAspectRatio && ret != null && StringUtils.toint(m_strCamInstance, -1) != 99) {
            // Example: a 640x480 snapshot has ratio 1.33 and a 1920x1080 profile 1.78; the 0.44
            // gap is at least 0.2, so the snapshot is dropped. Channel 99 skips this check.
            float fAspectSnapshot = (float)ret.getWidth() / (float)ret.getHeight();
            int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, true);
            if (iProfileIndex < 0) {
                iProfileIndex = 0;
            }
            Profile profile = _arrProfiles.get(iProfileIndex);
            float fAspectStream = (float)profile._iWidth / (float)profile._iHeight;
            if (Math.abs(fAspectSnapshot - fAspectStream) >= 0.2f) {
                ret = null;
            }
        }
        return ret;
    }
    /**
     * Asks the media service for a stream URI with the given stream type, transport and profile
     * token; returns the raw Uri text, which may still hold "&amp;", or null. Assumes
     * _deviceCapConfig is already loaded.
     */
    String getStreamUrl(String strProfileToken, String strStream, String strTransport) {
        String ret = null;
        String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
        String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_STREAM_URI, strStream, strTransport, strProfileToken));
        String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
        if (str != null && str.startsWith("<?xml")) {
            String strSection = StringUtils.getValueBetween(str, "MediaUri>", "MediaUri>");
            if (strSection == null) {
                strSection = StringUtils.getValueBetween(str, "MediaUri ", "MediaUri>");
            }
            ret = StringUtils.getValueBetween(strSection, "Uri>", "<");
        }
        return ret;
    }
    /**
     * Builds the RTSP URL once per _strStreamUrl lifetime. It sizes the image buffer from the
     * profile width, asks for RTSP over HTTP and then for TCP and RTSP transports, and decides
     * between a TCP RTSP connection on the stream port and a URL kept on m_strUrlRoot. Assumes
     * _arrProfiles and _deviceCapConfig are already loaded; returns null when the transport
     * requests all fail.
     */
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if (_strStreamUrl == null) {
            int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, false);
            if (iProfileIndex < 0) {
                iProfileIndex = 0;
            }
            Profile profile = _arrProfiles.get(iProfileIndex);
            if (profile._iWidth > 0 && profile._iHeight > 0) {
                // Example: a 1920-wide profile gets 350 KB, a 2560-wide one 450 KB and a 3840-wide
                // one 600 KB.
                if      (profile._iWidth > 2560)    _iImageBufferKiloBytes = 600;
                else if (profile._iWidth > 1920)    _iImageBufferKiloBytes = 450;
                else if (profile._iWidth >= 1280)   _iImageBufferKiloBytes = 350;
                else if (profile._iWidth > 640)     _iImageBufferKiloBytes = 200;
                else                                _iImageBufferKiloBytes = 150;
            }
            // A configured RTSP port override skips the RTSP-over-HTTP request and is later used
            // as the stream port.
            int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (iRtspPort > 0) {
                _iSkipRtspOverHttp = 1;
            }
            String strUrl = null;
            boolean bTcp = false;
            if (_iSkipRtspOverHttp != 1) {
                strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "HTTP");
            }
            if (strUrl == null) {
                _iSkipRtspOverHttp = 1;
                bTcp = true;
                strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "TCP");
                if (strUrl == null) {
                    strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "RTSP");
                    if (strUrl == null) {
                        return null;
                    }
                }
            }
            Ptr<Integer> pPort = new Ptr<Integer>();
            WebCamUtils.getHostAndPortFromUrl(strUrl, -1, null, pPort, null);

            // TCP mode is also chosen when the reported stream uses port 554, or when a snapshot
            // URL is known and the stream port differs from the snapshot port.
            if (!bTcp && pPort.get() == 554) {
                bTcp = true;
            }
            else if (!bTcp && null != getSnapshotUrl(iScreenWidth, iScreenHeight)) {
                if (_iSnapshotPortOrig > 0 && pPort.get() != _iSnapshotPortOrig) {
                    bTcp = true;
                }
            }
            if (!bTcp && StringUtils.startsWith(strUrl, "rtsp://")) {
                String str = WebCamUtils.getUrlPathAndBeyond(strUrl).replaceAll("&amp;", "&");
                str = m_strUrlRoot + str;
                int iStatusCode = WebCamUtils.getStatusCode(str, getUsername(), getPassword());
                if (iStatusCode == HttpURLConnection.HTTP_NOT_FOUND || iStatusCode == HttpURLConnection.HTTP_BAD_METHOD) {
                    bTcp = true;
                }
            }
            // In TCP mode the camera-reported URL is kept for the DESCRIBE request, and the path
            // is joined to the configured host with the stream port, or with the RTSP override
            // port if one is set.
            if (bTcp) {
                setForceDescribePath(strUrl);
                strUrl = WebCamUtils.getUrlPathAndBeyond(strUrl).replaceAll("&amp;", "&");
                if (iRtspPort > 0) {
                    pPort.set(iRtspPort);
                }
                strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, pPort.get()) + strUrl;
            }
            else {
                strUrl = WebCamUtils.getUrlPathAndBeyond(strUrl).replaceAll("&amp;", "&");
                strUrl = m_strUrlRoot + strUrl;
            }
            strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), bTcp, !bTcp);
            _strStreamUrl = strUrl;
        }
        return _strStreamUrl;
    }

    /**
     * Returns the next frame, choosing between RTSP video and snapshots and recording the decision
     * in _iUseRtspVideo so later calls go straight to it. Visible calls prefer video unless the
     * profile is JPEG, or no profile fits while a snapshot URL exists; background calls prefer a
     * snapshot and fall back to video. A failed first video attempt is retried once with RTSP over
     * HTTP turned off and the stream URL cleared.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap ret = null;
        if (_iUseRtspVideo == 1) {
            ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        }
        else if (!getDeviceInformation()) {
            ret = null;
        }
        else if (!getProfiles()) {
            ret = null;
        }
        else if (bIsVisible && _iUseRtspVideo != 0) {
            // JPEG profiles are allowed only when a channel is set.
            int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, !StringUtils.isEmpty(m_strCamInstance));
            if (iProfileIndex < 0 && null != getSnapshotUrl(iScreenWidth, iScreenHeight)) {
                _iUseRtspVideo = 0;
                ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            }
            else if (iProfileIndex >= 0 && "JPEG".equalsIgnoreCase(_arrProfiles.get(iProfileIndex)._strVideoEncoding) && null != getSnapshotUrl(iScreenWidth, iScreenHeight)) {
                _iUseRtspVideo = 0;
                ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            }
            else {
                ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
                // The second attempt is skipped when the first ended with a 401 or a -9303 status.
                if (ret == null && _iSkipRtspOverHttp == -1 && _iUseRtspVideo == -1 && iStatusCode != -9303 && iStatusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    _iSkipRtspOverHttp = 1;
                    _strStreamUrl = null;
                    ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }
                _iUseRtspVideo = ret == null ? 0 : 1;
                if (ret == null && null != getSnapshotUrl(iScreenWidth, iScreenHeight)) {
                    _iUseRtspVideo = 0;
                    ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
                    // If the snapshot also fails, the status from the video attempt is restored as
                    // the last response, so the caller sees it rather than the snapshot's.
                    if (ret == null && (iStatusCode == -9303 || iStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                        WebCamUtils.getLastUrlResponse().set(null, iStatusCode, null);
                    }
                }
            }
        }
        else {
            if (null != getSnapshotUrl(iScreenWidth, iScreenHeight)) {
                ret = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            }
            if (ret == null && _iUseRtspVideo != 0) {
                int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, false);
                if (iProfileIndex >= 0) {
                    ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    if (ret == null && _iSkipRtspOverHttp == -1 && _iUseRtspVideo == -1) {
                        _iSkipRtspOverHttp = 1;
                        _strStreamUrl = null;
                        // Unlike the visible path, this retry also clears the parent's
                        // _bForceRtspManualDriver and _realCameraDriver before building the stream
                        // again.
                        _bForceRtspManualDriver = false;
                        _realCameraDriver = null;
                        ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
                    if (ret != null) {
                        _iUseRtspVideo = 1;
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Reads GetCapabilities once and fills _deviceCapConfig: a major version above 1 turns on
     * ver20 PTZ, the media address becomes a path that defaults to the device service path, then
     * come the relay count and token, the audio output count, the PTZ address with GetNodes and
     * GetConfigurations results, and the imaging address. Returns true whenever the config object
     * exists, even if its request failed and its fields stayed null.
     */
    boolean getDeviceCapConfig() {
        if (_bIsOnvif == 1 && _deviceCapConfig == null) {
            _deviceCapConfig = new DeviceCapConfig();
            String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CAPABILITIES);
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                String str = StringUtils.getValueBetween(strXml, "Device>", "Device>");
                str = StringUtils.getValueBetween(str, "System>", "System>");
                str = StringUtils.getValueBetween(str, "SupportedVersions>", "SupportedVersions>");
                String strValue = StringUtils.getValueBetween(str, "Major>", "<");
                if (StringUtils.toint(strValue) > 1 && !_bPtzVer20) {
                    _bPtzVer20 = true;
                }

                str = StringUtils.getValueBetween(strXml, "Media>", "Media>");
                strValue = StringUtils.getValueBetween(str, "XAddr>", "XAddr>");
                if (strValue != null) {
                    // The captured text ends with the closing tag's prefix, so it is cut at its
                    // last '<'.
                    int index = strValue.lastIndexOf('<');
                    strValue = strValue.substring(0, index);
                    strValue = WebCamUtils.getUrlPathAndBeyond(strValue);
                }
                if (strValue == null) {
                    strValue = URL_PATH_ONVIF;
                }
                _deviceCapConfig._strMediaUrl = strValue;

                str = StringUtils.getValueBetween(strXml, "IO>", "IO>");
                _deviceCapConfig._iRelayOutputs = StringUtils.toint(StringUtils.getValueBetween(str, "RelayOutputs>", "<"), -1);
                if (_deviceCapConfig._iRelayOutputs >= 0) {
                    strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_RELAY_OUTPUTS);
                    String strXml2 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                    if (strXml2 != null && strXml2.startsWith("<?xml")) {
                        str = StringUtils.getValueBetween(strXml2, "RelayOutputs ", "RelayOutputs>");
                        _deviceCapConfig._strRelayOutputToken = StringUtils.getValueBetween(str, "token=\"", "\"");
                    }
                }
                //<tan:DeviceIO>
                str = StringUtils.getValueBetween(strXml, "DeviceIO>", "DeviceIO");

                int iAudioOutputs = StringUtils.toint(StringUtils.getValueBetween(str, "AudioOutputs>", "<"), -1);
                // Sets the inherited back-channel flag when the device reports at least one audio
                // output.
                _bSupportsAudioBackChannel = iAudioOutputs > 0;

                str = StringUtils.getValueBetween(strXml, "PTZ>", "PTZ>");
                if (str == null) {
                    str = StringUtils.getValueBetween(strXml, ":PTZ ", "PTZ>");
                }
                strValue = StringUtils.getValueBetween(str, "XAddr>", "<");
                if (strValue != null) {
                    strValue = WebCamUtils.getUrlPathAndBeyond(strValue);
                    strValue = strValue.replaceAll("&amp;", "&");
                    _deviceCapConfig._strPtzUrl = m_strUrlRoot + strValue;
                    // GetNodes is asked at most once per instance and is posted to the device
                    // service address.
                    if (_getNodesRangeAndSpeeds == null) {
                        strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_NODES);
                        String strXml2 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                        if (StringUtils.contains(strXml2, "GetNodesResponse>")) {
                            _getNodesRangeAndSpeeds = new PtzConfig();
                            parsePtzNodes(_getNodesRangeAndSpeeds, strXml2);
                        }
                    }
                    // A reply containing SOAP-ENV:Fault is the only trigger for the second attempt
                    // below.
                    strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CONFIGURATIONS);
                    String strXml2 = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                    if (StringUtils.contains(strXml2, "SOAP-ENV:Fault")) {
                        // retry against the PTZ service address
                        strXml2 = WebCamUtils.postWebCamTextManual(_deviceCapConfig._strPtzUrl, null, null, getPostHeaders(), 15000, strPost);
                    }
                    if (strXml2 != null && strXml2.startsWith("<?xml")) {
                        _deviceCapConfig._ptzConfig = new PtzConfig();
                        parsePtzConfiguration(_deviceCapConfig._ptzConfig, strXml2, _getNodesRangeAndSpeeds);
                     }
                }

                str = StringUtils.getValueBetween(strXml, "Imaging>", "Imaging>");
                strValue = StringUtils.getValueBetween(str, "XAddr>", "<");
                if (strValue != null) {
                    strValue = WebCamUtils.getUrlPathAndBeyond(strValue);
                    strValue = strValue.replaceAll("&amp;", "&");
                    _deviceCapConfig._strImagingUrl = m_strUrlRoot + strValue;
                }
            }
        }
        return _deviceCapConfig != null;
    }
    /**
     * Returns the token for PTZ requests and puts the matching PtzConfig into pPtzConfig. With
     * _bForcePtzToken 0 it uses the device-level configuration; otherwise it takes the profile at
     * _bForcePtzToken-1, or the video profile when not yet probed, and returns its PTZ
     * configuration token unless that is absent or _bUseMediaToken is set, in which case the media
     * profile token is used. Returns null when no profile matches.
     */
    String getPtzToken(Ptr<PtzConfig> pPtzConfig) {
        String ret = null;
        if (_bForcePtzToken == 0) {
            pPtzConfig.set(_deviceCapConfig == null ? null : _deviceCapConfig._ptzConfig);
            ret = _deviceCapConfig == null || _deviceCapConfig._ptzConfig == null ? null : _deviceCapConfig._ptzConfig._strPtzConfigToken;
        }
        else {
            Profile profile = null;
            int iProfileIndex = _bForcePtzToken < 0 ? _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex : _bForcePtzToken-1;
            if (_arrProfiles != null && iProfileIndex < _arrProfiles.size()) {
                profile = _arrProfiles.get(iProfileIndex);
            }
            if (profile != null) {
                pPtzConfig.set(profile._ptzConfig);
                ret = profile._ptzConfig == null || profile._ptzConfig._strPtzConfigToken == null || _bUseMediaToken ? profile._strToken : profile._ptzConfig._strPtzConfigToken;
            }
        }
        return ret;
    }
    /**
     * Makes sure discovery has run and a PTZ service exists, then on first use probes which token
     * the camera accepts by sending test stops. Starting with the video profile, each candidate is
     * tried with its PTZ configuration token and then with its media token, moving down one
     * profile at a time and finally to the device-level configuration. Example: with the video
     * profile at index 2, the tries go through _bForcePtzToken 3, 2, 1 and 0; if all fail it ends
     * at -1, so the next call probes again.
     */
    boolean preparePtz() {
        boolean brc = false;
        if (!getDeviceInformation()) {
            brc = false;
        }
        else if (!getProfiles()) {
            brc = false;
        }
        else if (getDeviceCapConfig() && _deviceCapConfig._strPtzUrl != null) {
            if (_bForcePtzToken < 0) {
                int iProfileIndex = _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex;
                if (iProfileIndex < 0 && _arrProfiles != null && _arrProfiles.size() > 0) {
                    iProfileIndex = 0;
                }
                _bForcePtzToken = iProfileIndex + 1;

                do {
                    _bUseMediaToken = false;
                    brc = internalPtzStop(true);

                    if (!brc && _bForcePtzToken > 0) {
                        Profile profile = null;
                        iProfileIndex = _bForcePtzToken - 1;
                        if (_arrProfiles != null && iProfileIndex < _arrProfiles.size()) {
                            profile = _arrProfiles.get(iProfileIndex);
                        }
                        if (profile != null && profile._ptzConfig != null && profile._ptzConfig._strPtzConfigToken != null) {
                            _bUseMediaToken = true;
                            brc = internalPtzStop(true);
                        }
                    }

                    if (brc) {
                        break;
                    }
                    else if (WebCamUtils.isThreadCancelled()) {
                        // A cancelled thread stops probing and leaves the state unprobed.
                        _bForcePtzToken = -1;
                        break;
                    }
                    else {
                        --_bForcePtzToken;
                    }
                } while (_bForcePtzToken > -1);
            }
            else {
                brc = _bForcePtzToken > -1;
            }
        }
        else {
            brc = false;
        }
        return brc;
    }
    @Override
    public boolean gotoHomePosition() {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else {
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);

            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_HOME, strPtzProfileToken));
            if (_bPtzVer20) {
                // The envelope contains no "/ver10/", so the first match is the body's own
                // namespace, which moves the request to the ver20 PTZ service.
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (str != null && str.startsWith("<?xml")) {
                brc = StringUtils.contains(str, "GotoHomePositionResponse");
            }
        }
        return brc;
    }
    /**
     * Loads preset tokens and names once; if the reply lacks GetPresetsResponse, it retries with
     * the media token of the same profile. Reads _deviceCapConfig, so preparePtz must have run. A
     * failed fetch still stores empty lists, so it returns true and is not retried until setPreset
     * clears them.
     */
    boolean getPresets() {
        if (_arrPresets == null) {
            ArrayList<Tuple<String, String>> tmpPresets = new ArrayList<Tuple<String, String>>();
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, strPtzProfileToken));
            if (_bPtzVer20) {
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (!StringUtils.contains(str, "GetPresetsResponse>")) {
                Profile profile = null;
                int iProfileIndex = _bForcePtzToken < 0 ? _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex : _bForcePtzToken-1;
                if (_arrProfiles != null && iProfileIndex >= 0 && iProfileIndex < _arrProfiles.size()) {
                    profile = _arrProfiles.get(iProfileIndex);
                }
                if (profile != null) {
                    strPtzProfileToken = profile._strToken;
                }
                if (!StringUtils.isEmpty(strPtzProfileToken)) {
                    strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, strPtzProfileToken));
                    if (_bPtzVer20) {
                        strPost = strPost.replaceFirst("/ver10/", "/ver20/");
                    }
                    str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                }
            }

            if (str != null && str.startsWith("<?xml")) {
                int index = 0;
                for (;;) {
                    index = StringUtils.indexOf(str, "Preset ", index, true);
                    if (index >= 0) {
                        int index2 = str.indexOf("Preset>", index);
                        if (index2 >= 0) {
                            String str2 = str.substring(index, index2);
                            String strToken = StringUtils.getValueBetween(str2, "token=\"", "\"");
                            String strName = StringUtils.getValueBetween(str2, "Name>", "<");
                            tmpPresets.add(new Tuple<String, String>(strToken, strName));
                            continue;
                        }
                    }
                    break;
                }
            }
            boolean bSortPresets = false;
            if (tmpPresets.size() > 0) {
                String strToken = tmpPresets.get(0).get();
                // When the first token starts with "preset-", the list is sorted by the first
                // number in each token, so preset-2 comes before preset-10 instead of after it.
                if (strToken.startsWith("preset-")) {
                    bSortPresets = true;
                }
            }
            if (bSortPresets) {
                Collections.sort(tmpPresets, new Comparator<Tuple<String,String>>() {
                    @Override
                    public int compare(Tuple<String, String> t1, Tuple<String, String> t2) {
                        int i1 = findFirstNumber(t1.get());
                        int i2 = findFirstNumber(t2.get());
                        return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
                    }
                });
            }

            _arrPresets = new ArrayList<String>();
            _arrPresetNames = new ArrayList<String>();
            for (Tuple<String, String> item : tmpPresets) {
                _arrPresets.add(item.get());
                _arrPresetNames.add(item.get2());
            }
        }
        boolean ret = _arrPresets != null;
        return ret;
    }
    /**
     * Returns the first run of digits as a number, or -1 when there is none: "preset-12a3" gives
     * 12.
     */
    static int findFirstNumber(String str) {
        int ret = -1;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= '0' && c <= '9') {
                    if (ret < 0) {
                        ret = 0;
                    }
                    ret = ret * 10 + (c - '0');
                }
                else if (ret >= 0) {
                    break;
                }
            }
        }
        return ret;
    }
    @Override
    public boolean gotoPreset(int iPreset) {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else if (!getPresets() || iPreset > _arrPresets.size()) {
            brc = false;
        }
        else {
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            String strPresetToken = _arrPresets.get(iPreset-1);
            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_PRESET, strPtzProfileToken, strPresetToken));
            if (_bPtzVer20) {
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "GotoPresetResponse");
            }
        }
        return brc;
    }


    @Override
    public boolean setPreset(int iPreset) {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else {
            String strPresetName;
            String strPresetToken = "";
            if (getPresets() && iPreset <= _arrPresets.size()) {
                strPresetName = _arrPresetNames.get(iPreset-1);
                strPresetToken = "<PresetToken>" + _arrPresets.get(iPreset-1) + "</PresetToken>";
            }
            else {
                strPresetName = "" + iPreset;
            }

            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_PRESET, strPtzProfileToken, strPresetName, strPresetToken));
            if (_bPtzVer20) {
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "SetPresetResponse");
            }

            _arrPresets = null;
            _arrPresetNames = null;
        }
        return brc;
    }

    /**
     * Sends a PTZ stop with the current token. In test mode, used by preparePtz, any XML reply
     * counts as success; in normal mode the reply must contain StopResponse. A reply naming no
     * profile fails in both modes. A configuration with neither pan-tilt mode is assumed to
     * support continuous moves, and seeded speeds and ranges are written into that shared config;
     * the test then passes whatever the reply.
     */
    boolean internalPtzStop(boolean bTestOnly) {
        boolean brc = false;
        Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
        String strPtzProfileToken = getPtzToken(pPtzConfig);
        if (strPtzProfileToken == null) {
            brc = false;
        }
        else {
            PtzConfig ptzConfig = pPtzConfig.get();
            if (ptzConfig == null) {
                brc = false;
            }
            else {
                boolean bNoResponseToStop = false;
                if (!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt) {
                    if (!StringUtils.isEmpty(strPtzProfileToken)) {
                        ptzConfig._bHasContinuousPanTilt = true;
                        bNoResponseToStop = true;
                        // With nothing known, pan gets speed 0.10 and range 0 to 1.6 (0.10 times
                        // 16), and tilt gets speed 0.04 and range 0 to 0.4 (0.04 times 10).
                        if (ptzConfig._fDefaultPanSpeed == 0 && ptzConfig._fRangePanMin == 0 && ptzConfig._fRangePanMax == 0) {
                            ptzConfig._fDefaultPanSpeed = 0.10f;
                            ptzConfig._fRangePanMin = 0.0f;
                            ptzConfig._fRangePanMax = ptzConfig._fDefaultPanSpeed * _fDefaultPanRelativeDivisor;
                        }
                        if (ptzConfig._fDefaultTiltSpeed == 0 && ptzConfig._fRangeTiltMin == 0 && ptzConfig._fRangeTiltMax == 0) {
                            ptzConfig._fDefaultTiltSpeed = 0.04f;
                            ptzConfig._fRangeTiltMin = 0.0f;
                            ptzConfig._fRangeTiltMax = ptzConfig._fDefaultTiltSpeed * _fDefaultTiltRelativeDivisor;
                        }
                    }
                }

                String strUrl = _deviceCapConfig._strPtzUrl;
                String strPtz = _bPtzVer20 ? BODY_PTZ_STOP_VER20 : BODY_PTZ_STOP;
                String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz, strPtzProfileToken));

                String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                if (str != null && (str.contains("NoProfile") || str.contains("No Profile"))) {
                    brc = false;
                }
                else if (bTestOnly) {
                    if (bNoResponseToStop) {
                        brc = true;
                    }
                    else if (str != null && str.startsWith("<?xml")) {
                        brc = true;
                    }
                    else {
                        brc = false;
                    }
                }
                else if (str == null || !str.startsWith("<?xml")) {
                    brc = false;
                }
                else {
                    brc = StringUtils.contains(str, "StopResponse");
                    // A ver10 camera that rejects StopRequest gets the same body renamed to Stop.
                    if (!brc && strPtz.contains("StopRequest")) {
                        strPtz = strPtz.replace("StopRequest", "Stop");
                        strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz, strPtzProfileToken));
                        str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                        if (str != null && str.startsWith("<?xml")) {
                            brc = StringUtils.contains(str, "StopResponse");
                        }
                    }
                }
                // After a successful ver20 stop, a second bare stop is sent and its reply is
                // ignored.
                if (!bTestOnly && _bPtzVer20 && brc) {
                    strPtz = _bPtzVer20 ? BODY_PTZ_STOP_VER20_2 : BODY_PTZ_STOP;
                    strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz, strPtzProfileToken));
                    WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                }
            }
        }
        return brc;
    }
    /**
     * Stop used by the key-up handlers, after PTZ preparation.
     */
    boolean ptzStop() {
        boolean ret;
        if (!preparePtz()) {
            ret = false;
        }
        else {
            ret = internalPtzStop(false);
        }
        return ret;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else {
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            PtzConfig ptzConfig = pPtzConfig.get();

            if (ptzConfig == null) {
                brc = false;
            }
            else if (!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt) {
                brc = false;
            }
            else {
                String str = null;
                if (ptzConfig._bHasRelativePanTilt && (!_bPtzVer20 || !ptzConfig._bHasContinuousPanTilt)) {
                    String strBody = _bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;
                    // Example: a span of -1 to 1 gives a pan step of 2/16 = 0.125 and a tilt step
                    // of 2/10 = 0.2.
                    String fX = Float.toString((ptzConfig._fRangePanMax - ptzConfig._fRangePanMin) / _fDefaultPanRelativeDivisor);
                    String fY = Float.toString((ptzConfig._fRangeTiltMax - ptzConfig._fRangeTiltMin) / _fDefaultTiltRelativeDivisor);
                    switch (pan) {
                        case Left: str = String.format(strBody, strPtzProfileToken, "-" + fX, "0", "0"); break;
                        case Right: str = String.format(strBody, strPtzProfileToken, fX, "0", "0"); break;
                        case Up: str = String.format(strBody, strPtzProfileToken, "0", "-" + fY, "0"); break;
                        case Down: str = String.format(strBody, strPtzProfileToken, "0", fY, "0"); break;
                    }
                }
                else if (ptzConfig._bHasContinuousPanTilt) {
                    String strBody = _bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;
                    String fX = Float.toString((ptzConfig._fRangePanMax - ptzConfig._fRangePanMin) / _fDefaultPanContinuousDivisor);
                    String fY = Float.toString((ptzConfig._fRangeTiltMax - ptzConfig._fRangeTiltMin) / _fDefaultTiltContinuousDivisor);
                    // A known default speed overrides the span-based speed; with a span of -1 to 1
                    // and no default, the speed is 2/20 = 0.1.
                    if (ptzConfig._fDefaultPanSpeed > 0.0f) {
                        fX = StringUtils.toString(ptzConfig._fDefaultPanSpeed);
                    }
                    if (ptzConfig._fDefaultTiltSpeed > 0.0f) {
                        fY = StringUtils.toString(ptzConfig._fDefaultTiltSpeed);
                    }
                    switch (pan) {
                        case Left: str = String.format(strBody, strPtzProfileToken, "-" + fX, "0", "0"); break;
                        case Right: str = String.format(strBody, strPtzProfileToken, fX, "0", "0"); break;
                        case Up: str = String.format(strBody, strPtzProfileToken, "0", "-" + fY, "0"); break;
                        case Down: str = String.format(strBody, strPtzProfileToken, "0", fY, "0"); break;
                    }
                }

                if (str != null) {
                    // drop the Zoom element from pan/tilt requests
                    int iZoomTop = StringUtils.indexOf(str, "<Zoom", 0, false);
                    int iZoomBottom = StringUtils.indexOf(str, "/>", iZoomTop, true);
                    str = str.substring(0, iZoomTop) + str.substring(iZoomBottom);
                    String strUrl = _deviceCapConfig._strPtzUrl;
                    String strPost = getSoapEnvelope(getUsername(), getPassword(), str);
                    String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                    if (strXml == null || !strXml.startsWith("<?xml")) {
                        brc = false;
                    }
                    else {
                        brc = StringUtils.contains(strXml, "MoveResponse");
                        // _bUseMediaToken is set before the recursive call, so the retry happens
                        // at most once.
                        if (!brc && !_bUseMediaToken && StringUtils.contains(strXml, "Profile Not Exist")) {
                            _bUseMediaToken = true;
                            brc = panKeyDown(pan);
                        }
                    }
                }
            }
        }
        return brc;
    }
    @Override
    public boolean panKeyUp(PanDirection pan) {
        return ptzStop();
    }
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else {
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            PtzConfig ptzConfig = pPtzConfig.get();
            if (ptzConfig == null) {
                brc = false;
            }
            else if (!ptzConfig._bHasRelativeZoom && !ptzConfig._bHasContinuousZoom) {
                brc = false;
            }
            else {
                String str = null;
                if (ptzConfig._bHasRelativeZoom && (!_bPtzVer20 || !ptzConfig._bHasContinuousZoom)) {
                    String strBody = _bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;
                    String fX = Float.toString((ptzConfig._fRangeZoomMax - ptzConfig._fRangeZoomMin) / _fDefaultZoomRelativeDivisor);
                    switch (dir) {
                        case IN: str = String.format(strBody, strPtzProfileToken, "0", "0", fX); break;
                        case OUT: str = String.format(strBody, strPtzProfileToken, "0", "0", "-" + fX); break;
                    }
                }
                else if (ptzConfig._bHasContinuousZoom) {
                    String strBody = _bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;
                    String fX = Float.toString((ptzConfig._fRangeZoomMax - ptzConfig._fRangeZoomMin) / _fDefaultZoomContinuousDivisor);
                    if (ptzConfig._fDefaultZoomSpeed > 0.0f) {
                        fX = StringUtils.toString(ptzConfig._fDefaultZoomSpeed);
                    }
                    switch (dir) {
                        case IN: str = String.format(strBody, strPtzProfileToken, "0", "0", fX); break;
                        case OUT: str = String.format(strBody, strPtzProfileToken, "0", "0", "-" + fX); break;
                    }
                }

                if (str != null) {
                    String strUrl = _deviceCapConfig._strPtzUrl;
                    String strPost = getSoapEnvelope(getUsername(), getPassword(), str);
                    String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                    if (strXml == null || !strXml.startsWith("<?xml")) {
                        brc = false;
                    }
                    else {
                        brc = StringUtils.contains(strXml, "MoveResponse");
                    }
                }
            }
        }
        return brc;
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        return ptzStop();
    }

    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
        boolean brc = false;
        if (_deviceCapConfig != null && _deviceCapConfig._strRelayOutputToken != null) {
            String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_RELAY_OUTPUT, _deviceCapConfig._strRelayOutputToken, bOn ? "active" : "inactive"));

            String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (str != null && str.startsWith("<?xml")) {
                brc = StringUtils.contains(str, "SetRelayOutputStateResponse");
            }
        }
        return brc;
    }

    @Override
    public String getRtspPlaybackUrl() {
        String ret = getRtspUrl(0, 0, false);
        return ret;
    }

    @Override
    public AudioStub createAudio() {
        AudioStub ret;
        if (_iUseRtspVideo < 0) {
            ret = null;
        }
        else if (_iUseRtspVideo == 1) {
            ret = super.createAudio();
        }
        else {
            ret = new AudioFfmpeg(this, getUsername(), getPassword());
        }
        return ret;
    }

    /**
     * Loads preset tour tokens and names once, retrying with the media token when the reply lacks
     * GetPresetToursResponse. Like getPresets, it stores lists even on failure and reads
     * _deviceCapConfig, so preparePtz must have run first.
     */
    boolean getPresetTours() {
        if (_arrPresetTours == null) {
            ArrayList<Tuple<String, String>> tmpTours = new ArrayList<Tuple<String, String>>();
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESET_TOURS, strPtzProfileToken));
            if (_bPtzVer20) {
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);

            if (!StringUtils.contains(strXml, "GetPresetToursResponse>")) {
                Profile profile = null;
                int iProfileIndex = _bForcePtzToken < 0 ? _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex : _bForcePtzToken-1;
                if (_arrProfiles != null && iProfileIndex >= 0 && iProfileIndex < _arrProfiles.size()) {
                    profile = _arrProfiles.get(iProfileIndex);
                }
                if (profile != null) {
                    strPtzProfileToken = profile._strToken;
                }
                strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESET_TOURS, strPtzProfileToken));
                if (_bPtzVer20) {
                    strPost = strPost.replaceFirst("/ver10/", "/ver20/");
                }
                strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            }

            if (strXml != null && strXml.startsWith("<?xml")) {
                int index = 0;
                for (;;) {
                    index = StringUtils.indexOf(strXml, "PresetTour ", index, true);
                    if (index >= 0) {
                        int index2 = strXml.indexOf("PresetTour>", index);
                        if (index2 >= 0) {
                            String str2 = strXml.substring(index, index2);
                            String strToken = StringUtils.getValueBetween(str2, "token=\"", "\"");
                            String strName = StringUtils.getValueBetween(str2, "Name>", "<");
                            tmpTours.add(new Tuple<String, String>(strToken, strName));
                            continue;
                        }
                    }
                    break;
                }
            }
            _arrPresetTours = new ArrayList<String>();
            _arrPresetTourNames = new ArrayList<String>();
            for (Tuple<String, String> item : tmpTours) {
                _arrPresetTours.add(item.get());
                _arrPresetTourNames.add(item.get2());
            }
        }
        boolean ret = _arrPresetTours != null;
        return ret;
    }
    /**
     * Sends a tour operation such as Start or Stop for the 1-based tour index; an index past the
     * list returns false.
     */
    public boolean operatePresetTour(int iTour, String strOperation) {
        boolean brc = false;
        if (!preparePtz()) {
            brc = false;
        }
        else if (!getPresetTours() || iTour > _arrPresetTours.size()) {
            brc = false;
        }
        else {
            Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
            String strPtzProfileToken = getPtzToken(pPtzConfig);
            String strPresetTourToken = _arrPresetTours.get(iTour-1);
            String strUrl = _deviceCapConfig._strPtzUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_OPERATE_PRESET_TOUR, strPtzProfileToken, strPresetTourToken, strOperation));
            if (_bPtzVer20) {
                strPost = strPost.replaceFirst("/ver10/", "/ver20/");
            }
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "OperatePresetTourResponse");
            }
        }
        return brc;
    }
    /**
     * Returns the video source token of the video profile after PTZ preparation, or null when
     * preparation fails or no profile matches.
     */
    String getVideoSourceToken() {
        String ret = null;
        if (!preparePtz()) {
            ret = null;
        }
        else {
            int iProfileIndex = _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex;
            Profile profile = null;
            if (_arrProfiles != null && iProfileIndex >= 0 && iProfileIndex < _arrProfiles.size()) {
                profile = _arrProfiles.get(iProfileIndex);
            }
            ret = profile == null ? null : profile._strVideoSourceToken;
        }
        return ret;
    }
    /**
     * Reads focus move options for the video source once; the result is cached only on success, so
     * a failed or unsupported reply makes later calls ask again. Assumes _deviceCapConfig is set.
     */
    ImagingConfig getImagingConfig() {
        if (_imagingConfig == null && _deviceCapConfig._strImagingUrl != null) {
            String strVideoSourceToken = getVideoSourceToken();
            if (strVideoSourceToken != null) {
                String strUrl = _deviceCapConfig._strImagingUrl;
                String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_MOVE_OPTIONS, strVideoSourceToken));
                String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
                if (strXml != null && strXml.startsWith("<?xml")) {
                    String strMoveOptions = StringUtils.getValueBetween(strXml, "MoveOptions>", "MoveOptions>");
                    if (strMoveOptions != null) {
                        _imagingConfig = new ImagingConfig();
                        _imagingConfig._strToken = strVideoSourceToken;

                        String strRelative = StringUtils.getValueBetween(strMoveOptions, "Relative>", "Relative>");
                        _imagingConfig._bHasRelativeFocus = strRelative != null;
                        if (_imagingConfig._bHasRelativeFocus) {
                            String strDistance = StringUtils.getValueBetween(strRelative, "Distance>", "Distance>");
                            String strValue = StringUtils.getValueBetween(strDistance, "Min>", "<");
                            _imagingConfig._fRelativeFocusMin = StringUtils.tofloat(strValue, 0.0f);
                            strValue = StringUtils.getValueBetween(strDistance, "Max>", "<");
                            _imagingConfig._fRelativeFocusMax = StringUtils.tofloat(strValue, 1.0f);
                        }

                        String strContinuous = StringUtils.getValueBetween(strMoveOptions, "Continuous>", "Continuous>");
                        _imagingConfig._bHasContinuousFocus = strContinuous != null;
                        if (_imagingConfig._bHasContinuousFocus) {
                            String strSpeed = StringUtils.getValueBetween(strContinuous, "Speed>", "Speed>");
                            String strValue = StringUtils.getValueBetween(strSpeed, "Min>", "<");
                            _imagingConfig._fContinuousFocusMin = StringUtils.tofloat(strValue, 0.0f);
                            strValue = StringUtils.getValueBetween(strSpeed, "Max>", "<");
                            _imagingConfig._fContinuousFocusMax = StringUtils.tofloat(strValue, 1.0f);
                        }
                    }
                }
            }
        }
        return _imagingConfig;
    }
    /**
     * Sends a relative focus move by the given distance; success needs MoveResponse in the reply.
     */
    boolean setFocusRelative(float fRelative) {
        boolean brc = false;
        ImagingConfig imagingConfig = getImagingConfig();
        if (imagingConfig != null) {
            String strRelative = StringUtils.toString(fRelative);
            String strUrl = _deviceCapConfig._strImagingUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_FOCUS_RELATIVE, imagingConfig._strToken, strRelative));
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "MoveResponse");
            }
        }
        return brc;
    }
    /**
     * Starts a continuous focus move at the given signed speed; success needs MoveResponse in the
     * reply.
     */
    boolean setFocusContinuous(float fContinuous) {
        boolean brc = false;
        ImagingConfig imagingConfig = getImagingConfig();
        if (imagingConfig != null) {
            String strContinuous = StringUtils.toString(fContinuous);
            String strUrl = _deviceCapConfig._strImagingUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_FOCUS_CONTINUOUS, imagingConfig._strToken, strContinuous));
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "MoveResponse");
            }
        }
        return brc;
    }
    /**
     * Stops a focus move; success needs StopResponse in the reply.
     */
    boolean stopFocus() {
        boolean brc = false;
        ImagingConfig imagingConfig = getImagingConfig();
        if (imagingConfig != null) {
            String strUrl = _deviceCapConfig._strImagingUrl;
            String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_STOP_FOCUS, imagingConfig._strToken));
            String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
            if (strXml != null && strXml.startsWith("<?xml")) {
                brc = StringUtils.contains(strXml, "StopResponse");
            }
        }
        return brc;
    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        EXTRA_LABEL ret = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
        return ret;
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strExtra) {
        ExtraButtons.EXTRA_LABEL[] ret = null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strExtra)) {
            ret = g_extraLabelsPatrol;
        }
        return ret;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL buttonLabel) {
        boolean brc = false;
        switch (buttonLabel) {
            case FOCUS_DECR:
            case FOCUS_INCR:
                ImagingConfig imagingConfig = getImagingConfig();
                if (imagingConfig != null) {
                    if (imagingConfig._bHasRelativeFocus) {
                        float fRelative = Math.abs(imagingConfig._fRelativeFocusMax - imagingConfig._fRelativeFocusMin) / 10.0f;
                        if (EXTRA_LABEL.FOCUS_DECR.equals(buttonLabel)) {
                            fRelative = -fRelative;
                        }
                        brc = setFocusRelative(fRelative);
                    }
                    else if (imagingConfig._bHasContinuousFocus) {
                        float fContinuous = Math.abs(imagingConfig._fContinuousFocusMax - imagingConfig._fContinuousFocusMin) / 10.0f;
                        if (EXTRA_LABEL.FOCUS_DECR.equals(buttonLabel)) {
                            fContinuous = -fContinuous;
                        }
                        brc = setFocusContinuous(fContinuous);
                    }
                }
                break;
            case PATROL:
                brc = operatePresetTour(1, "Start");
                break;
            case STOP:
                brc = operatePresetTour(1, "Stop");
                break;
        }
        return brc;
    }

    @Override
    public boolean extraButtonKeyUp(EXTRA_LABEL buttonLabel) {
        boolean brc = false;
        switch (buttonLabel) {
            case FOCUS_DECR:
            case FOCUS_INCR:
                ImagingConfig imagingConfig = getImagingConfig();
                if (imagingConfig != null) {
                    if (imagingConfig._bHasContinuousFocus) {
                        brc = stopFocus();
                    }
                }
                break;
        }
        return brc;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return !StringUtils.isEmpty(m_strCamInstance);
    }
}
