/*
 * Plays a camera's RTSP stream tunnelled through HTTP(S) on a background loop and can push
 * microphone audio back to the camera through a pluggable record delegate. run() builds a
 * CameraStubRtspManualOverHttp driver on demand from a fixed URL or a callback URL. On each pass
 * it pulls a frame so getLastVideoFrame has something to hand out, and it calls the delegate's
 * recordSocketPlay. The outer loop reconnects only when some pass has succeeded. The nested
 * RecordPart is one such delegate: it joins a GET data socket and a POST command socket with a
 * shared session cookie, negotiates OPTIONS, DESCRIBE, SETUP and PLAY for a back-channel audio
 * stream, then encodes 8 kHz mono PCM as G.711 or G.726 into interleaved RTP packets. Delegates
 * get recordAudioInitialize before recordSocketPlay, and recordSocketStop and recordAudioDispose
 * during cleanup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

public class AudioRtspHttps extends AudioStub implements AudioStub.RecordOnlyDelegate, AudioPlaybackListener
{
    static final String TAG = AudioRtspHttps.class.getPackage().getName();

    /**
     * RTSP playback url, filled in from the callback when not given
     */
    String _strPlayback;
    /**
     * When non-null, this callback supplies the playback URL whenever _strPlayback is null, both
     * on first use in run() and after resetPaths has cleared the URL.
     */
    AudioFfmpeg.PlaybackUrlCallback _callback;

    /**
     * These credentials go only to the playback driver; RecordPart is built with its own URL and
     * credentials.
     */
    String _strUsername;
    String _strPassword;

    /* playback */
    private CameraStubRtspManualOverHttp _rtspOverHttps;
    /**
     * Passed to the driver's setAudioMode. It also decides how a null frame is treated: when true,
     * a null from getBitmap ends the inner loop, and when false, null frames are ignored.
     */
    boolean _bRetrieveVideo;
    /**
     * Both fields are volatile because run() writes them on its own thread while other threads
     * read them. The flag records whether the current _lastVideoFrame has already been returned by
     * getLastVideoFrame.
     */
    volatile boolean _bLastVideoFrameRetrieved;
    volatile Bitmap _lastVideoFrame;

    /* record */
    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;

    /**
     * Fixed-URL form with no callback, so resetPaths does nothing and the same URL is reused on
     * every reconnect.
     */
    public AudioRtspHttps(String strPlayback, String strUsername, String strPassword)
    {
        _strPlayback = strPlayback;
        _callback = null;
        _strUsername = strUsername;
        _strPassword = strPassword;

        _rtspOverHttps = null;
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
    }

    /**
     * Deferred-URL form: _strPlayback starts null, so run() asks the callback the first time it
     * needs to build a driver.
     */
    public AudioRtspHttps(AudioFfmpeg.PlaybackUrlCallback callback, String strUsername, String strPassword)
    {
        _strPlayback = null;
        _callback = callback;
        _strUsername = strUsername;
        _strPassword = strPassword;

        _rtspOverHttps = null;
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
    }

    public void resetPaths()
    {
        // The URL is cleared only when a callback can supply a new one. Clearing a fixed URL would
        // make run() stop at its null-URL check.
        if (null != _callback)
        {
            // force callback
            _strPlayback = null;
        }
    }

    public void setRetrieveVideo(boolean bRetrieveVideo)
    {
        _bRetrieveVideo = bRetrieveVideo;
    }

    public boolean getRetrieveVideo()
    {
        return _bRetrieveVideo;
    }

    /**
     * Hands out each stored frame once. For example, after run() stores frame A, the first call
     * returns A and the next returns null until run() stores frame B, which resets the flag.
     */
    public Bitmap getLastVideoFrame()
    {
        if (_bLastVideoFrameRetrieved)
        {
            return null;
        }
        _bLastVideoFrameRetrieved = true;
        return _lastVideoFrame;
    }

    /**
     * Returns the most recent frame whether or not it has been handed out; null until the first
     * frame arrives.
     */
    public Bitmap getLastGoodVideoFrame()
    {
        return _lastVideoFrame;
    }

    @Override
    public void run()
    {
        // Starts true and is cleared when the driver connects or when one record pass succeeds.
        // While it stays true, the inner loop exits after its first pass, the outer loop does not
        // retry, and run ends with both failure notifications.
        boolean bPlaybackFailed = true;

        // Called once per run, but recordAudioDispose runs in the finally after every outer pass.
        // RecordPart recreates its AudioRecord whenever _record is null, so a reconnect pass still
        // gets a microphone.
        recordAudioInitialize(this);
        // Both loops poll this thread's interrupt flag to decide when to stop.
        Thread cur = Thread.currentThread();
        // reconnect after a stream ends as long as something once worked and audio is still wanted
        do
        {
            try
            {
                do
                {
                    // Playback work runs when recording is off or when full duplex allows both at
                    // once. In half duplex with recording on, this whole block is skipped for the
                    // pass.
                    if (!_bIsRecordOn || _bFullDuplex)
                    {
                        if (!_bFullDuplex)
                        {
                            // Half duplex with recording off: the record channel is stopped on
                            // every pass. RecordPart only disconnects when its data socket is
                            // open, so repeated calls cost nothing.
                            recordSocketStop();
                        }
                        // The driver is built only when playback is wanted and none exists. After
                        // the finally discards it, the next outer pass builds a fresh one.
                        if (_bIsPlaybackOn && _rtspOverHttps == null)
                        {
                            if (null == _strPlayback && null != _callback)
                            {
                                _strPlayback = _callback.getRtspPlaybackUrl();
                            }
                            // With no URL from either source the inner loop ends. If nothing has
                            // succeeded yet, bPlaybackFailed is still true and run reports
                            // failure.
                            if (null == _strPlayback)
                            {
                                break;
                            }
                            CameraFactory cf = CameraFactory.getSingleton();
                            // The provider is looked up by this literal name, including its
                            // leading space.
                            CameraProviderInterface provider = cf.getProvider(" Generic RTSP over HTTPS");
                            _rtspOverHttps = new CameraStubRtspManualOverHttp(provider, _strPlayback, _strUsername, _strPassword);
                            _rtspOverHttps.setAudioMode(getRetrieveVideo());
                            // The same 640x480 size is passed here and to getBitmap below.
                            if (_rtspOverHttps.connect(640, 480, true))
                            {
                                // Start Microphone
                                _rtspOverHttps.turnMicrophoneOn(this);
                                bPlaybackFailed = false;
                            }
                            else
                            {
                                // A failed connect is fully torn down, including logout. Nulling
                                // the field keeps discardRealRtspDriver in the finally from
                                // touching the dead driver.
                                CameraUtils.disconnect(_rtspOverHttps, true, true);
                                CameraUtils.logout(_rtspOverHttps);
                                CameraUtils.discard(_rtspOverHttps);
                                _rtspOverHttps = null;
                                break;
                            }
                        }
                        if (null != _rtspOverHttps)
                        {
                            // A frame is pulled on every pass once the driver exists, even after
                            // _bIsPlaybackOn has been cleared, until the loop ends.
                            Bitmap bmp = _rtspOverHttps.getBitmap(640, 480, true);
                            if (null == bmp && _bRetrieveVideo)
                            {
                                break;
                            }
                            if (null != bmp)
                            {
                                // Storing a new frame re-arms the flag so getLastVideoFrame
                                // returns this frame once.
                                _lastVideoFrame = bmp;
                                _bLastVideoFrameRetrieved = false;
                            }
                        }
                    }
                    if (_bIsRecordOn)
                    {
                        // A delegate returns false when it could not open the microphone, connect,
                        // or write a packet.
                        if (recordSocketPlay())
                        {
                            // The expression evaluates to false, so one successful record pass
                            // counts as success just as a playback connect does.
                            bPlaybackFailed = bPlaybackFailed && false;
                        }
                        else
                        {
                            // If playback is still running, the record failure is reported and the
                            // loop keeps going, so the next pass calls recordSocketPlay again.
                            // With playback off there is nothing left to do, so the loop ends.
                            if (_bIsPlaybackOn)
                            {
                                notifyRecordFailed();
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    // Ends the inner loop if nothing has succeeded yet or if neither direction is
                    // still wanted.
                    if (bPlaybackFailed || (!_bIsPlaybackOn && !_bIsRecordOn))
                    {
                        break;
                    }
                }
                while (!cur.isInterrupted());
            }
            catch (Exception e)
            {
                // Exceptions are logged and handled like a stream end. The finally still cleans
                // up, and the outer condition decides whether to reconnect.
                Log.e(TAG, "exception", e);
            }
            finally
            {
                try
                {
                    // Cleanup runs between setIgnoreThreadCancelled(true) and (false). The reset
                    // sits in its own finally so the flag is restored even if a cleanup step
                    // throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    discardRealRtspDriver();
                    recordSocketStop();
                    recordAudioDispose();
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        while (!bPlaybackFailed && (_bIsPlaybackOn || _bIsRecordOn) && !cur.isInterrupted());

        // Exactly one pair of notifications is sent: both failures when nothing ever worked,
        // otherwise both stopped notifications.
        if (bPlaybackFailed)
        {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else
        {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Unlike the failed-connect path in run(), this disconnects and discards without calling
     * logout. It is a no-op when no driver exists.
     */
    void discardRealRtspDriver()
    {
        if (null != _rtspOverHttps)
        {
            CameraUtils.disconnect(_rtspOverHttps, true, true);
            CameraUtils.discard(_rtspOverHttps);
            _rtspOverHttps = null;
        }
    }

    /**
     * **************************************************************************************************
     * Record delegate
     * **************************************************************************************************
     */

    public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate)
    {
        // Without a delegate every record method is a no-op. recordSocketPlay then returns false,
        // so run() reports a record failure on each pass while playback is on, or leaves the loop
        // when playback is off.
        _recordOnlyDelegate = delegate;
    }

    @Override
    public void recordAudioInitialize(AudioStub aStub)
    {
        if (null != _recordOnlyDelegate)
        {
            // The stub passed in is the one RecordPart later reads microphone samples through.
            _recordOnlyDelegate.recordAudioInitialize(aStub);
        }
    }

    @Override
    public boolean recordSocketPlay() throws Exception
    {
        if (null != _recordOnlyDelegate)
        {
            // Returns whatever the delegate reports for one record pass; a thrown exception goes
            // up into run()'s catch.
            return _recordOnlyDelegate.recordSocketPlay();
        }
        return false;
    }

    @Override
    public void recordSocketStop()
    {
        if (null != _recordOnlyDelegate)
        {
            _recordOnlyDelegate.recordSocketStop();
        }
    }

    @Override
    public void recordAudioDispose()
    {
        if (null != _recordOnlyDelegate)
        {
            _recordOnlyDelegate.recordAudioDispose();
        }
    }

    /**
     * **************************************************************************************************
     * Playback Callbacks
     * **************************************************************************************************
     */

    /* AudioPlaybackListener */
    @Override
    public void playbackFailed()
    {
        // Clearing the flag stops run() from building another driver. Once recording is also off,
        // the inner check and the outer loop condition both end the loop.
        _bIsPlaybackOn = false;
    }

    @Override
    public void playbackStopped()
    {
    }

    /**
     * **************************************************************************************************
     * Recording
     * **************************************************************************************************
     */

    // Sends microphone audio over the ONVIF RTSP back channel, tunnelled through HTTP(S)
    public static class RecordPart implements AudioStub.RecordOnlyDelegate
    {

        /**
         * Set to STATE_PLAYING only after PLAY returns 200. disconnect sends TEARDOWN only in that
         * state and then resets it to STATE_DISCONNECTED.
         */
        CameraStubRtspManualOverHttp.STATE _state;

        /**
         * Carries HTTP POST requests whose bodies are base64-encoded RTSP commands. In single-POST
         * mode it stays open across commands; in new-POST mode it is reopened for each command.
         */
        Socket _sControl;               /* command control */

        /**
         * Holds the HTTP GET connection. RTSP replies to the POSTed commands are read from its
         * input, and RTP audio packets are written to its output. A null value means not
         * connected.
         */
        Socket _sData;                  /* data */
        /**
         * Generated once and reused across later connects, except retry type 2, which clears it so
         * each attempt of that type gets a fresh value.
         */
        String _strXSessionCookie;      /* required for RTSP via HTTPS */

        String _strUsername;            /* required for basic or digest authentication */
        String _strPassword;
        /**
         * Content-Base from the DESCRIBE reply, which may be null. When set it replaces the base
         * URL for SETUP, PLAY and TEARDOWN paths.
         */
        String _strContentBase;
        /**
         * Recreated for each connect attempt. It stores the session id from SETUP and is passed to
         * every request serialisation.
         */
        RtspUtils.RtspState _rtspState;
        /**
         * Interleaved channel for outgoing RTP. SETUP asks for 4, and the server's Transport reply
         * replaces it when it holds a parsable value.
         */
        int _iAudioTransportId;
        /**
         * Set when an exception hits while no data socket is open, for example when the socket
         * connect fails. connect() then stops trying the remaining retry types.
         */
        boolean _bLastConnectFailed;
        // -1 tries types 0..2 in turn; 1 sends the DESCRIBE with the path only, 2 opens a new POST per command
        int _iRetryType;
        /**
         * Stub given to recordAudioInitialize, used as the source argument when reading microphone
         * samples.
         */
        AudioStub _parent;

        /**
         * Starting _iRetryType at -1 makes the first connect() try every retry type.
         */
        public RecordPart(String strRtspUrl, String strUsername, String strPassword)
        {
            _strRtspHttpUrl = strRtspUrl;
            _strUsername = strUsername;
            _strPassword = strPassword;
            _record = null;
            _rtspState = null;
            _iRetryType = -1;
        }

        @Override
        public void recordAudioInitialize(AudioStub aStub)
        {
            // Must run before recordSocketPlay, which passes _parent to audioRecordReadShort.
            _parent = aStub;
        }

        /**
         * RTSP url used for the OPTIONS command, rtsps:// is sent as rtsp:// inside the tunnel
         */
        protected String getRtspOptionsPath(String strBasePath)
        {
            return strBasePath.replaceFirst("rtsps://", "rtsp://");
        }

        protected String getRtspDescribePath(String strBasePath)
        {
            return strBasePath.replaceFirst("rtsps://", "rtsp://");
        }

        protected String getRtspSetupPath(String strBasePath, boolean bFullRtspPathInResponse, String strContentBasePlusControll, String strControl)
        {
            String strPath = strBasePath;
            if (null != strContentBasePlusControll)
            {
                strPath = strContentBasePlusControll;
            }
            else if (!bFullRtspPathInResponse)
            {
                strPath = WebCamUtils.getUrlPathAndBeyond(strBasePath);
            }
            if (!StringUtils.isEmpty(strControl))
            {
                if (!strControl.contains("://"))
                {
                    strPath = strPath.endsWith("/") ? strPath + strControl : strPath + "/" + strControl;
                }
                else
                {
                    strPath = strControl;
                }
            }
            return strPath;
        }

        /**
         * Same base choice as the SETUP path but with no control suffix; the only caller here
         * passes true, so without Content-Base the DESCRIBE path is used.
         */
        protected String getRtspPlayPath(String strBasePath, boolean bFullRtspPathInResponse, String strContentBase)
        {
            String strPath = strBasePath;
            if (null != strContentBase)
            {
                strPath = strContentBase;
            }
            else if (!bFullRtspPathInResponse)
            {
                strPath = WebCamUtils.getUrlPathAndBeyond(strBasePath);
            }
            return strPath;
        }
        /**
         * disconnect passes false unless retry type 1 succeeded. So without Content-Base, types 0
         * and 2 tear down on the path part of the tunnel URL and type 1 on the full URL.
         */
        protected String getRtspTeardownPath(String strBasePath, boolean bFullRtspPathInResponse, String strContentBase)
        {
            String strPath = strBasePath;
            if (null != strContentBase)
            {
                strPath = strContentBase;
            }
            else if (!bFullRtspPathInResponse)
            {
                strPath = WebCamUtils.getUrlPathAndBeyond(strBasePath);
            }
            return strPath;
        }


        // From a successful SETUP command response, store the SessionID
        boolean extractSessionId(RtspUtils.RtspResponse response, RtspUtils.RtspState state)
        {
            String strSid = response.getFirstResponseHeader("Session");
            if (null == strSid)
            {
                return false;
            }
            // Parameters after ';' are dropped, so "12345678;timeout=60" stores "12345678". When
            // the header is missing, no id is stored and the method returns false.
            int idx = strSid.indexOf(';');
            if (idx > 0)
            {
                // check for timeout?
                String strTimeout = strSid.substring(idx);
                strSid = strSid.substring(0, idx);
            }
            state.setSessionId(strSid);
            return true;
        }

        // Reads the first interleaved channel id from the Transport header of the SETUP response
        int extractTransportId(RtspUtils.RtspResponse response)
        {
            // A trailing ';' is added so the value between "interleaved=" and ';' can be found.
            // For example, "RTP/AVP/TCP;unicast;interleaved=4-5" gives "4-5", then "4", then 4.
            // When no value is found or it does not parse, the method returns -1 through the toint
            // fallback.
            String strTransport = response.getFirstResponseHeader("Transport");
            if (null != strTransport && !strTransport.endsWith(";"))
            {
                strTransport += ";";
            }
            strTransport = StringUtils.getValueBetween(strTransport, "interleaved=", ";");
            int i = -1;
            if (null != strTransport)
            {
                int idx = strTransport.indexOf('-');
                strTransport = idx < 0 ? strTransport : strTransport.substring(0, idx);
                i = StringUtils.toint(strTransport, -1);
            }
            return i;
        }

        // <editor-fold desc="POST request">

        // Append the POST request headers to sb; the base64 encoded RTSP command follows as content
        void appendPostRequest(StringBuilder sb, String strDomain, int iPort, String strPath, int iLength)
        {
            sb.append("POST ");
            sb.append(strPath);
            sb.append(" HTTP/1.1\r\n");
            sb.append("User-Agent: Lavf54.6.100\r\n");
            sb.append("Accept: */*\r\n");
            sb.append("Connection: close\r\n");
            sb.append("x-sessioncookie: ");
            sb.append(_strXSessionCookie);
            sb.append("\r\n");
            sb.append("Content-Type: application/x-rtsp-tunnelled\r\n");
            sb.append("Pragma: no-cache\r\n");
            sb.append("Cache-Control: no-cache\r\n");
            // Content-Length comes from the caller: a fixed large value for the POST that carries
            // several commands, or the exact base64 length when each command gets its own POST.
            sb.append(String.format("Content-Length: %d\r\n", iLength));
            sb.append("Expires: Sun, 9 Jan 1972 00:00:00 GMT\r\n");
            // Authorisation is computed for the tunnel URL with method POST from the digest cache.
            // When no digest is cached, Basic is used if getBasicAuthString returns a value;
            // otherwise no Authorization header is sent.
            String strAuthBase = _strRtspHttpUrl;
            String strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(strAuthBase, _strUsername, _strPassword, "POST", null);
            if (null != strAuth)
            {
                sb.append("Authorization: ");
                sb.append(strAuth);
                sb.append("\r\n");
            }
            else
            {
                String strAuthB64 = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                if (null != strAuthB64)
                {
                    sb.append("Authorization: Basic ");
                    sb.append(strAuthB64);
                    sb.append("\r\n");
                }
            }
            // The blank line ends the headers; the caller appends the base64 RTSP command directly
            // after it as the body.
            sb.append("\r\n");
        }

        // </editor-fold>

        static final int PACKET_SIZE = 1448;

        /**
         * Sized in recordSocketPlay from _recMinSize: the input holds shorts, and the output holds
         * twice as many bytes.
         */
        short[] _record_in_buf;
        byte[] _record_out_buf;
        RtspUtils.SdpResponse.Stream _audioSdp;
        /**
         * Null until DESCRIBE finds a supported back-channel stream. recordSocketPlay switches on
         * it to choose the encoder.
         */
        AudioPushBlocks.ENCODING _audioFormat;

        /**
         * Built on the first packet and never reset, so sequence number and timestamp keep
         * counting across reconnects.
         */
        RtspUtils.RtpHeader _rtpHeader;

        /**
         * Created lazily by recordSocketPlay. It survives disconnect and is released only by
         * recordAudioDispose.
         */
        AudioRecord _record = null;
        int _recMinSize;
        /**
         * Set in recordSocketPlay before connect() runs, which connectRtsp needs when it
         * initialises a G.726 encoder during SDP processing.
         */
        NativeLib _recordNativeLib;

        /**
         * Used both as the HTTP target of the GET and POST requests and as the base for the RTSP
         * command paths.
         */
        String _strRtspHttpUrl;

        /**
         * Runs one full handshake attempt: the GET data channel with one digest retry on 401, then
         * OPTIONS, DESCRIBE, SETUP and PLAY. Each command is POSTed as base64 on the control
         * socket and its reply is read from the data socket. It returns true only after PLAY
         * returns 200. Every other exit, including the branch taken when a data socket already
         * exists, leaves bSuccess false, so the finally calls disconnect and both sockets are
         * closed.
         */
        boolean connectRtsp(int iRetryType)
        {
            Ptr<String> strDomain = new Ptr<>();
            Ptr<Integer> iPortPtr = new Ptr<>();
            Ptr<Boolean> bSslPtr = new Ptr<>();

            boolean bSuccess = false;

            try
            {
                InputStream in = null;
                if (null == _sData)
                {
                    // Retry type 2 sends each command in its own POST and starts with a fresh
                    // session cookie.
                    if (iRetryType == 2)
                    {
                        _bNewPostPerCmd = true;
                        _strXSessionCookie = null;
                    }
                    else
                    {
                        _bNewPostPerCmd = false;
                    }

                    // <editor-fold desc="connect to http rtsps cgi with GET for the data channel">

                    WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, strDomain, iPortPtr, bSslPtr);

                    // the session cookie ties the GET (data) and POST (command) connections together
                    if (null == _strXSessionCookie)
                    {
                        // Decimal string of a random value. The GET and every POST send the same
                        // cookie so the server can pair the two connections.
                        _strXSessionCookie = Long.toString(Math.abs(new SecureRandom().nextLong()));
                    }

                    StringBuilder sb = new StringBuilder();
                    // Path part of the tunnel URL, used as the request target for the GET and for
                    // every POST.
                    String strPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);
                    sb.append("GET ");
                    sb.append(strPath);
                    sb.append(" HTTP/1.1\r\n");
                    sb.append("User-Agent: Lavf54.6.100\r\n");
                    sb.append("Range: bytes=0-\r\n");
                    sb.append("Connection: close\r\n");
                    sb.append("x-sessioncookie: ");
                    sb.append(_strXSessionCookie);
                    sb.append("\r\n");
                    sb.append("Accept: application/x-rtsp-tunnelled\r\n");
                    sb.append("Pragma: no-cache\r\n");
                    sb.append("Cache-Control: no-cache\r\n");

                    // Snapshot taken before any Authorization header, so the digest retry can
                    // rebuild the request with a new header instead of a second one.
                    String strReq = sb.toString();
                    // Uses a digest cached by an earlier exchange for this URL when there is one;
                    // otherwise Basic if credentials produce a value.
                    String strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strRtspHttpUrl, _strUsername, _strPassword, "GET", null);
                    if (null != strAuth)
                    {
                        sb.append("Authorization: ");
                        sb.append(strAuth);
                        sb.append("\r\n");
                    }
                    else
                    {
                        String strAuthB64 = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                        if (null != strAuthB64)
                        {
                            sb.append("Authorization: Basic ");
                            sb.append(strAuthB64);
                            sb.append("\r\n");
                        }
                    }
                    sb.append("\r\n");
                    _sData = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                    _sData.getOutputStream().write(sb.toString().getBytes());
                    in = _sData.getInputStream();
                    // Reading the status line and all headers leaves the stream at the start of
                    // the tunnelled RTSP data that later replies are read from.
                    int iRet = WebCamUtils.readStatusCode(in, null);
                    String strHeaders = WebCamUtils.readResponseHeaders(in);
                    if (401 == iRet)
                    {
                        // Only a Digest challenge earns a retry. The challenge headers are stored
                        // in the digest cache, which lets later GETs and POSTs reuse the digest,
                        // and the GET is resent once on a new socket.
                        if (StringUtils.contains(strHeaders, "WWW-Authenticate: Digest"))
                        {
                            /* call again with digest auth computed from the 401 response headers */
                            CloseUtils.close(_sData);
                            _sData = null;

                            sb.setLength(0);
                            sb.append(strReq);
                            strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(DigestAuthUtils.storeDigestCacheForResponse(_strRtspHttpUrl, _strUsername, _strPassword, "GET", strHeaders, 0), null);
                            sb.append("Authorization: ");
                            sb.append(strAuth);
                            sb.append("\r\n");
                            sb.append("\r\n");
                            _sData = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                            _sData.getOutputStream().write(sb.toString().getBytes());
                            in = _sData.getInputStream();
                            iRet = WebCamUtils.readStatusCode(in, null);
                            WebCamUtils.readResponseHeaders(in);
                        }
                        // A 401 left after the retry, or a 401 without a Digest challenge, is
                        // recorded as the last URL response and fails the attempt. Any other
                        // status goes on to the RTSP exchange.
                        if (401 == iRet)
                        {
                            WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
                            return false;
                        }
                    }

                    // </editor-fold>

                    // <editor-fold desc="Options command">

                    // post base RTSP command options
                    sb.setLength(0);
                    // Fresh RTSP state for this attempt, so no session id from an earlier
                    // connection carries over.
                    _rtspState = new RtspUtils.RtspState();
                    // The first POST always declares the fixed length 32767. In single-POST mode,
                    // later commands are appended to this same body.
                    appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, 32767);
                    String strOptPath = getRtspOptionsPath(_strRtspHttpUrl);
                    RtspUtils.RtspRequest rr = new RtspUtils.RtspRequest("OPTIONS", strOptPath);
                    // Headers and the first command are built into sb and written in one write
                    // once the control socket is open.
                    sb.append(EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes()));
                    _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                    OutputStream out = _sControl.getOutputStream();
                    out.write(sb.toString().getBytes());

                    // The reply to a POSTed command arrives on the GET connection, not on the
                    // socket it was sent on.
                    RtspUtils.RtspResponse resp = RtspUtils.RtspResponse.readResponse(in);
                    boolean bHasAuth = false;
                    // Any 401 sets bHasAuth, so later commands carry Authorization. When OPTIONS
                    // succeeds without a challenge, no later command gets an Authorization header.
                    if (null != resp && resp.getStatusCode() == 401)
                    {
                        String strAuthenticate = resp.getFirstResponseHeader("WWW-Authenticate");
                        if (null != strAuthenticate && strAuthenticate.startsWith("Digest "))
                        {
                            // Rewrapped as a full header line, matching the header text handed to
                            // storeDigestCacheForResponse in the GET retry.
                            strAuthenticate = "WWW-Authenticate: " + strAuthenticate + "\r\n";
                            rr = new RtspUtils.RtspRequest("OPTIONS", strOptPath);
                            String strForcePath = getForceRtspCmdDigestPath(strOptPath);
                            strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(DigestAuthUtils.storeDigestCacheForResponse(strOptPath, _strUsername, _strPassword, "OPTIONS", strAuthenticate, 0), strForcePath);
                            strAuth = filterDigestResponse(strAuth);
                            rr.addRequestHeader("Authorization", strAuth);
                            strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                            // In new-POST mode the old control socket is closed and a new POST
                            // sized exactly to this command is opened. In single-POST mode the
                            // command is simply appended to the open body.
                            if (_bNewPostPerCmd)
                            {
                                bSuccess = false;
                                sb.setLength(0);
                                appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                                CloseUtils.close(_sControl);
                                _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                                out = _sControl.getOutputStream();
                                out.write(sb.toString().getBytes());
                            }
                            out.write(strAuth.getBytes());
                            resp = RtspUtils.RtspResponse.readResponse(in);
                        }
                        else
                        {
                            // Without a Digest challenge, Basic is tried if credentials produce a
                            // value. If they do not, nothing is resent and resp is still the 401,
                            // which fails the check below.
                            rr = new RtspUtils.RtspRequest("OPTIONS", strOptPath);
                            strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (null != strAuth)
                            {
                                rr.addRequestHeader("Authorization", "Basic " + strAuth);
                                strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                                if (_bNewPostPerCmd)
                                {
                                    bSuccess = false;
                                    sb.setLength(0);
                                    appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                                    CloseUtils.close(_sControl);
                                    _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                                    out = _sControl.getOutputStream();
                                    out.write(sb.toString().getBytes());
                                }
                                out.write(strAuth.getBytes());
                                resp = RtspUtils.RtspResponse.readResponse(in);
                            }
                        }
                        bHasAuth = true;
                    }

                    // </editor-fold>

                    // <editor-fold desc="Describe command">

                    if (null == resp || 200 != resp.getStatusCode())
                    {
                        // OPTIONS must end with 200, after any auth retry, before DESCRIBE is
                        // sent.
                        return false;
                    }
                    String strDescribePath = getRtspDescribePath(_strRtspHttpUrl);
                    if (1 == iRetryType)
                    {
                        strDescribePath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);
                    }
                    rr = new RtspUtils.RtspRequest("DESCRIBE", strDescribePath);
                    rr.addRequestHeader("Accept", "application/sdp");
                    String strAuthBase = strDescribePath;
                    // Reuses the digest cached from the OPTIONS challenge, computed for this path
                    // and method, and falls back to Basic.
                    if (bHasAuth)
                    {
                        String strForcePath = getForceRtspCmdDigestPath(strAuthBase);
                        strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(strAuthBase, _strUsername, _strPassword, "DESCRIBE", strForcePath);
                        if (null != strAuth)
                        {
                            rr.addRequestHeader("Authorization", filterDigestResponse(strAuth));
                        }
                        else
                        {
                            strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (null != strAuth)
                            {
                                rr.addRequestHeader("Authorization", "Basic " + strAuth);
                            }
                        }
                    }
                    // Asks the server to include back-channel streams in its SDP; the stream
                    // search below looks only for those.
                    rr.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
                    strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                    if (_bNewPostPerCmd)
                    {
                        bSuccess = false;
                        sb.setLength(0);
                        appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                        CloseUtils.close(_sControl);
                        _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                        out = _sControl.getOutputStream();
                        out.write(sb.toString().getBytes());
                    }
                    out.write(strAuth.getBytes());
                    resp = RtspUtils.RtspResponse.readResponse(in);
                    // A DESCRIBE 401 is retried only for a Digest challenge, using a digest stored
                    // under the DESCRIBE path. Any other 401 is left to fail the check below.
                    if (null != resp && 401 == resp.getStatusCode())
                    {
                        // only digest authentication is retried for DESCRIBE
                        String strAuthenticate = resp.getFirstResponseHeader("WWW-Authenticate");
                        if (null != strAuthenticate && strAuthenticate.startsWith("Digest "))
                        {
                            strAuthenticate = "WWW-Authenticate: " + strAuthenticate + "\r\n";
                            rr = new RtspUtils.RtspRequest("DESCRIBE", strDescribePath);
                            rr.addRequestHeader("Accept", "application/sdp");
                            String strForcePath = getForceRtspCmdDigestPath(strDescribePath);
                            strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(DigestAuthUtils.storeDigestCacheForResponse(strAuthBase, _strUsername, _strPassword, "DESCRIBE", strAuthenticate, 0), strForcePath);
                            rr.addRequestHeader("Authorization", filterDigestResponse(strAuth));
                            rr.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
                            strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                            if (_bNewPostPerCmd)
                            {
                                bSuccess = false;
                                sb.setLength(0);
                                appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                                CloseUtils.close(_sControl);
                                _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                                out = _sControl.getOutputStream();
                                out.write(sb.toString().getBytes());
                            }
                            out.write(strAuth.getBytes());
                            resp = RtspUtils.RtspResponse.readResponse(in);
                        }
                        bHasAuth = true;
                    }

                    // </editor-fold>

                    // <editor-fold desc="SDP process and SETUP">

                    if (null == resp || 200 != resp.getStatusCode() || null == resp.getContent())
                    {
                        // DESCRIBE must return 200 with an SDP body.
                        return false;
                    }
                    _strContentBase = resp.getFirstResponseHeader("Content-Base");
                    RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(resp.getContent());
                    if (null == sdp)
                    {
                        return false; // failed sdp parsing
                    }
                    _audioSdp = null;
                    _audioFormat = null;
                    // A negative index means no back-channel stream, which leaves _audioFormat
                    // null and makes the attempt fail below.
                    int iStreamIdx = sdp.getFirstBackchannelStreamIndex(true, false);
                    String strControlPath = null;
                    if (0 <= iStreamIdx)
                    {
                        RtspUtils.SdpResponse.Stream stream = sdp.getStreams().get(iStreamIdx);

                        stream.getFirstAttribute("FMTP");
                        int iPayloadType = stream.getPayloadType();
                        // Static payload types 0 and 8 map to the two G.711 laws. Types above 34
                        // are matched by their rtpmap text for G.726 at 24 or 32 kbit/s. Any other
                        // type leaves the format null.
                        switch (iPayloadType)
                        {
                            case 0:     // PCM_MULAW
                            {
                                _audioSdp = stream;
                                _audioFormat = AudioPushBlocks.ENCODING.G711;
                                strControlPath = _audioSdp.getFirstAttribute("CONTROL");
                            }
                            break;
                            case 8:     // PCM_ALAW
                            {
                                _audioSdp = stream;
                                _audioFormat = AudioPushBlocks.ENCODING.G711a;
                                strControlPath = _audioSdp.getFirstAttribute("CONTROL");
                            }
                            break;

                            default:
                            {
                                if (iPayloadType > 34)
                                {
                                    // dynamic payload type, look for a known codec in rtpmap
                                    String strRtpmap = stream.getFirstAttribute("RTPMAP");
                                    if (StringUtils.contains(strRtpmap, "G726-24"))
                                    {
                                        _audioSdp = stream;
                                        _audioFormat = AudioPushBlocks.ENCODING.G726_24K;
                                        strControlPath = _audioSdp.getFirstAttribute("CONTROL");
                                        // The encoder state sits in a static NativeLib field, so
                                        // every user of NativeLib in the process shares it.
                                        // recordSocketPlay initialises it again after each
                                        // connect.
                                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, 0, 2);
                                    }
                                    else if (StringUtils.contains(strRtpmap, "G726-32"))
                                    {
                                        _audioSdp = stream;
                                        _audioFormat = AudioPushBlocks.ENCODING.G726_32K;
                                        strControlPath = _audioSdp.getFirstAttribute("CONTROL");
                                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
                                    }
                                }
                            } // end case default
                        } // end switch
                    }
                    if (null == _audioFormat)
                    {
                        return false; // no back channel audio stream found
                    }
                    String strSetupPath = getRtspSetupPath(strDescribePath, true, _strContentBase, strControlPath);
                    _iAudioTransportId = -1;
                    if (_audioSdp != null)
                    {
                        // Requests interleaved channels 4-5; the server may assign others in its
                        // Transport reply.
                        _iAudioTransportId = 4;
                        rr = new RtspUtils.RtspRequest("SETUP", strSetupPath);
                        rr.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId + 1));
                        if (bHasAuth)
                        {
                            strAuthBase = strSetupPath;
                            String strForcePath = getForceRtspCmdDigestPath(strAuthBase);
                            strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(strAuthBase, _strUsername, _strPassword, "SETUP", strForcePath);
                            if (null != strAuth)
                            {
                                rr.addRequestHeader("Authorization", filterDigestResponse(strAuth));
                            }
                            else
                            {
                                strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                if (null != strAuth)
                                {
                                    rr.addRequestHeader("Authorization", "Basic " + strAuth);
                                }
                            }
                        }
                        rr.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
                        // Serialising the request with _rtspState attaches the current state to
                        // the command before it is base64-encoded for the POST body.
                        strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                        if (_bNewPostPerCmd)
                        {
                            bSuccess = false;
                            sb.setLength(0);
                            appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                            CloseUtils.close(_sControl);
                            _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                            out = _sControl.getOutputStream();
                            out.write(sb.toString().getBytes());
                        }
                        out.write(strAuth.getBytes());
                        resp = RtspUtils.RtspResponse.readResponse(in);
                        if (null == resp || 200 != resp.getStatusCode())
                        {
                            return false;
                        }
                        // The boolean result is not checked here; the PLAY step checks
                        // getSessionId instead.
                        extractSessionId(resp, _rtspState);
                        int iTransportId = extractTransportId(resp);
                        // Keeps the requested channel 4 when the reply has no parsable interleaved
                        // value.
                        if (iTransportId >= 0)
                        {
                            _iAudioTransportId = iTransportId;
                        }
                    }

                    // </editor-fold>

                    // <editor-fold desc="PLAY">

                    if (_rtspState.getSessionId() == null)
                    {
                        // Without a Session id from SETUP, PLAY cannot be sent for this session.
                        return false;
                    }
                    String strPlayPath = getRtspPlayPath(strDescribePath, true, _strContentBase);
                    rr = new RtspUtils.RtspRequest("PLAY", strPlayPath);
                    // A Range attribute from the SDP is copied into PLAY when present.
                    String strRange = sdp.getFirstAttribute("Range");
                    if (null != strRange)
                    {
                        rr.addRequestHeader("Range", strRange);
                    }
                    if (bHasAuth)
                    {
                        strAuthBase = strPlayPath;
                        String strForcePath = getForceRtspCmdDigestPath(strAuthBase);
                        strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(strAuthBase, _strUsername, _strPassword, "PLAY", strForcePath);
                        if (null != strAuth)
                        {
                            rr.addRequestHeader("Authorization", filterDigestResponse(strAuth));
                        }
                        else
                        {
                            strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (null != strAuth)
                            {
                                rr.addRequestHeader("Authorization", "Basic " + strAuth);
                            }
                        }
                    }
                    rr.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
                    strAuth = EncodingUtils.base64Encode(rr.getRequestAsString(_rtspState).getBytes());
                    if (_bNewPostPerCmd)
                    {
                        bSuccess = false;
                        sb.setLength(0);
                        appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                        CloseUtils.close(_sControl);
                        _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                        out = _sControl.getOutputStream();
                        out.write(sb.toString().getBytes());
                    }
                    out.write(strAuth.getBytes());
                    resp = RtspUtils.RtspResponse.readResponse(in);
                    if (null == resp || 200 != resp.getStatusCode())
                    {
                        return false;
                    }
                    else
                    {
                        // Storing the retry type makes later connect() calls reuse it directly
                        // instead of cycling through all types. bSuccess true keeps the finally
                        // from closing the sockets.
                        _state = CameraStubRtspManualOverHttp.STATE.STATE_PLAYING;
                        _iRetryType = iRetryType;
                        bSuccess = true;
                        return true;
                    }

                    // </editor-fold>

                } // end if not already connected
                else
                {
                    // Already connected: returns false, and the finally then disconnects the
                    // existing session.
                    bSuccess = false;
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "connect failed", e);
                // catch runs before finally, so _sData here still reflects the state at the throw.
                // A null value means the data channel itself never opened.
                if (null == _sData)
                {
                    _bLastConnectFailed = true;
                }
                bSuccess = false;
            }
            finally
            {
                // Any failure path, including a failed command after PLAY state was never reached,
                // closes both sockets through disconnect.
                if (!bSuccess)
                {
                    disconnect();
                }
            }
            return bSuccess;
        }

        /**
         * Hook for subclasses to adjust a digest header; here it returns its input unchanged.
         */
        protected String filterDigestResponse(String strAuth)
        {
            return strAuth;
        }
        /**
         * Hook for subclasses; null here means no forced path is given to the digest calculation.
         */
        protected String getForceRtspCmdDigestPath(String strPath)
        {
            return null;
        }

        /**
         * True only for retry type 2: every command, including TEARDOWN, goes in its own newly
         * opened POST.
         */
        boolean _bNewPostPerCmd;

        /**
         * On the first call, or after every attempt has failed, retry types 0, 1 and 2 are tried
         * in order until one succeeds or an exception leaves no data socket. Once a type succeeds
         * it is reused on later calls. The result depends only on whether a data socket is open.
         */
        public boolean connect()
        {
            if (null == _sData)
            {
                if (_iRetryType == -1)
                {
                    _bLastConnectFailed = false;
                    boolean bSuccess = false;
                    for (int iRetryType = 0; iRetryType <= 2 && !bSuccess && !_bLastConnectFailed; iRetryType++)
                    {
                        bSuccess = connectRtsp(iRetryType);
                    }
                }
                else
                {
                    connectRtsp(_iRetryType);
                }
            }
            return (null != _sData);
        }

        void disconnect()
        {
            // TEARDOWN is sent only for a session that reached PLAY and still has a control
            // socket; otherwise the sockets are just closed.
            if (_state == CameraStubRtspManualOverHttp.STATE.STATE_PLAYING)
            {
                if (_sControl != null)
                {
                    try
                    {
                        WebCamUtils.setIgnoreThreadCancelled(true);
                        String strTeardownPath = getRtspTeardownPath(_strRtspHttpUrl,false, _strContentBase);
                        if (_iRetryType == 1)
                        {
                            strTeardownPath = getRtspTeardownPath(_strRtspHttpUrl,true, _strContentBase);
                        }
                        RtspUtils.RtspRequest rtspTeardown;
                        rtspTeardown = new RtspUtils.RtspRequest("TEARDOWN", strTeardownPath);
                        String strAuthBase = strTeardownPath;
                        String strAuthMethod = "TEARDOWN";
                        // Uses any cached digest for the teardown path, otherwise Basic, matching
                        // how the other commands authenticate.
                        String strAuth = DigestAuthUtils.calculateDigestForClientResponseFromCache(strAuthBase, _strUsername, _strPassword, strAuthMethod, getForceRtspCmdDigestPath(strTeardownPath));
                        if (null != strAuth)
                        {
                            rtspTeardown.addRequestHeader("Authorization", filterDigestResponse(strAuth));
                        }
                        else
                        {
                            strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (null != strAuth)
                            {
                                rtspTeardown.addRequestHeader("Authorization", "Basic " + strAuth);
                            }
                        }
                        strAuth = EncodingUtils.base64Encode(rtspTeardown.getRequestAsString(_rtspState).getBytes());
                        OutputStream out = _sControl.getOutputStream();
                        // In new-POST mode the control socket is closed and reopened with a POST
                        // sized to the TEARDOWN body, as during connect.
                        if (_bNewPostPerCmd)
                        {
                            CloseUtils.close(_sControl);
                            Ptr<String> strDomain = new Ptr<>();
                            Ptr<Integer> iPortPtr = new Ptr<>();
                            Ptr<Boolean> bSslPtr = new Ptr<>();
                            WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, strDomain, iPortPtr, bSslPtr);
                            String strPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);
                            StringBuilder sb = new StringBuilder();
                            appendPostRequest(sb, strDomain.get(), iPortPtr.get(), strPath, strAuth.length());
                            _sControl = WebCamUtils.createSocketAndConnect(strDomain.get(), iPortPtr.get(), bSslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15 * 1000);
                            out = _sControl.getOutputStream();
                            out.write(sb.toString().getBytes());
                        }
                        out.write(strAuth.getBytes());
                        if (_sData != null)
                        {
                            // Reads one reply from the data socket before it is closed. Errors in
                            // the teardown exchange are ignored, so closing below always happens.
                            RtspUtils.RtspResponse.readResponse(_sData.getInputStream());
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        WebCamUtils.setIgnoreThreadCancelled(false);
                    }
                }
            }

            // Both sockets are closed and nulled whatever happened above, and the null _sData
            // marks the part as disconnected for connect() and recordSocketPlay.
            CloseUtils.close(_sData);
            _sData = null;
            CloseUtils.close(_sControl);
            _sControl = null;

            _state = CameraStubRtspManualOverHttp.STATE.STATE_DISCONNECTED;
        }

        /* true while audio is still being sent */
        @Override
        public boolean recordSocketPlay() throws Exception
        {
            // Each call opens the microphone and connects if needed, then reads, encodes and sends
            // at most one packet. It returns false only when setup, connect or a write fails.
            if (null == _recordNativeLib)
            {
                _recordNativeLib = NativeLib.getNativeLib();
            }
            if (null == _sData)
            {
                if (null == _record)
                {
                    // The microphone is opened for 8 kHz mono 16-bit PCM.
                    int iSrcRate = 8000;
                    int iChannelInConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    int iFormat = AudioFormat.ENCODING_PCM_16BIT;
                    _recMinSize = AudioRecord.getMinBufferSize(iSrcRate, iChannelInConfig, iFormat);
                    // The buffer is never smaller than PACKET_SIZE. For example, a minimum of 640
                    // becomes 1448, and a negative error code from getMinBufferSize also becomes
                    // 1448.
                    _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * Short.BYTES);

                    _record = new AudioRecord(MediaRecorder.AudioSource.MIC, iSrcRate, iChannelInConfig, iFormat, _recMinSize);
                    // A microphone that fails to initialise is released and the pass fails; run()
                    // then reports a record failure or stops.
                    if (_record.getState() != AudioRecord.STATE_INITIALIZED)
                    {
                        _record.release();
                        _record = null;
                        return false;
                    }
                    _record.startRecording();

                }

                // After each successful connect the G.726 encoder state is initialised again for
                // the negotiated rate; G.711 needs no state.
                if (connect())
                {
                    switch (_audioFormat)
                    {
                        case G726_24K:
                            NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, 0, 2);
                            break;
                        case G726_32K:
                            NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
                            break;
                        case G711:
                        case G711a:
                            break;
                        default:
                            return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            int iAvailRead;

            // Reads up to PACKET_SIZE samples into _record_in_buf and returns the count read.
            iAvailRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
            if (iAvailRead > 0)
            {
                // The sample count is kept because iAvailRead becomes the encoded byte count.
                // G.711 gives one byte per sample; G.726 at 32 kbit/s and 8 kHz is 4 bits per
                // sample, so 1448 samples make 724 bytes.
                int iSamples = iAvailRead;
                switch (_audioFormat)
                {
                    case G726_24K:
                        iAvailRead = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iAvailRead);
                        break;
                    case G726_32K:
                        iAvailRead = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iAvailRead);
                        break;
                    case G711:
                        _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iAvailRead, _record_out_buf);
                        break;
                    case G711a:
                        _recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iAvailRead, _record_out_buf);
                        break;
                    default:
                        iAvailRead = 0;
                        break;
                }
                // When nothing was read or encoded, no packet is sent but the pass still counts as
                // a success.
                if (iAvailRead > 0)
                {
                    /* rtp header */
                    if (null == _rtpHeader)
                    {
                        // Version 2, marker set, payload type from the negotiated SDP stream,
                        // source id 0, and no CSRCs or extension.
                        _rtpHeader = new RtspUtils.RtpHeader();
                        _rtpHeader._version = 2;
                        _rtpHeader._padding = false;
                        _rtpHeader._extension = false;
                        _rtpHeader._contributingSourceIdCount = 0;
                        _rtpHeader._marker = true;
                        _rtpHeader._payloadType = (byte) _audioSdp.getPayloadType();
                        _rtpHeader._sequenceNumber = 0;
                        _rtpHeader._timestamp = 0;
                        _rtpHeader._sourceId = 0;
                        _rtpHeader._contributingSourceIdBytes = null;
                        _rtpHeader._rawExtensionHeader = null;
                        _rtpHeader._extensionProfileId = 0;
                        _rtpHeader._extensionDataCount = 0;
                        _rtpHeader._extensionDataBytes = null;
                    }
                    /* send interleaved over the data socket */
                    if (!RtspUtils.writeRtspOverTcpRtpPacket(_sData.getOutputStream(), (byte) _iAudioTransportId, _rtpHeader, _record_out_buf, 0, iAvailRead))
                    {
                        // A failed write drops the session. The next call sees a null data socket
                        // and reconnects, reusing the stored retry type.
                        disconnect();
                        return false;
                    }
                    // Sequence rises by one per packet and the timestamp by the sample count; at
                    // the 8 kHz clock, 1448 samples add 1448.
                    _rtpHeader._sequenceNumber++;
                    _rtpHeader._timestamp += iSamples;
                }
            }
            return true;
        }

        @Override
        public void recordSocketStop()
        {
            // Only the network session is closed; the microphone stays open until
            // recordAudioDispose.
            if (null != _sData)
            {
                disconnect();
            }
        }

        @Override
        public void recordAudioDispose()
        {
            // Stops and releases the microphone, ignoring errors. _record is nulled in the finally
            // so the next recordSocketPlay opens a new one.
            if (null != _record)
            {
                try
                {
                    _record.stop();
                    _record.release();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    _record = null;
                }
            }
        }

    } // end record part class


}
