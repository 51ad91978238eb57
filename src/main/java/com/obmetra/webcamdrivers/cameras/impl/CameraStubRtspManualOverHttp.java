/*
 * Streams video and audio from a camera using RTSP tunnelled over HTTP or HTTPS. connectRtsp opens
 * a GET connection that receives every RTSP response and the interleaved RTP packets, plus a POST
 * connection that carries base64-encoded RTSP commands; both carry the same x-sessioncookie. It
 * then runs OPTIONS, DESCRIBE, SETUP and PLAY in that order. getBitmap connects on demand, reads
 * packets from the GET stream and assembles H.264, H.265, MPEG-4 or RTP/JPEG frames into a bitmap,
 * while audio packets reach handleAudio through the reader callback. disconnect sends TEARDOWN and
 * closes both sockets, and the session fields it resets are shared by all of these methods.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.mpeg4.RtpJpegDecode;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Camera driver that takes a user-entered URL; its fields hold the tunnel sockets, the RTSP
 * session and the negotiated codecs between calls to connect, getBitmap and disconnect.
 */
public class CameraStubRtspManualOverHttp extends CameraStubMpeg4 implements RtspUtils.RtspAudioCallback {
    public final static String CAMERA_GENERIC_RTSP_HTTP_MANUAL = " Generic RTSP over HTTPS";
    static final int CAPABILITIES = 4097;
    public static final String TAG = CameraStubRtspManualOverHttp.class.getSimpleName();
    /**
     * Provider for this driver: it reports the GENERIC_URL protocol, so the user supplies the
     * complete URL, and it returns the hint text shown for that entry.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.GENERIC_URL;
        }

        @Override
        public String getComment() {
            return  "Enter the full RTSP over HTTPS URL (eg. https://x.com:80/media.sdp). " +
                    "Lower resolution/framerate if video/audio stutters.";
        }
    }
    /**
     * When set, connectRtsp's failure path records the media port on this object instead of one
     * looked up from the URL root and this class.
     */
    HostInfo _trueHostInfo;

    public CameraStubRtspManualOverHttp(CameraProviderInterface provider, String strUrlRoot, String strUsername,
            String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    public void setTrueHostInfo(HostInfo trueHostInfo) {
        _trueHostInfo = trueHostInfo;
    }

    /**
     * Size of the frame assembly buffer in kilobytes; getBitmap asks for this times 1024 bytes, so
     * 400 gives 409600 bytes, and a frame that would overflow it once parameter sets are prepended
     * ends the read loop without a bitmap.
     */
    int _iImageBufferKiloBytes = 400;
    /**
     * Counts lostFocus calls while the connection is being kept until logout; disconnect resets it
     * to zero.
     */
    protected int _iLostFocusCount;
    /**
     * STATE_PLAYING is set only after PLAY returns 200, and disconnect sends TEARDOWN only in that
     * state.
     */
    public enum STATE {
        STATE_DISCONNECTED,
        STATE_PLAYING,
    }

    /**
     * Upper bound on packets read in one getBitmap call before it gives up and returns null;
     * setAudioMode raises it to Integer.MAX_VALUE so that only cancellation, stopped audio, a read
     * failure or a frame ends the loop.
     */
    int _iPacketsBeforeGivingUpOnVideo = 150;
    /**
     * Number of predicted frames getBitmap decodes without grabbing on an already open connection;
     * it is copied into a local counter at the start of every call.
     */
    int _iSkipPFrames = 0;
    boolean _bAudioMode;
    boolean _bAudioModeDecodeVideo;
    boolean _bGetAudio = true;
    /**
     * When true and no audio object exists yet, the audio SETUP is skipped but _audioFormat stays
     * set; getBitmap's finally block later reconnects once _audio exists so that audio can then be
     * set up.
     */
    boolean _bDelayAudioStart = true;
    /**
     * Which connection variant (0, 1 or 2) last reached PLAY; -1 until one succeeds, after which
     * connect reuses it and disconnect picks the TEARDOWN path from it.
     */
    int _iRetryType = -1;
    boolean _bSendHost = true;
    /**
     * True only for variant 2: each RTSP command then travels in its own POST on a freshly opened
     * control socket with an exact Content-Length, instead of being appended to the body of one
     * long POST.
     */
    boolean _bNewPostPerCmd;
    /**
     * Chosen in connectRtsp from a capability, an option and the network speed; when true,
     * getBitmap keeps the stream open while invisible and lostFocus disconnects only on the second
     * call.
     */
    boolean _bKeepConnectionUntilLogout;
    boolean _bSupportsAudioBackChannel = false;

    public void setSupportsAudioBackChannel(boolean bSupportsAudioBackChannel) {
        _bSupportsAudioBackChannel = bSupportsAudioBackChannel;
    }

    public int getImageBufferKiloBytes() {
        return _iImageBufferKiloBytes;
    }

    public void setImageBufferKiloBytes(int iKiloBytes) {
        _iImageBufferKiloBytes = iKiloBytes;
    }

    public void setPacketsBeforeGivingUpOnVideo(int iPackets) {
        _iPacketsBeforeGivingUpOnVideo = iPackets;
    }

    public void setSkipPFrames(int iSkip) { _iSkipPFrames = iSkip; }

    /**
     * bGetAudio gates whether audio streams are looked for in the SDP at all; bDelayAudioStart is
     * described on its field.
     */
    public void setAudioSettings(boolean bGetAudio, boolean bDelayAudioStart) {
        _bGetAudio = bGetAudio;
        _bDelayAudioStart = bDelayAudioStart;
    }

    /**
     * Switches to audio-focused streaming: video is decoded only if bRetrieveVideo is true, the
     * packet limit becomes unbounded and audio is set up at once rather than delayed.
     */
    public void setAudioMode(boolean bRetrieveVideo) {
        _bAudioMode = true;
        _bAudioModeDecodeVideo = bRetrieveVideo;
        _iPacketsBeforeGivingUpOnVideo = Integer.MAX_VALUE;
        _bDelayAudioStart = false;
    }

    /**
     * Hook whose result is passed as the extra path argument to the digest cache for every RTSP
     * command; this class supplies null.
     */
    protected String getForceRtspCmdDigestPath(String strRtspCmdUrl) {
        return null;
    }

    /**
     * Hook applied to every computed Digest value before it goes into an RTSP Authorization
     * header; here the value passes through unchanged.
     */
    protected String filterDigestResponse(String strDigestResponse) {
        return strDigestResponse;
    }

    /**
     * The screen size and visibility are not used here; the URL root is converted with
     * convertHttpUrlToRtspHttp.
     */
    protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl = getUrlRoot();
        return convertHttpUrlToRtspHttp(strUrl);
    }

    public static String convertHttpUrlToRtspHttp(String strHttpUrl) {
        String output = strHttpUrl;
        output = WebCamUtils.replaceDefaultPort(output, -1);
        output = output.replaceFirst("https://", "rtsps://");
        output = output.replaceFirst("http://", "rtsp://");
        return output;
    }

    /**
     * The OPTIONS path, and also the GET_PARAMETER path in sendKeepAlive, is the part of the URL
     * returned by WebCamUtils.getUrlPathAndBeyond.
     */
    protected String getRtspOptionsPath(final String strRtspHttpUrl) {
        String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        return strRtspCmdPath;
    }

    protected String getRtspDescribePath(final String strRtspHttpUrl) {
        String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        return strRtspCmdPath;
    }

    protected String getRtspSetupPath(final String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase, String strTrackPath) {
        String strRtspCmdPath;
        if (strContentBase != null)
            strRtspCmdPath = strContentBase;
        else if (bFullRtspUrl)
            strRtspCmdPath = strRtspHttpUrl;
        else
            strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        if (!StringUtils.isEmpty(strTrackPath)) {
            if (strTrackPath.contains("://"))
                strRtspCmdPath = strTrackPath;
            else {
                if (!strRtspCmdPath.endsWith("/"))
                    strRtspCmdPath += "/";
                strRtspCmdPath += strTrackPath;
            }
        }
        return strRtspCmdPath;
    }

    /**
     * Same base precedence as getRtspSetupPath but with no track, so PLAY targets the whole
     * presentation.
     */
    protected String getRtspPlayPath(final String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
        String strRtspCmdPath;
        if (strContentBase != null)
            strRtspCmdPath = strContentBase;
        else if (bFullRtspUrl)
            strRtspCmdPath = strRtspHttpUrl;
        else
            strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        return strRtspCmdPath;
    }

    /**
     * Same base precedence as getRtspPlayPath; disconnect passes true for bFullRtspUrl only when
     * variant 1 was the one that connected.
     */
    protected String getRtspTeardownPath(final String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
        String strRtspCmdPath = null;
        if (strContentBase != null)
            strRtspCmdPath = strContentBase;
        else if (bFullRtspUrl)
            strRtspCmdPath = strRtspHttpUrl;
        else
            strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        return strRtspCmdPath;
    }

    /**
     * _sControl is the POST side that carries commands; _sData is the GET side on which every RTSP
     * response and every RTP packet arrives, and a non-null _sData is what connect and getBitmap
     * treat as being connected.
     */
    Socket _sControl;
    Socket _sData;
    /**
     * Content-Base header from the DESCRIBE response, or null when the server sent none; SETUP,
     * PLAY and TEARDOWN paths prefer it over the URL.
     */
    String _strContentBase;
    /**
     * Once set it survives later connects and switches every Authorization header from Basic to
     * Digest. It holds either the raw HTTP header block of a 401 or a synthesized
     * "WWW-Authenticate: ..." line taken from an RTSP 401.
     */
    String _strDigestResponseHeaders;

    /**
     * Sends GET_PARAMETER so the server keeps the session alive; every exception is swallowed, so
     * a failed keep-alive surfaces only as a later read failure in getBitmap.
     */
    protected void sendKeepAlive(String strRtspHttpUrl) {
        try {
            String strRtspQueryPath = getRtspOptionsPath(strRtspHttpUrl);
            RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("GET_PARAMETER", strRtspQueryPath);
            // Built against the shared _rtspState, the same object used for every command since
            // OPTIONS, so it carries that session's state, including the id set by
            // extractSessionId.
            String strRtspRequest = request.getRequestAsString(_rtspState);
            // Commands sent through the tunnel are base64-encoded; in new-POST mode the
            // Content-Length must therefore be the length of this encoded text, not of the raw
            // command.
            strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());
            OutputStream osControl = null;
            if (_bNewPostPerCmd) {
                Ptr<String> pHost = new Ptr<String>();
                Ptr<Integer> pPort = new Ptr<Integer>();
                Ptr<Boolean> pSsl = new Ptr<Boolean>();
                WebCamUtils.getHostAndPortFromUrl(strRtspHttpUrl, -1, pHost, pPort, pSsl);

                StringBuilder buf = new StringBuilder();
                appendPostRequest(buf,
                        pHost.get(), pPort.get(), strRtspQueryPath, strRtspRequest.length());

                // The previous POST socket is closed before a fresh one is opened, so only one
                // control connection exists at a time.
                CloseUtils.close(_sControl);
                _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                        pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                // After cancellation nothing is written and the fresh socket stays in _sControl
                // for disconnect to close.
                if (WebCamUtils.isThreadCancelled())
                    return;
                osControl = _sControl.getOutputStream();
                osControl.write(buf.toString().getBytes());
            }

            // In the default mode this appends to the body of the long-lived POST opened by
            // connectRtsp; in new-POST mode it is the body of the POST whose headers were written
            // just above.
            osControl = _sControl.getOutputStream();
            osControl.write(strRtspRequest.getBytes());
        }
        catch (Exception ignore) {
        }
    }

    STATE _state;
    public STATE getState() {
        return _state;
    }

    /**
     * Recreated at the start of every connection attempt before OPTIONS, so no session state
     * carries over from a failed variant.
     */
    RtspUtils.RtspState _rtspState;
    /**
     * Interleaved channel numbers of the video and audio RTP streams, -1 when that stream was not
     * set up; getBitmap casts them to bytes to tell packets apart.
     */
    int _iVideoTransportId;
    int _iAudioTransportId;
    long _lastHeartBeat;
    /**
     * Keep-alive interval in milliseconds; -1 disables keep-alives until a Session header carrying
     * a timeout sets it.
     */
    int _iKeepAliveMillis = -1;

    /**
     * Stores the session id in rtspState and returns true when a Session header exists. For
     * "AB12;timeout=60" the id becomes "AB12" and the interval 60 / 2 * 1000 = 30000 ms; with
     * integer division, timeout=45 gives 22000 ms, and an unparsable value falls back to 60. A
     * semicolon at index 0 is ignored, so the whole header becomes the id.
     */
    boolean extractSessionId(RtspUtils.RtspResponse response, RtspUtils.RtspState rtspState) {
        boolean output = false;
        String strRtspSession = response.getFirstResponseHeader("Session");
        if (strRtspSession != null) {
            int iSemicolon = strRtspSession.indexOf(';');
            if (iSemicolon > 0) {
                // The slice still starts with the semicolon, which the next step removes only if
                // something follows it.
                String strTimeout = strRtspSession.substring(iSemicolon);
                strRtspSession = strRtspSession.substring(0, iSemicolon);
                if (strTimeout.length() > 1) {
                    strTimeout = strTimeout.substring(1);
                    // Spaces are removed first so that "; timeout = 60" is still found under the
                    // key "timeout=".
                    strTimeout = strTimeout.replaceAll(" ", "");
                    strTimeout = StringUtils.getValueBetween(strTimeout, "timeout=", null);
                    if (strTimeout != null) {
                        int iTimeout = StringUtils.toint(strTimeout, 60);
                        _iKeepAliveMillis = iTimeout / 2 * 1000;
                    }
                }
            }
            rtspState.setSessionId(strRtspSession);
            output = true;
        }
        return output;
    }

    /**
     * Returns the first interleaved channel from the Transport header, or -1.
     * "RTP/AVP/TCP;unicast;interleaved=2-3" has ";" appended, yields "2-3", is cut at "-" and
     * parses to 2.
     */
    int extractTransportId(RtspUtils.RtspResponse response) {
        int output = -1;
        String strRtspTransport = response.getFirstResponseHeader("Transport");
        if (strRtspTransport != null && !strRtspTransport.endsWith(";"))
            strRtspTransport += ";";
        strRtspTransport = StringUtils.getValueBetween(strRtspTransport, "interleaved=", ";");
        if (strRtspTransport != null) {
            int iTo = strRtspTransport.indexOf('-');
            if (iTo >= 0) {
                strRtspTransport = strRtspTransport.substring(0, iTo);
            }
            output = StringUtils.toint(strRtspTransport, -1);
        }
        return output;
    }

    /**
     * Shared by the GET and every POST so the server can pair the two connections; it is kept
     * across attempts except for variant 2, which clears it so a new one is generated.
     */
    String _strXSessionCookie;

    /**
     * Writes the HTTP headers of a control POST, ending with the blank line, so the caller must
     * write exactly iContentLength bytes of encoded commands as the body. Digest credentials are
     * recomputed for method POST from the cached challenge on each call; without a challenge a
     * Basic header is added only when WebCamUtils returns an encoding.
     */
    void appendPostRequest(StringBuilder buf,
                           String strIp, int iPort, String strHttpQueryPath, int iContentLength) {
        buf.append("POST ").append(strHttpQueryPath).append(" HTTP/1.1\r\n");
        buf.append("User-Agent: Lavf54.6.100\r\n");
        buf.append("Accept: */*\r\n");
        buf.append("Connection: close\r\n");
        if (_bSendHost) {
            // Port 80 is left out of Host, so port 8080 gives "Host: cam:8080" while port 80 gives
            // "Host: cam".
            buf.append("Host: ").append(strIp).append((iPort == 80) ? "" : ":" + iPort).append("\r\n");
        }
        buf.append("x-sessioncookie: ").append(_strXSessionCookie).append("\r\n");
        buf.append("Content-Type: application/x-rtsp-tunnelled\r\n");
        buf.append("Pragma: no-cache\r\n");
        buf.append("Cache-Control: no-cache\r\n");
        buf.append(String.format("Content-Length: %d\r\n", iContentLength));
        buf.append("Expires: Sun, 9 Jan 1972 00:00:00 GMT\r\n");
        if (_strDigestResponseHeaders != null) {
            String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                    _strRtspHttpUrl, getUsername(), getPassword(), "POST", _strDigestResponseHeaders);
            String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
            buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
        }
        else {
            String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
            if (encoding != null)
                buf.append("Authorization: Basic ").append(encoding).append("\r\n");
        }
        buf.append("\r\n");
    }

    /**
     * Runs one attempt with the given variant: 0 uses paths only, 1 uses full URLs in RTSP
     * commands with DESCRIBE sent to the rtsp form of the URL, and 2 opens a new POST per command
     * with a fresh cookie. It returns true only after PLAY answers 200; every other outcome,
     * including an exception, reaches the finally block, which calls disconnect. connect calls it
     * only while _sData is null.
     */
    boolean connectRtsp(int iRetryType, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        boolean output = false;
        Ptr<String> pHost = new Ptr<String>();
        Ptr<Integer> pPort = new Ptr<Integer>();
        Ptr<Boolean> pSsl = new Ptr<Boolean>();
        try {
            if (_sData != null) {
                return output;
            }
            // Reset on every attempt so a failed variant 2 does not leave the next attempt in
            // new-POST mode.
            _bNewPostPerCmd = false;
            switch (iRetryType) {
                case 2:
                    _bNewPostPerCmd = true;
                    _strXSessionCookie = null;
                    break;
            }
            if (!hasCapability(2048) && isOptionSet(32L) && NetworkUtils.wasHasSpeed())
                _bKeepConnectionUntilLogout = true;
            else
                _bKeepConnectionUntilLogout = false;

            // The connection URL is recomputed on every attempt; null or cancellation ends the
            // attempt before any socket is opened.
            _strRtspHttpUrl = getRtspHttpUrl(iScreenWidth, iScreenHeight, bIsVisible);
            if (_strRtspHttpUrl == null || WebCamUtils.isThreadCancelled()) {
                return false;
            }
            WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, pHost, pPort, pSsl);
            // the same cookie ties the GET (data) and POST (control) connections together
            if (_strXSessionCookie == null)
                _strXSessionCookie = Long.toString(Math.abs(new SecureRandom().nextLong()));
            StringBuilder buf = new StringBuilder();
            String strHttpQueryPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);

            // The GET side has no body; it declares that it accepts the tunnelled content type and
            // stays open to stream RTSP responses and RTP data back.
            buf.append("GET ").append(strHttpQueryPath).append(" HTTP/1.1\r\n");
            buf.append("User-Agent: Lavf54.6.100\r\n");
            buf.append("Range: bytes=0-\r\n");
            buf.append("Connection: close\r\n");
            if (_bSendHost) {
                buf.append("Host: ").append(pHost.get()).append((pPort.get() == 80) ? "" : ":" + pPort.get())
                        .append("\r\n");
            }
            buf.append("x-sessioncookie: ").append(_strXSessionCookie).append("\r\n");
            buf.append("Accept: application/x-rtsp-tunnelled\r\n");
            buf.append("Pragma: no-cache\r\n");
            buf.append("Cache-Control: no-cache\r\n");

            // The headers without Authorization are kept so that a digest retry can rebuild the
            // request with only the new Authorization line.
            String strWithoutAuth = buf.toString();
            // A challenge kept from an earlier connect lets the first GET answer it at once
            // instead of first drawing a 401.
            if (_strDigestResponseHeaders != null) {
                String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                        _strRtspHttpUrl, getUsername(), getPassword(), "GET", _strDigestResponseHeaders);
                String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
            }
            else {
                String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                if (encoding != null)
                    buf.append("Authorization: Basic ").append(encoding).append("\r\n");
            }

            buf.append("\r\n");

            // The data connection is opened and authenticated before any control connection, so
            // the RTSP commands sent later have a return channel.
            _sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                    pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
            if (WebCamUtils.isThreadCancelled())
                return false;
            java.io.InputStream isData = _sData.getInputStream();
            OutputStream osData = _sData.getOutputStream();
            osData.write(buf.toString().getBytes());
            int iStatusCode;
            String strResponseHeaders;
            iStatusCode = WebCamUtils.readStatusCode(isData);
            strResponseHeaders = WebCamUtils.readResponseHeaders(isData);
            // Only one digest retry happens, and only when no challenge was stored yet and the
            // server offers Digest; the retry uses a new socket. A second 401, or a first 401
            // without a Digest offer, is recorded as the last URL response and ends the attempt.
            if (iStatusCode == 401) {
                if (_strDigestResponseHeaders == null && !WebCamUtils.isThreadCancelled() &&
                        StringUtils.contains(strResponseHeaders, "WWW-Authenticate: Digest")) {
                    _strDigestResponseHeaders = strResponseHeaders;
                    CloseUtils.close(_sData);
                    _sData = null;
                    buf.setLength(0);
                    buf.append(strWithoutAuth);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                            _strRtspHttpUrl, getUsername(), getPassword(), "GET", _strDigestResponseHeaders);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
                    buf.append("\r\n");

                    _sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                            pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                    if (WebCamUtils.isThreadCancelled())
                        return false;
                    isData = _sData.getInputStream();
                    osData = _sData.getOutputStream();
                    osData.write(buf.toString().getBytes());
                    iStatusCode = WebCamUtils.readStatusCode(isData);
                    strResponseHeaders = WebCamUtils.readResponseHeaders(isData);
                }
                if (iStatusCode == 401) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return false;
                }
            }

            if (WebCamUtils.isThreadCancelled()) {
                return false;
            }

            // The same builder is reused for the control POST; the GET request has already been
            // sent.
            buf.setLength(0);
            _rtspState = new RtspUtils.RtspState();

            // The first POST always declares 32767 bytes, so in the default mode every later
            // command can be appended to this one body without new headers.
            appendPostRequest(buf,
                    pHost.get(), pPort.get(), strHttpQueryPath, 32767);

            String strRtspQueryPath = getRtspOptionsPath(_strRtspHttpUrl);
            RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
            String strRtspRequest = request.getRequestAsString(_rtspState);
            strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());
            buf.append(strRtspRequest);
            // The OPTIONS command goes out as the start of the POST body; its reply is read from
            // the GET stream, not from this socket.
            _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                    pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
            if (WebCamUtils.isThreadCancelled())
                return false;
            OutputStream osControl = _sControl.getOutputStream();
            osControl.write(buf.toString().getBytes());

            boolean bRtspCmdsRequireAuth = false;

            // RTSP replies are parsed from the data stream in request order, so each command is
            // sent and its reply read before the next command is built.
            RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData);
            // An RTSP-level 401 marks all later commands as needing credentials. A missing or
            // non-Digest challenge is answered with Basic only when an encoding exists; otherwise
            // the 401 stays in response and the status check below ends the attempt.
            if (response != null && response.getStatusCode() == 401) {
                bRtspCmdsRequireAuth = true;
                String strAuthRequest = response.getFirstResponseHeader("WWW-Authenticate");
                if (strAuthRequest == null || !strAuthRequest.startsWith("Digest ")) {
                    request = new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
                    String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                    if (encoding != null) {
                        request.addRequestHeader("Authorization", "Basic " + encoding);
                        strRtspRequest = request.getRequestAsString(_rtspState);
                        strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                        if (_bNewPostPerCmd) {
                            buf.setLength(0);
                            appendPostRequest(buf,
                                    pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                            CloseUtils.close(_sControl);
                            _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                                    pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                            if (WebCamUtils.isThreadCancelled())
                                return false;
                            osControl = _sControl.getOutputStream();
                            osControl.write(buf.toString().getBytes());
                        }
                        osControl.write(strRtspRequest.getBytes());

                        response = RtspUtils.RtspResponse.readResponse(isData);
                    }
                }
                else {
                    // The challenge is wrapped as a header line so DigestAuthUtils can parse it
                    // like an HTTP header block; it replaces any HTTP-level challenge, and later
                    // POST headers are then computed from it too.
                    _strDigestResponseHeaders = "WWW-Authenticate: " + strAuthRequest + "\r\n";
                    request = new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
                    String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                            strRtspQueryPath, getUsername(), getPassword(), "OPTIONS", _strDigestResponseHeaders, strUpdatedPath);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                    strRtspRequest = request.getRequestAsString(_rtspState);
                    strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                    if (_bNewPostPerCmd) {
                        buf.setLength(0);
                        appendPostRequest(buf,
                                pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                        CloseUtils.close(_sControl);
                        _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                                pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                        if (WebCamUtils.isThreadCancelled())
                            return false;
                        osControl = _sControl.getOutputStream();
                        osControl.write(buf.toString().getBytes());
                    }
                    osControl.write(strRtspRequest.getBytes());

                    response = RtspUtils.RtspResponse.readResponse(isData);
                }
            }
            // OPTIONS must end with 200, either at once or after the single authenticated retry.
            if (response == null || response.getStatusCode() != 200) {
                return false;
            }
            if (WebCamUtils.isThreadCancelled())
                return false;

            strRtspQueryPath = getRtspDescribePath(_strRtspHttpUrl);
            switch (iRetryType) {
                case 1:
                    strRtspQueryPath = _strRtspHttpUrl.replaceFirst("rtsps://", "rtsp://");
                    break;
            }

            request = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
            request.addRequestHeader("Accept", "application/sdp");
            // Credentials are added only when OPTIONS was challenged: Digest when a challenge is
            // stored, otherwise Basic when an encoding exists.
            if (bRtspCmdsRequireAuth) {
                if (_strDigestResponseHeaders != null) {
                    String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                            strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE", _strDigestResponseHeaders, strUpdatedPath);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                }
                else {
                    String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                    if (encoding != null)
                        request.addRequestHeader("Authorization", "Basic " + encoding);
                }
            }
            strRtspRequest = request.getRequestAsString(_rtspState);
            strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());
            if (_bNewPostPerCmd) {
                buf.setLength(0);
                appendPostRequest(buf,
                        pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                CloseUtils.close(_sControl);
                _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                        pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                if (WebCamUtils.isThreadCancelled())
                    return false;
                osControl = _sControl.getOutputStream();
                osControl.write(buf.toString().getBytes());
            }
            osControl.write(strRtspRequest.getBytes());

            response = RtspUtils.RtspResponse.readResponse(isData);

            // DESCRIBE may be challenged even when OPTIONS was not; only a Digest challenge is
            // retried here, so a Basic challenge leaves the 401 and the check below fails.
            if (response != null && response.getStatusCode() == 401) {
                bRtspCmdsRequireAuth = true;
                String strAuthRequest = response.getFirstResponseHeader("WWW-Authenticate");
                if (strAuthRequest != null && strAuthRequest.startsWith("Digest ")) {
                    _strDigestResponseHeaders = "WWW-Authenticate: " + strAuthRequest + "\r\n";

                    request = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
                    request.addRequestHeader("Accept", "application/sdp");
                    String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                            strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE", _strDigestResponseHeaders, strUpdatedPath);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                    strRtspRequest = request.getRequestAsString(_rtspState);
                    strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                    if (_bNewPostPerCmd) {
                        buf.setLength(0);
                        appendPostRequest(buf,
                                pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                        CloseUtils.close(_sControl);
                        _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                                pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                        if (WebCamUtils.isThreadCancelled())
                            return false;
                        osControl = _sControl.getOutputStream();
                        osControl.write(buf.toString().getBytes());
                    }
                    osControl.write(strRtspRequest.getBytes());

                    response = RtspUtils.RtspResponse.readResponse(isData);
                }
            }
            // DESCRIBE must return 200 with an SDP body; an empty body or SDP that cannot be
            // parsed ends the attempt.
            if (response == null || response.getStatusCode() != 200 || response.getContent() == null) {
                return false;
            }
            if (WebCamUtils.isThreadCancelled())
                return false;

            _strContentBase = response.getFirstResponseHeader("Content-Base");
            RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(response.getContent());
            if (sdp == null)
                return false;
            String strVideoControlPath = null;
            // Video is looked for unless audio mode was entered without video decoding.
            if (!_bAudioMode || (_bAudioMode && _bAudioModeDecodeVideo)) {
                int iVideoStream = sdp.getFirstStreamIndex(false, true);
                if (iVideoStream >= 0) {
                    _videoSdp = sdp.getStreams().get(iVideoStream);
                    strVideoControlPath = _videoSdp.getFirstAttribute("CONTROL");
                    int iVideoPayloadType = _videoSdp.getPayloadType();
                    // Static payload type 26 is RTP/JPEG; for types above 34 the codec is read
                    // from the rtpmap name, and setCodec is called for H.264 and H.265 only when
                    // no codec is initialised yet.
                    if (iVideoPayloadType == 26) {
                        _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_JPEG;
                    } else if (iVideoPayloadType > 34) {
                        String strRtpMap = _videoSdp.getFirstAttribute("RTPMAP");
                        if (StringUtils.contains(strRtpMap, "H264")) {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
                            if (!isCodecInited())
                                setCodec(0, 0);
                        } else if (StringUtils.contains(strRtpMap, "MP4V-ES")) {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4;
                        } else if (StringUtils.contains(strRtpMap, "H265")) {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H265;
                            if (!isCodecInited())
                                setCodec(4, 0);
                        }
                    }
                    // A video stream the code does not recognise, such as payload 96 mapped to
                    // another codec name or a static type from 27 to 34, fails the whole attempt
                    // rather than continuing with audio only.
                    if (_videoFormat == null)
                        return false;
                }
            }
            // Audio state is cleared every attempt so that an earlier connect's format cannot leak
            // into this one.
            String strAudioControlPath = null;
            _audioSdp = null;
            _audioFormat = null;
            // Audio is negotiated only when the view is visible or the connection is kept until
            // logout, audio is wanted, and the provider has capability 4096.
            if ((bIsVisible || _bKeepConnectionUntilLogout) && _bGetAudio && hasCapability(4096)) {
                int iAudioStream = sdp.getFirstStreamIndex(true, false);
                if (iAudioStream >= 0) {
                    RtspUtils.SdpResponse.Stream audioSdp = sdp.getStreams().get(iAudioStream);
                    String strFmtp = audioSdp.getFirstAttribute("FMTP");
                    int iAudioPayloadType = audioSdp.getPayloadType();
                    // Static payload type 0 maps to G711 and type 8 to G711a; above 34 the rtpmap
                    // name selects G.726 at 24 or 32 kbit/s, AMR or AAC, and any other name leaves
                    // audio off.
                    if (iAudioPayloadType == 0) {
                        _audioSdp = audioSdp;
                        _audioFormat = AudioPushBlocks.ENCODING.G711;
                        strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                    } else if (iAudioPayloadType == 8) {
                        _audioSdp = audioSdp;
                        _audioFormat = AudioPushBlocks.ENCODING.G711a;
                        strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                    } else if (iAudioPayloadType > 34) {
                        String strRtpMap = audioSdp.getFirstAttribute("RTPMAP");
                        if (StringUtils.contains(strRtpMap, "G726-24")) {
                            _audioSdp = audioSdp;
                            _audioFormat = AudioPushBlocks.ENCODING.G726_24K;
                            strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                        }
                        else if (StringUtils.contains(strRtpMap, "G726-32")) {
                            _audioSdp = audioSdp;
                            _audioFormat = AudioPushBlocks.ENCODING.G726_32K;
                            strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                        }
                        else if (StringUtils.contains(strRtpMap, "AMR/")) {
                            _audioSdp = audioSdp;
                            _audioFormat = AudioPushBlocks.ENCODING.AMR_NB;
                            // A trailing "/" is ensured so the rate can be cut between "AMR/" and
                            // "/": "97 AMR/8000/1" becomes "97 AMR/8000/1/" and yields 8000, and
                            // "AMR/8000" also yields 8000.
                            if (!strRtpMap.endsWith("/"))
                                strRtpMap += "/";
                            _iSampleRate = StringUtils.toint(StringUtils.getValueBetween(strRtpMap,
                                    "AMR/", "/"));
                            strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                        }
                        else if (strRtpMap != null && StringUtils.contains(strRtpMap.toLowerCase(), "mpeg4-generic/") &&
                                StringUtils.contains(strFmtp, "mode=AAC-hbr")) {
                            _audioSdp = audioSdp;
                            _audioFormat = AudioPushBlocks.ENCODING.AAC;
                            // AAC settings come from the fmtp line: the hex config gives channels
                            // and sample rate, failure to parse it ends the attempt, and bits per
                            // sample is bitrate divided by rate, so bitrate=64000 at 16000 Hz
                            // gives 4; without both values the previous default stays.
                            if (!strFmtp.endsWith(";"))
                                strFmtp += ";";
                            String strConfig = StringUtils.getValueBetween(strFmtp, "config=", ";");
                            Ptr<Integer> pChannels = new Ptr<>();
                            Ptr<Integer> pSampleRate = new Ptr<>();
                            _extraData = RtspUtils.getAacConfigInfo(strConfig, pChannels, pSampleRate, null);
                            if (_extraData == null)
                                return false;
                            _iChannels = pChannels.get();
                            _iSampleRate = pSampleRate.get();
                            int iBitRate = StringUtils.toint(StringUtils.getValueBetween(strFmtp, "bitrate=", ";"));
                            if (_iSampleRate > 0 && iBitRate > 0)
                                _iBitsPerSample = iBitRate / _iSampleRate;
                            strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
                        }
                    }
                }
            }

            // Audio mode is useless without a recognised audio format, so the attempt fails here.
            if (_audioFormat == null && _bAudioMode)
                return false;

            strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, false, _strContentBase, strVideoControlPath);

            switch (iRetryType) {
                case 1:
                    strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, true, _strContentBase, strVideoControlPath);
                    break;
            }

            // Video asks for channels 0 and 1; if the reply's Transport header names another
            // channel, that one is kept and the audio channels are placed after it.
            _iVideoTransportId = -1;
            if (_videoSdp != null) {
                _iVideoTransportId = 0;
                request = new RtspUtils.RtspRequest("SETUP", strRtspQueryPath);
                request.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" +
                        _iVideoTransportId + "-" + (_iVideoTransportId + 1));
                if (bRtspCmdsRequireAuth) {
                    if (_strDigestResponseHeaders != null) {
                        String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                        String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                                strRtspQueryPath, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strUpdatedPath);
                        String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                        strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                        request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                    }
                    else {
                        String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                        if (encoding != null)
                            request.addRequestHeader("Authorization", "Basic " + encoding);
                    }
                }
                strRtspRequest = request.getRequestAsString(_rtspState);
                strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                if (_bNewPostPerCmd) {
                    buf.setLength(0);
                    appendPostRequest(buf,
                            pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                    CloseUtils.close(_sControl);
                    _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                            pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                    if (WebCamUtils.isThreadCancelled())
                        return false;
                    osControl = _sControl.getOutputStream();
                    osControl.write(buf.toString().getBytes());
                }

                osControl.write(strRtspRequest.getBytes());

                // The video SETUP must succeed; its Session header gives the id used by every
                // later command and may set the keep-alive interval.
                response = RtspUtils.RtspResponse.readResponse(isData);
                if (response == null || response.getStatusCode() != 200) {
                    return false;
                }
                if (WebCamUtils.isThreadCancelled())
                    return false;

                extractSessionId(response, _rtspState);
                int iTransportId = extractTransportId(response);
                if (iTransportId >= 0)
                    _iVideoTransportId = iTransportId;
            }

            strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, false, _strContentBase, strAudioControlPath);
            switch (iRetryType) {
                case 1:
                    strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, true, _strContentBase, strAudioControlPath);
                    break;
            }

            _iAudioTransportId = -1;
            if (_audioSdp != null) {
                // With audio start delayed and no audio object yet, only the SDP entry is dropped;
                // _audioFormat stays set, createAudio can build the player, and getBitmap later
                // reconnects to set up audio.
                if (_bDelayAudioStart && _audio == null) {
                    _audioSdp = null;
                }
                else {
                    // Audio uses the two channels after video: video on 0 gives audio 2 and 3, a
                    // server-assigned video channel 4 gives 6, and with no video audio takes 0.
                    _iAudioTransportId = (_iVideoTransportId < 0) ? 0 : _iVideoTransportId + 2;
                    request = new RtspUtils.RtspRequest("SETUP", strRtspQueryPath);
                    request.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" +
                            _iAudioTransportId + "-" + (_iAudioTransportId + 1));
                    if (bRtspCmdsRequireAuth) {
                        if (_strDigestResponseHeaders != null) {
                            String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                            String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                                    strRtspQueryPath, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strUpdatedPath);
                            String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                            strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                            request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                        }
                        else {
                            String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                            if (encoding != null)
                                request.addRequestHeader("Authorization", "Basic " + encoding);
                        }
                    }
                    strRtspRequest = request.getRequestAsString(_rtspState);
                    strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                    if (_bNewPostPerCmd) {
                        buf.setLength(0);
                        appendPostRequest(buf,
                                pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                        CloseUtils.close(_sControl);
                        _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                                pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                        if (WebCamUtils.isThreadCancelled())
                            return false;
                        osControl = _sControl.getOutputStream();
                        osControl.write(buf.toString().getBytes());
                    }
                    osControl.write(strRtspRequest.getBytes());

                    response = RtspUtils.RtspResponse.readResponse(isData);
                    // A failed audio SETUP is not fatal: audio is dropped and video goes on, but a
                    // Session header or a Transport channel in that reply is still read.
                    if (response == null || response.getStatusCode() != 200 || WebCamUtils.isThreadCancelled()) {
                        _audioSdp = null;
                        _audioFormat = null;
                    }

                    // When no video was set up, the session id comes from the audio SETUP reply.
                    if (response != null && _rtspState.getSessionId() == null)
                        extractSessionId(response, _rtspState);
                    int iTransportId = response != null ? extractTransportId(response) : -1;
                    if (iTransportId >= 0)
                        _iAudioTransportId = iTransportId;
                }
            }
            // Without a session id from either SETUP, PLAY cannot be sent and the attempt fails.
            if (_rtspState.getSessionId() == null)
                return false;

            strRtspQueryPath = getRtspPlayPath(_strRtspHttpUrl, false, _strContentBase);
            switch (iRetryType) {
                case 1:
                    strRtspQueryPath = getRtspPlayPath(_strRtspHttpUrl, true, _strContentBase);
                    break;
            }
            request = new RtspUtils.RtspRequest("PLAY", strRtspQueryPath);
            // A Range attribute from the SDP is passed through to PLAY unchanged.
            String strRange = sdp.getFirstAttribute("Range");
            if (strRange != null)
                request.addRequestHeader("Range", strRange);
            if (bRtspCmdsRequireAuth) {
                if (_strDigestResponseHeaders != null) {
                    String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                            strRtspQueryPath, getUsername(), getPassword(), "PLAY", _strDigestResponseHeaders, strUpdatedPath);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                }
                else {
                    String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                    if (encoding != null)
                        request.addRequestHeader("Authorization", "Basic " + encoding);
                }
            }
            strRtspRequest = request.getRequestAsString(_rtspState);
            strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

            if (_bNewPostPerCmd) {
                buf.setLength(0);
                appendPostRequest(buf,
                        pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                CloseUtils.close(_sControl);
                _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                        pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                if (WebCamUtils.isThreadCancelled())
                    return false;
                osControl = _sControl.getOutputStream();
                osControl.write(buf.toString().getBytes());
            }
            osControl.write(strRtspRequest.getBytes());

            response = RtspUtils.RtspResponse.readResponse(isData);
            if (response == null || response.getStatusCode() != 200) {
                return false;
            }
            if (WebCamUtils.isThreadCancelled())
                return false;

            // Success: the heartbeat clock starts for keep-alives and the working variant is
            // remembered, so later connects skip the other variants.
            _state = STATE.STATE_PLAYING;
            _lastHeartBeat = System.currentTimeMillis();
            _iRetryType = iRetryType;
            output = true;
            return output;
        }
        catch (Exception e) {
            // Only a failure before the data socket existed is recorded as the last URL response
            // with status -9303 and marks the host's media port; it also sets _bLastConnectFailed,
            // which stops connect from trying further variants.
            Log.d(TAG, "connect failed", e);
            if (_sData == null) {
                WebCamUtils.getLastUrlResponse().set(null, -9303, null);
                HostInfo trueHostInfo = (_trueHostInfo != null) ? _trueHostInfo : HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
                trueHostInfo._iMediaPort = pPort != null ? pPort.get() : -1;
                _bLastConnectFailed = true;
            }
        }
        finally {
            // Every attempt that did not reach PLAY closes both sockets and resets the state.
            if (!output)
                disconnect();
        }
        return false;
    }

    boolean _bLastConnectFailed;

    String _strRtspHttpUrl;
    RtspUtils.SdpResponse.Stream _videoSdp;
    RtspUtils.SdpResponse.Stream _audioSdp;
    RtspUtils.VIDEO_FORMAT _videoFormat;
    AudioPushBlocks.ENCODING _audioFormat;
    /**
     * Whether H.264 pictures arrive split into several slices: -1 not yet known, 0 whole pictures,
     * 1 sliced; it is decided once on a new connection and kept afterwards.
     */
    int _iSlicedFrame = -1;
    byte[] _extraData = null;
    int _iChannels = 1;
    /**
     * Defaults of one channel at 8000 Hz are used for codecs whose SDP branch does not set them;
     * all of these go to AudioPushBlocks in createAudio.
     */
    int _iSampleRate = 8000;
    int _iBitsPerSample = 0;

    /**
     * Before any variant has worked it tries variants 0, 1 and 2 in order, stopping at the first
     * success, a failure recorded before the data socket opened, or cancellation; later it uses
     * only the remembered variant. The result is whether a data socket is open.
     */
    public boolean connect(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        boolean output = false;
        if (_sData == null) {
            if (_iRetryType == -1) {
                _bLastConnectFailed = false;
                int iRetries = 2;
                for (int i = 0; i <= iRetries && !output && !_bLastConnectFailed && !WebCamUtils.isThreadCancelled(); i++) {
                    output = connectRtsp(i, iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
            else
                connectRtsp(_iRetryType, iScreenWidth, iScreenHeight, bIsVisible);
        }
        return _sData != null;
    }

    /**
     * Reads RTP packets until one complete frame becomes a bitmap or the packet limit is reached,
     * then decides in the finally block whether to keep the stream open. Each codec branch builds
     * its frame in the same buffer from offset 0.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        try {
            // True when this call opened the connection; the decoder then starts from scratch, so
            // predicted frames are dropped and parameter sets from the SDP may be prepended to the
            // first key frame.
            boolean bNewConn = _sData == null;
            if (_sData == null) {
                boolean bOK = connect(iScreenWidth, iScreenHeight, bIsVisible);
                if (!bOK)
                    return null;
            }
            if (_sData != null) {
                java.io.InputStream is = _sData.getInputStream();
                ByteBuffer bbSrc = getVideoByteBuffer(_iImageBufferKiloBytes * 1024);
                int iLength = 0;
                int iOffset = 0;
                // buf backs bbSrc; iOffset is where the next packet is written and iLength the
                // total bytes gathered, so packets kept with "iOffset += iRead" build one access
                // unit.
                byte[] buf = bbSrc.array();
                int iSliceFrameCount = 0;
                byte bSliceNalOrig = 0;

                int iSkipPFrames = _iSkipPFrames;
                int iPacketsBeforeGivingUpOnVideo = _iPacketsBeforeGivingUpOnVideo;
                for (int iTry = 0; iTry < iPacketsBeforeGivingUpOnVideo; iTry++) {
                    if (WebCamUtils.isThreadCancelled())
                        break;
                    // In audio mode the loop stops once the audio object neither plays nor
                    // records.
                    if (_bAudioMode && _audio != null && !_audio.isPlaybackOn() && !_audio.isRecordOn())
                        break;
                    // Yields when under 512 bytes are waiting, so the audio-mode loop does not
                    // spin on an almost empty stream.
                    if (_bAudioMode && is.available() < 512)
                        Thread.yield();

                    // Reads the next video packet into buf at iOffset and returns its length, or a
                    // negative value that ends the loop; packets on the audio channel are passed
                    // to handleAudio through this object. 0xFF stands in for the payload type when
                    // a stream is absent.
                    int iRead = RtspUtils.getRtspOverTcpRtpPacketVideo(is, buf, iOffset, buf.length, 100,
                            (byte) _iVideoTransportId,
                            (byte) (_videoSdp != null ? _videoSdp.getPayloadType() : 0xFF),
                            _videoFormat,
                            (byte) _iAudioTransportId,
                            (byte) (_audioSdp != null ? _audioSdp.getPayloadType() : 0xFF),
                            this);

                    if (iRead >= 0) {
                        iLength += iRead;
                        if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264) {
                            // The NAL type is the low five bits of the byte after the 4-byte start
                            // code: 7 SPS, 8 PPS, 6 SEI, 5 IDR, 1 non-IDR. The top bit of the next
                            // byte is set when the slice starts at macroblock 0, that is, at the
                            // start of a picture.
                            byte bPacketType = (byte) (buf[iOffset + 4] & 0x1F);
                            byte bPacketTypeSlice = buf[iOffset + 5];

                            // On a new, unsliced stream, non-IDR frames are dropped until a key
                            // frame arrives.
                            if (bNewConn && bPacketType == 1 && _iSlicedFrame == 0) {
                                iLength = 0;
                                iOffset = 0;
                                continue;
                            }

                            // On an open stream, non-IDR frames are decoded without grabbing while
                            // the counter stays at or above zero, so a skip count of 2 goes 1, 0
                            // (both skipped) and then -1, and the third frame may be grabbed;
                            // sliced streams do not use this path.
                            if (!bNewConn && bPacketType == 1) {
                                iSkipPFrames--;

                                if (iSkipPFrames >= 0 &&
                                        !(_iSlicedFrame == 1)) {
                                    processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                                    iLength = iOffset = 0;
                                    continue;
                                }
                            }

                            // Small parameter-set and SEI packets are kept in front of the next
                            // frame while the buffer holds under 200 bytes.
                            if (iLength < 200 &&
                                    (bPacketType == 7 || bPacketType == 8 || bPacketType == 6)) {
                                iOffset += iRead;
                                continue;
                            }

                            // key frame without SPS/PPS: prepend them from the SDP
                            if (bNewConn &&
                                    bPacketType == 5 &&
                                    ((buf[4] & 0x1f) != 7)) {
                                // sprop-parameter-sets must hold exactly two base64 parts, SPS
                                // then PPS; otherwise, or when they do not fit, the loop ends
                                // without a frame. The frame is shifted right and each part is
                                // written with a 00 00 00 01 prefix, so a 10-byte SPS and a 4-byte
                                // PPS add 22 bytes.
                                String strFmtp = _videoSdp.getFirstAttribute("FMTP");
                                strFmtp = StringUtils.getValueBetween(strFmtp, "sprop-parameter-sets=", null);
                                String[] arrParts = null;
                                if (strFmtp != null) {
                                    if (strFmtp.endsWith(";"))
                                        strFmtp = strFmtp.substring(0, strFmtp.length() - 1);
                                    arrParts = strFmtp.split(",");
                                }
                                if (arrParts == null || arrParts.length != 2)
                                    break;
                                byte[] bufSps = EncodingUtils.base64Decode(arrParts[0]);
                                byte[] bufPps = EncodingUtils.base64Decode(arrParts[1]);
                                int iAddLength = (4 + bufSps.length) + (4 + bufPps.length);
                                if (iLength + iAddLength > buf.length)
                                    break;
                                System.arraycopy(buf, 0, buf, iAddLength, iLength);
                                iLength += iAddLength;
                                int iNdx = 0;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 1;
                                System.arraycopy(bufSps, 0, buf, iNdx, bufSps.length);
                                iNdx += bufSps.length;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 0;
                                buf[iNdx++] = 1;
                                System.arraycopy(bufPps, 0, buf, iNdx, bufPps.length);
                            }

                            // detect whether the camera sends frames split over several slices
                            if (_iSlicedFrame < 0 && bNewConn) {
                                // On the first packet: an SPS-led buffer over 2000 bytes, or one
                                // whose third NAL unit is an IDR, counts as unsliced; a smaller
                                // SPS-led buffer keeps accumulating.
                                if (iSliceFrameCount == 0) {
                                    if (bPacketType == 7) {
                                        boolean bContinue = true;
                                        if (iLength > 2000) {
                                            _iSlicedFrame = 0;
                                            bContinue = false;
                                        }
                                        else {
                                            int NAL_PREFIX_LENGTH = 4;
                                            int iPps = -1;
                                            iPps = ResourceUtils.findBytes(buf,
                                                    iOffset + NAL_PREFIX_LENGTH,
                                                    iOffset + iRead, Mpeg4Utils.H264_NAL_PREFIX);
                                            if (iPps > 0) {
                                                iPps = ResourceUtils.findBytes(buf,
                                                        iPps + NAL_PREFIX_LENGTH,
                                                        iOffset + iRead, Mpeg4Utils.H264_NAL_PREFIX);
                                                if (iPps > 0) {
                                                    byte bPacketTypeThird = (byte) (buf[iPps + NAL_PREFIX_LENGTH] & 0x1F);
                                                    if (bPacketTypeThird == 5) {
                                                        _iSlicedFrame = 0;
                                                        bContinue = false;
                                                    }
                                                }
                                            }
                                        }

                                        if (bContinue) {
                                            iOffset += iRead;
                                            continue;
                                        }
                                    }
                                    else {
                                        // A first IDR starts slice detection; below 320 * 240 =
                                        // 76800 bytes non-IDR packets are discarded by rolling
                                        // iLength back so the next read overwrites them, other
                                        // packets accumulate, and a larger buffer is treated as
                                        // unsliced.
                                        if (bPacketType == 5) {
                                            iSliceFrameCount = 1;
                                            bSliceNalOrig = bPacketType;
                                        }
                                        if (iLength < 320 * 240) {
                                            if (bPacketType == 1) {
                                                iLength -= iRead;
                                                continue;
                                            }
                                            iOffset += iRead;
                                            continue;
                                        }
                                        _iSlicedFrame = 0;
                                    }
                                } else if (iSliceFrameCount == 1) {
                                    // The packet after the IDR decides: same type without the
                                    // picture-start bit is a continuation slice, so the stream is
                                    // sliced; same type with the bit, or a different type, means
                                    // pictures arrive whole.
                                    if (bPacketType == bSliceNalOrig) {
                                        if ((bPacketTypeSlice & 0x80) == 0x80)
                                            _iSlicedFrame = 0;
                                        else
                                            _iSlicedFrame = 1;
                                    }
                                    else
                                        _iSlicedFrame = 0;
                                }
                            }

                            // Slices with the same type and no picture-start bit are appended; a
                            // packet of another type or a new picture start closes the frame under
                            // the original type, and that closing packet is still in the buffer
                            // when processFrame gets it.
                            if (_iSlicedFrame == 1) {
                                if (iSliceFrameCount == 0) {
                                    if (bPacketType == 5 || bPacketType == 1) {
                                        iSliceFrameCount = 1;
                                        bSliceNalOrig = bPacketType;
                                        iOffset += iRead;
                                        continue;
                                    }
                                } else if (bPacketType != bSliceNalOrig) {
                                    bPacketType = bSliceNalOrig;
                                } else {
                                    if ((bPacketTypeSlice & 0x80) == 0x80)
                                        bPacketType = bSliceNalOrig;
                                    else {
                                        iOffset += iRead;
                                        continue;
                                    }
                                }
                                iSliceFrameCount = 0;
                            }

                            // SPS, IDR and non-IDR buffers are passed to processFrame; when it
                            // reports a frame, stale video discards the buffer and keeps reading,
                            // and otherwise the grabbed bitmap ends the loop.
                            if (bPacketType == 7 || bPacketType == 5 || bPacketType == 1) {
                                boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                                if (bGrabFrame) {
                                    if (isVideoStale()) {
                                        iLength = iOffset = 0;
                                        continue;
                                    }
                                    else {
                                        output = grabCurrentFrame();
                                        if (output != null)
                                            break;
                                    }
                                }
                            }
                        } else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4) {
                            // A buffer that does not start with the 00 00 01 start code cannot be
                            // decoded and is thrown away.
                            if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1) {
                                iOffset = iLength = 0;
                                continue;
                            }
                            // The start code value sits at offset 3, with 0xB6 marking a VOP;
                            // vop_coding_type is the top two bits of the next byte, and 0 is an
                            // I-VOP.
                            byte bType = buf[iOffset + 3];
                            byte bVopType = (byte) ((buf[iOffset + 4] >> 6) & 0x03);

                            if (!bNewConn && bType == (byte) 0xB6 && bVopType != 0) {
                                iSkipPFrames--;

                                if (iSkipPFrames >= 0) {
                                    processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                                    iLength = iOffset = 0;
                                    continue;
                                }
                            }

                            // I-VOP on a new connection: prepend the config header from the SDP
                            if (bNewConn &&
                                    bType == (byte) 0xB6 && bVopType == 0) {
                                // The hex config from the fmtp line is written in front of the
                                // I-VOP; when it does not fit the loop ends without a frame.
                                String strFmtp = _videoSdp.getFirstAttribute("FMTP");
                                strFmtp = StringUtils.getValueBetween(strFmtp, "config=", null);
                                byte[] bufHeader = HexUtils.hexStrToBytes(strFmtp);
                                int iAddLength = bufHeader.length;
                                if (iLength + iAddLength > buf.length)
                                    break;
                                System.arraycopy(buf, 0, buf, iAddLength, iLength);
                                iLength += iAddLength;
                                System.arraycopy(bufHeader, 0, buf, 0, bufHeader.length);
                            }
                            boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                            if (bGrabFrame) {
                                if (isVideoStale()) {
                                    iLength = iOffset = 0;
                                    continue;
                                }
                                output = grabCurrentFrame();
                                if (output != null)
                                    break;
                            }
                        } else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_JPEG) {
                            // Each packet is rebuilt as a JPEG image in a buffer 1024 bytes larger
                            // than the payload and decoded with the current scale-down; a null
                            // result keeps reading.
                            byte[] bufJpeg = new byte[iLength + 1024];
                            RtpJpegDecode decoder = new RtpJpegDecode();
                            decoder.decodeRtpJpeg(buf, iLength, bufJpeg, bufJpeg.length);
                            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                            output = WebCamUtils.decodeBitmapFromBuf(bufJpeg, 0, iScaleDown);
                            if (output != null)
                                break;
                        }
                        else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H265) {
                            // The H.265 NAL type is bits 1 to 6 of the first header byte: 1
                            // trailing picture, 19 IDR, 32 VPS, 33 SPS, 34 PPS, 39 SEI.
                            byte bPacketType = (byte) ((buf[iOffset + 4] >> 1) & 0x3F);
                            // A new H.265 connection drops type-1 pictures until a key frame,
                            // whatever the slicing state.
                            if (bNewConn && bPacketType == 1) {
                                iLength = 0;
                                iOffset = 0;
                                continue;
                            }

                            if (!bNewConn && bPacketType == 1) {
                                iSkipPFrames--;

                                if (iSkipPFrames >= 0) {
                                    processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                                    iLength = iOffset = 0;
                                    continue;
                                }
                            }

                            // Parameter sets and SEI under 500 bytes in total are kept in front of
                            // the next frame.
                            if (iLength < 500 &&
                                    (bPacketType == 32 || bPacketType == 33 ||
                                            bPacketType == 34 || bPacketType == 39)) {
                                iOffset += iRead;
                                continue;
                            }

                            // key frame without VPS: prepend VPS/SPS/PPS/SEI from the SDP
                            if (bNewConn &&
                                    bPacketType == 19 &&
                                    (((buf[4] >> 1) & 0x3f) != 32)) {
                                // Each of VPS, SPS, PPS and SEI is optional; those present have
                                // any trailing ";" trimmed and are written in that order, each
                                // behind a 00 00 00 01 prefix, and if none is present the frame is
                                // left as it came.
                                String strFmtp = _videoSdp.getFirstAttribute("FMTP");
                                int iAddLength = 0;
                                byte[] bufVps = null;
                                String strAttr = StringUtils.getValueBetween(strFmtp, "sprop-vps=", null);
                                if (strAttr != null && strAttr.endsWith(";"))
                                    strAttr = strAttr.substring(0, strAttr.length()-1);
                                if (strAttr != null) {
                                    bufVps = EncodingUtils.base64Decode(strAttr);
                                    iAddLength += 4 + bufVps.length;
                                }
                                byte[] bufSps = null;
                                strAttr = StringUtils.getValueBetween(strFmtp, "sprop-sps=", null);
                                if (strAttr != null && strAttr.endsWith(";"))
                                    strAttr = strAttr.substring(0, strAttr.length()-1);
                                if (strAttr != null) {
                                    bufSps = EncodingUtils.base64Decode(strAttr);
                                    iAddLength += 4 + bufSps.length;
                                }
                                byte[] bufPps = null;
                                strAttr = StringUtils.getValueBetween(strFmtp, "sprop-pps=", null);
                                if (strAttr != null && strAttr.endsWith(";"))
                                    strAttr = strAttr.substring(0, strAttr.length()-1);
                                if (strAttr != null) {
                                    bufPps = EncodingUtils.base64Decode(strAttr);
                                    iAddLength += 4 + bufPps.length;
                                }
                                byte[] bufSei = null;
                                strAttr = StringUtils.getValueBetween(strFmtp, "sprop-sei=", null);
                                if (strAttr != null && strAttr.endsWith(";"))
                                    strAttr = strAttr.substring(0, strAttr.length()-1);
                                if (strAttr != null) {
                                    bufSei = EncodingUtils.base64Decode(strAttr);
                                    iAddLength += 4 + bufSei.length;
                                }

                                if (bufVps != null || bufSps != null || bufPps != null || bufSei != null) {
                                    if (iLength + iAddLength > buf.length)
                                        break;
                                    System.arraycopy(buf, 0, buf, iAddLength, iLength);
                                    iLength += iAddLength;
                                    int iNdx = 0;
                                    if (bufVps != null) {
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 1;
                                        System.arraycopy(bufVps, 0, buf, iNdx, bufVps.length);
                                        iNdx += bufVps.length;
                                    }
                                    if (bufSps != null) {
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 1;
                                        System.arraycopy(bufSps, 0, buf, iNdx, bufSps.length);
                                        iNdx += bufSps.length;
                                    }
                                    if (bufPps != null) {
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 1;
                                        System.arraycopy(bufPps, 0, buf, iNdx, bufPps.length);
                                        iNdx += bufPps.length;
                                    }
                                    if (bufSei != null) {
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 0;
                                        buf[iNdx++] = 1;
                                        System.arraycopy(bufSei, 0, buf, iNdx, bufSei.length);
                                        iNdx += bufSei.length;
                                    }
                                }
                            }

                            // VPS, IDR and trailing pictures are passed to processFrame; the rest
                            // of the path mirrors the H.264 branch.
                            if (bPacketType == 32 || bPacketType == 19 || bPacketType == 1) {
                                boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                                if (bGrabFrame) {
                                    if (isVideoStale()) {
                                        iLength = iOffset = 0;
                                        continue;
                                    }
                                    else {
                                        output = grabCurrentFrame();
                                        if (output != null)
                                            break;
                                    }
                                }
                            }
                        }
                        // A packet that reached here without a continue was consumed, so the next
                        // one starts a new buffer at offset 0.
                        iLength = iOffset = 0;
                    }
                    else
                        break;
                }

                // Keep-alives are sent only after a frame was produced on a visible, still open
                // stream whose Session header gave a timeout, at most once per interval, for
                // example every 30000 ms for timeout=60.
                if (output != null && bIsVisible && _sData != null && _iKeepAliveMillis > 0) {
                    if (System.currentTimeMillis() - _lastHeartBeat > _iKeepAliveMillis) {
                        sendKeepAlive(_strRtspHttpUrl);
                        _lastHeartBeat = System.currentTimeMillis();
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "get frame failed", e);
        }

        finally {
            // Unless in audio mode without video decoding, the stream closes when no frame came or
            // when the view is invisible and the connection is not kept. It also closes after a
            // good frame when audio was delayed, the audio object now exists and the audio SDP was
            // dropped, so the next connect can set audio up.
            if (((output == null || (!bIsVisible && !_bKeepConnectionUntilLogout)) &&
                    (!_bAudioMode || (_bAudioMode && _bAudioModeDecodeVideo))))
                disconnect();
            else if (output != null && _audio != null && (_audioFormat != null && _audioSdp == null))
                disconnect();
        }

        return output;
    }
    /**
     * TEARDOWN goes out only in the playing state with a control socket, with thread cancellation
     * ignored while sending, and its single reply is read and discarded; any error is swallowed.
     * Both sockets are then always closed and the state reset, which makes this the one cleanup
     * path for every failure.
     */
    void disconnect() {
        if (_state == STATE.STATE_PLAYING) {
            if (_sControl != null) {
                try {
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    String strRtspQueryPath = getRtspTeardownPath(_strRtspHttpUrl, false, _strContentBase);

                    switch (_iRetryType) {
                        case 1:
                            strRtspQueryPath = getRtspTeardownPath(_strRtspHttpUrl, true, _strContentBase);
                            break;
                    }

                    RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("TEARDOWN", strRtspQueryPath);
                    // Unlike the other commands, TEARDOWN is not gated on an earlier RTSP
                    // challenge: it carries Digest whenever a challenge is stored, otherwise Basic
                    // when an encoding exists.
                    if (_strDigestResponseHeaders != null) {
                        String strUpdatedPath = getForceRtspCmdDigestPath(strRtspQueryPath);
                        String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
                                strRtspQueryPath, getUsername(), getPassword(), "TEARDOWN", _strDigestResponseHeaders, strUpdatedPath);
                        String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                        strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                        request.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                    }
                    else {
                        String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                        if (encoding != null)
                            request.addRequestHeader("Authorization", "Basic " + encoding);
                    }
                    String strRtspRequest = request.getRequestAsString(_rtspState);
                    strRtspRequest = EncodingUtils.base64Encode(strRtspRequest.getBytes());

                    OutputStream osControl = _sControl.getOutputStream();
                    // In new-POST mode the old control socket is closed and the command travels in
                    // its own POST with an exact Content-Length.
                    if (_bNewPostPerCmd) {
                        CloseUtils.close(_sControl);

                        Ptr<String> pHost = new Ptr<String>();
                        Ptr<Integer> pPort = new Ptr<Integer>();
                        Ptr<Boolean> pSsl = new Ptr<Boolean>();
                        WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, pHost, pPort, pSsl);
                        String strHttpQueryPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);

                        StringBuilder buf = new StringBuilder();
                        appendPostRequest(buf,
                                pHost.get(), pPort.get(), strHttpQueryPath, strRtspRequest.length());

                        _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
                                pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                        osControl = _sControl.getOutputStream();
                        osControl.write(buf.toString().getBytes());
                    }
                    osControl.write(strRtspRequest.getBytes());


                    if (_sData != null) {
                        java.io.InputStream isData = _sData.getInputStream();
                        RtspUtils.RtspResponse.readResponse(isData);
                    }
                } catch (Exception ignore) {
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }

        CloseUtils.close(_sData);
        _sData = null;

        CloseUtils.close(_sControl);
        _sControl = null;

        _state = STATE.STATE_DISCONNECTED;
        _iLostFocusCount = 0;
    }
    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;


    /**
     * With the connection kept until logout, only the second lost-focus call disconnects; the
     * superclass lostFocus runs only when disconnecting.
     */
    @Override
    public void lostFocus() {
        boolean bDisconnect = false;
        if (_bKeepConnectionUntilLogout) {
            _iLostFocusCount++;
            if (_iLostFocusCount >= 2)
                bDisconnect = true;
        }
        else
            bDisconnect = true;
        if (bDisconnect) {
            disconnect();
            super.lostFocus();
        }
    }

    /**
     * Tears the stream down before the superclass logout runs.
     */
    @Override
    public void logout() {
        disconnect();
        super.logout();
    }

    public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate() {
        return _recordOnlyDelegate;
    }

    public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate) {
        _recordOnlyDelegate = recordOnlyDelegate;
    }

    /**
     * Returns null until connectRtsp has chosen an audio format. The player gets the negotiated
     * rate, bits, channels and extra data, and a back-channel delegate is created only once, when
     * supported and none was set, then reused.
     */
    @Override
    public AudioStub createAudio() {
        AudioPushBlocks output = null;
        if (_audioFormat != null) {
            output = new AudioPushBlocks(_audioFormat,
                    _iSampleRate, _iBitsPerSample, _iChannels, 2048, _extraData);
            if (_recordOnlyDelegate == null && _bSupportsAudioBackChannel)
                _recordOnlyDelegate = new AudioRtspHttps.RecordPart(_strRtspHttpUrl,
                        getUsername(), getPassword());
            output.setRecordOnlyDelegate(_recordOnlyDelegate);
        }
        return output;
    }

    /**
     * Called by the packet reader for audio packets; they are queued for playback only while
     * playback is on and recording off, and otherwise dropped.
     */
    @Override
    public void handleAudio(byte[] buf, int iBufOffset, int iLength, byte bReceivedTransportId, byte bReceivedPayloadType) {
        if (iLength > 0 & buf != null && _audio != null) {
            if (_audio.isPlaybackOn() && !_audio.isRecordOn()) {
                // skip the 4-byte AU header section
                if (_audioFormat == AudioPushBlocks.ENCODING.AAC) {
                    iBufOffset += 4;
                    iLength -= 4;
                }
                // The audio object is checked again under _audioLock, and the block is added only
                // when it is an AudioPushBlocks.
                synchronized (_audioLock) {
                    if (_audio != null && _audio instanceof AudioPushBlocks) {
                        AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
                        audioPushBlocks.addPlaybackBlock(buf, iBufOffset, iLength);
                    }
                }
            }
        }
    }
}
