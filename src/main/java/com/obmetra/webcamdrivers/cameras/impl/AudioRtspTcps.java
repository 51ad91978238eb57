/*
 * Two-way audio for an RTSP camera. The outer class runs a worker loop: when playback is on, it
 * opens an RTSP-over-TCP camera driver and polls it for video frames, and it hands recording to a
 * pluggable RecordOnlyDelegate. The nested RecordPart is such a delegate: it captures the
 * microphone and sends the sound to the camera's ONVIF backchannel. RecordPart negotiates
 * DESCRIBE, SETUP and PLAY on a single socket, picks G.711 or G.726 from the backchannel SDP, and
 * then writes interleaved RTP packets on that same socket. Each pass of the loop ends by releasing
 * the driver, the record socket and the recorder. A new pass starts as long as the first start
 * succeeded and at least one direction is still on. When the loop finally ends, it sends either
 * the failed or the stopped notifications.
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
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * run() is the worker body. The inherited flags _bIsPlaybackOn, _bIsRecordOn and _bFullDuplex
 * steer it, and every record call is forwarded to the delegate set through setRecordOnlyDelegate.
 */
public class AudioRtspTcps extends AudioStub implements AudioPlaybackListener, AudioStub.RecordOnlyDelegate {

    static final String TAG = AudioRtspTcps.class.getPackage().getName();
    
    /**
     * Playback URL. It is either fixed by the constructor or fetched lazily from _callback when a
     * driver is about to be built.
     */
    String _strPlayback;
    AudioFfmpeg.PlaybackUrlCallback _callback;
    String _strUsername, _strPassword;

    /**
     * Fixed URL and no callback, so resetPaths has no effect on this instance.
     */
    public AudioRtspTcps(String strUrl, String strUsername, String strPassword) {
        _strPlayback = strUrl;
        _callback = null;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _rtspOverTcps = null;
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
    }
    
    /**
     * The URL starts null and is asked from the callback the first time the loop builds a driver.
     */
    public AudioRtspTcps(AudioFfmpeg.PlaybackUrlCallback callback, String strUsername, String strPassword) {
        _strPlayback = null;
        _callback = callback;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _rtspOverTcps = null;
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
    }

    /**
     * Clears the URL only when a callback can supply a new one. The fresh URL is fetched the next
     * time the loop builds a driver, which happens only once the current driver has been
     * discarded.
     */
    public void resetPaths() {
        if(_callback != null)
            _strPlayback = null;
    }

    /**
     * Non-null only from a successful connect until discardRealRtspDriver. While it is null and
     * playback is on, each pass tries to connect again.
     */
    private CameraStubRtspManualOverTcp _rtspOverTcps;
    /**
     * Passed to setAudioMode only when a driver is built, so a change reaches the driver only on
     * the next connection. In the loop, a null bitmap ends the pass only while this flag is set.
     */
    boolean _bRetrieveVideo;
    /**
     * Volatile because the run loop writes these two fields while the getters may read them from
     * other threads.
     */
    volatile boolean _bLastVideoFrameRetrieved;
    volatile Bitmap _lastVideoFrame;

    public void setRetrieveVideo(boolean set) { _bRetrieveVideo = set; }
    public boolean getRetrieveVideo() { return _bRetrieveVideo; }
    /**
     * One-shot read. It returns the newest frame once and then null until the loop stores another
     * one. For example, two calls after one stored frame give the frame and then null.
     */
    public Bitmap getLastVideoFrame() { if(_bLastVideoFrameRetrieved) return null; _bLastVideoFrameRetrieved = true; return _lastVideoFrame; }
    /**
     * Returns the newest stored frame every time, without consuming it. It is null until the first
     * frame arrives.
     */
    public Bitmap getLastGoodVideoFrame() { return _lastVideoFrame; }

    @Override
    public void run() {
        // Stays true until a driver connects or the delegate sends a packet, and it is never set
        // back. Once it is false, loop exits turn into reconnects, and the end of run sends the
        // stopped notifications instead of the failed ones.
        boolean     bFailedToStart = true;

        // Called once before the first pass, while recordAudioDispose runs at the end of every
        // pass. RecordPart only keeps the parent here and recreates its recorder lazily in the
        // next recordSocketPlay.
        recordAudioInitialize(this);

        Thread currentThread = Thread.currentThread();
        // reconnect while still active, once started successfully
        do {
            try {
                for (;;) {
                    // The playback side runs when recording is off or the mode is full duplex. In
                    // half duplex with recording on, recording has the pass to itself.
                    if (!_bIsRecordOn || _bFullDuplex) {
                        // In half duplex with recording off, the record socket is stopped on every
                        // pass so it does not stay open alongside playback.
                        if (!_bFullDuplex)
                            recordSocketStop();

                        // Connects only when no driver exists. After a pass fails, its finally
                        // block discards the driver, so the next pass reconnects here.
                        if(_bIsPlaybackOn && _rtspOverTcps==null) {
                            if(_strPlayback == null && _callback != null)
                                _strPlayback = _callback.getRtspPlaybackUrl();
                            // With no URL there is nothing to play. The pass ends, and if nothing
                            // has started yet, run finishes with the failed notifications.
                            if(_strPlayback == null)
                                break;

                            // The provider is looked up by its exact name string in the factory
                            // singleton.
                            CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
                            _rtspOverTcps = new CameraStubRtspManualOverTcp(provider, _strPlayback, _strUsername, _strPassword);
                            _rtspOverTcps.setAudioMode(getRetrieveVideo());
                            // A 640x480 connection is requested. On failure the half-built driver
                            // is disconnected, logged out and discarded, so the finally block has
                            // nothing left to release.
                            if(!_rtspOverTcps.connect(640,480,  true)) {
                                CameraUtils.disconnect(_rtspOverTcps,  true, true);
                                CameraUtils.logout(_rtspOverTcps);
                                CameraUtils.discard(_rtspOverTcps);
                                _rtspOverTcps = null;
                                break;
                            }
                            // This object is passed as the AudioPlaybackListener, so a
                            // playbackFailed report clears _bIsPlaybackOn and lets the loop wind
                            // down.
                            _rtspOverTcps.turnMicrophoneOn(this);
                            bFailedToStart = false;
                        }

                        if(_rtspOverTcps != null) {
                            // Polled on every pass. When video is wanted, a null bitmap counts as
                            // a lost stream: the pass breaks, the driver is discarded and the
                            // outer loop reconnects.
                            Bitmap bmp = _rtspOverTcps.getBitmap(640, 480, true);
                            if(bmp == null && _bRetrieveVideo) {
                                break;
                            }

                            if(bmp != null) {
                                // The frame is stored before the flag is cleared, so a reader that
                                // sees the cleared flag also sees this frame.
                                _lastVideoFrame = bmp;
                                _bLastVideoFrameRetrieved = false;
                            }
                        }
                    }

                    // Each pass asks the delegate to send one packet. The first success marks the
                    // session as started.
                    if (_bIsRecordOn) {
                        if (recordSocketPlay())
                            bFailedToStart = false;
                        else {
                            // A record failure while playback is off ends the pass. While playback
                            // is on, it only reports the failure and keeps playing, and recording
                            // is retried and reported again on every later pass while _bIsRecordOn
                            // stays set.
                            if (!_bIsPlaybackOn) {
                                break;
                            }
                            notifyRecordFailed();
                        }
                    }

                    // The pass ends when nothing has started by the end of the first iteration, or
                    // when both directions have been switched off.
                    if (bFailedToStart || (!_bIsPlaybackOn && !_bIsRecordOn))
                        break;
                    if (currentThread.isInterrupted())
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            } finally {
                try {
                    // Cleanup runs with thread-cancel ignoring turned on, so the teardown I/O can
                    // finish on an interrupted thread. The inner finally turns it back off even if
                    // cleanup throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);

                    // Releases in this order: the playback driver, then the record socket
                    // (TEARDOWN and close), then the recorder.
                    discardRealRtspDriver();
                    recordSocketStop();
                    recordAudioDispose();
                }
                finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        } while (!bFailedToStart && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

        // The two notification pairs are exclusive and chosen only by bFailedToStart. A session
        // that started but later dropped ends as stopped, not failed.
        if(bFailedToStart) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Unlike the path for a failed connect, no logout is done here. Nulling the field makes the
     * next pass build a new driver.
     */
    void discardRealRtspDriver() {
        if(_rtspOverTcps != null) {
            CameraUtils.disconnect(_rtspOverTcps,  true, true);
            CameraUtils.discard(_rtspOverTcps);
            _rtspOverTcps = null;
        }
    }

    /**
     * While this is null, every record method does nothing and recordSocketPlay returns false.
     */
    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
    public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate) {
        _recordOnlyDelegate = delegate;
    }

    @Override
    public void recordAudioInitialize(AudioStub parent) {
        // The field is read once into a local, so a concurrent setRecordOnlyDelegate cannot change
        // it between the null check and the call. The other forwarders below do the same.
        AudioStub.RecordOnlyDelegate rec = _recordOnlyDelegate;
        if (rec != null)
            rec.recordAudioInitialize(parent);
    }

    @Override
    public boolean recordSocketPlay() throws Exception {
        AudioStub.RecordOnlyDelegate rec = _recordOnlyDelegate;
        if (rec != null)
            return rec.recordSocketPlay();
        // With no delegate, recording counts as failed. If playback is also off, the pass then
        // ends.
        return false;
    }

    @Override
    public void recordSocketStop() {
        AudioStub.RecordOnlyDelegate rec = _recordOnlyDelegate;
        if (rec != null) {
            rec.recordSocketStop();
        }
    }

    @Override
    public void recordAudioDispose() {
        AudioStub.RecordOnlyDelegate rec = _recordOnlyDelegate;
        if (rec != null) {
            rec.recordAudioDispose();
        }
    }

    /**
     * Nothing to do here, because the run loop notices that stop through its own flags.
     */
    @Override
    public void playbackStopped() {
    }

    @Override
    public void playbackFailed() {
        // Clearing the flag stops new driver connections and, once recording is also off, ends
        // both the pass and the outer reconnect loop.
        _bIsPlaybackOn = false;
    }

    /**
     * The call order is recordAudioInitialize, then repeated recordSocketPlay calls (each one
     * sends at most one packet), then recordSocketStop and recordAudioDispose. One socket carries
     * both the RTSP commands and the RTP data.
     */
    public static class RecordPart implements AudioStub.RecordOnlyDelegate {
        /**
         * Used both as the lower bound for the recorder buffer size and as the most samples read
         * for one packet.
         */
        static final int PACKET_SIZE = 1448;
        String _strRtspUrl;

        /**
         * -1 until a connection succeeds. After that, the retry variant that worked is reused for
         * every reconnect.
         */
        int _iRetryType;

        String _strUsername, _strPassword;
        String _strForceDescribePath;

        /**
         * Set to playing only after PLAY succeeds. disconnect sends TEARDOWN only in that state.
         */
        CameraStubRtspManualOverTcp.STATE   _state;

        // RecordPart members
        AudioStub _parent;
        NativeLib _recordNativeLib;
        AudioRecord _record;
        int _recMinSize;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        int _iAudioTransportId;
        RtspUtils.RtspState _rtspState;
        RtspUtils.SdpResponse.Stream _audioSdp;
        Socket _sData;
        AudioPushBlocks.ENCODING _audioFormat;
        RtspUtils.RtpHeader _rtpHeader;
        /**
         * Shows whether the retry-0 attempt managed to open a socket. Retry variants 1 to 3 run
         * only when it did.
         */
        boolean _bLastConnectOk;
        /**
         * Content-Base header from the DESCRIBE reply. When present, it becomes the base for the
         * SETUP, PLAY and TEARDOWN paths.
         */
        String _strContentBase;

        public RecordPart(String strRtspUrl, String strUsername, String strPassword) {
            _record = null;
            _iRetryType = -1;

            _strRtspUrl = strRtspUrl;
            _strUsername = strUsername;
            _strPassword = strPassword;
        }

        @Override
        public void recordAudioInitialize(AudioStub parent) {
            _parent = parent;
        }

        public void setForceDescribePath(String strForceDescribePath) {
            _strForceDescribePath = strForceDescribePath;
        }

        protected String getRtspDescribePath(String strUrl) {
            if(_strForceDescribePath != null)
                return _strForceDescribePath;
            return strUrl.replaceFirst("rtsps://", "rtsp://");
        }

        /**
         * Returns null here. The value is passed to the digest calculation of every command, and
         * subclasses may override it.
         */
        protected String getForceRtspCmdDigestPath(String strDescribePath) {
            return null;
        }

        protected String getRtspSetupPath(String strUrl, boolean bTryRaw, String strContentBase, String strSetupUrl) {
            String strNewCmd;
            if(strContentBase != null) {
                strNewCmd = strContentBase;
            }
            else if (!bTryRaw) {
                strNewCmd = WebCamUtils.getUrlPathAndBeyond(strUrl);
            }
            else {
                strNewCmd = strUrl;
            }

            if(!StringUtils.isEmpty(strSetupUrl)) {
                if(!strSetupUrl.contains("://")) {
                    // append
                    if(!strNewCmd.endsWith("/")) {
                        strNewCmd = strNewCmd + "/";
                    }
                    strNewCmd += strSetupUrl;
                }
                else {
                    // replace
                    strNewCmd = strSetupUrl;
                }
            }
            return strNewCmd;
        }

        /**
         * Uses the same base choice as the SETUP path but never appends a track.
         */
        protected String getRtspPlayPath(String strUrl, boolean bTryRaw, String strContentBase) {
            String strNewCmd;
            if(strContentBase != null) {
                strNewCmd = strContentBase;
            }
            else if (!bTryRaw) {
                strNewCmd = WebCamUtils.getUrlPathAndBeyond(strUrl);
            }
            else {
                strNewCmd = strUrl;
            }
            return strNewCmd;
        }

        /**
         * Same base choice again: the content base wins, then the raw URL or only its path and
         * beyond, depending on bTryRaw.
         */
        protected String getRtspTeardownPath(String strUrl, boolean bTryRaw, String strContentBase) {
            String strNewCmd;
            if(strContentBase != null) {
                strNewCmd = strContentBase;
            }
            else if (!bTryRaw) {
                strNewCmd = WebCamUtils.getUrlPathAndBeyond(strUrl);
            }
            else {
                strNewCmd = strUrl;
            }
            return strNewCmd;
        }

        /**
         * Identity hook that is applied to every digest Authorization value before it is sent.
         */
        protected String filterDigestResponse(String strAuthorizationValue) {
            return strAuthorizationValue;
        }

        /**
         * Example: the header value 12345678;timeout=60 stores 12345678. A semicolon at index 0
         * keeps the whole value, because only positions above 0 split it. Returns false only when
         * the header is missing.
         */
        boolean extractSessionId(RtspUtils.RtspResponse response, RtspUtils.RtspState state) {
            boolean bResult = false;
            do {
                String strHeaderValue = response.getFirstResponseHeader("Session");
                if(strHeaderValue == null)
                    break;

                int iSemicolonPos = strHeaderValue.indexOf(';');
                String strExtra = iSemicolonPos > 0 ? strHeaderValue.substring(iSemicolonPos) : null;
                String strRealValue = iSemicolonPos > 0 ? strHeaderValue.substring(0, iSemicolonPos) : strHeaderValue;

                state.setSessionId(strRealValue);

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * Example: RTP/AVP/TCP;unicast;interleaved=6-7 gets a trailing semicolon, the text between
         * interleaved= and it is 6-7, the part before the dash is 6, and the result is 6. Without
         * a usable interleaved value the result is -1.
         */
        int extractTransportId(RtspUtils.RtspResponse response) {
            int iResult = -1;
            do {
                String strInterleaved = "interleaved=";
                String strSemicolon = ";";

                String strHeaderValue = response.getFirstResponseHeader("Transport");
                if(strHeaderValue != null && !strHeaderValue.endsWith(strSemicolon))
                    strHeaderValue += strSemicolon;

                String strIdStart = StringUtils.getValueBetween(strHeaderValue, strInterleaved, strSemicolon);
                if(strIdStart != null) {
                    int iIdStart = strIdStart.indexOf('-');
                    String strId = iIdStart >= 0 ? strIdStart.substring(0, iIdStart) : strIdStart;
                    iResult = StringUtils.toint(strId, -1);
                }
            } while(false);

            return iResult;
        }

        /**
         * Sends SETUP for the backchannel track, offering channels 4-5 and adopting the channel
         * the server answers with. Success means a session ID is known.
         */
        boolean doCmdSetup(String strSetupMsgPath) throws IOException {
            boolean bResult = false;
            InputStream inStream = _sData.getInputStream();
            OutputStream outStream = _sData.getOutputStream();
            do {
                _iAudioTransportId = -1;

                if(_audioSdp != null) {
                    // This proposal is replaced when the reply's Transport header has a parsable
                    // interleaved value. The final value is the channel byte of every RTP packet
                    // sent.
                    _iAudioTransportId = 4;
                    int iTransportIdEnd = _iAudioTransportId + 1;

                    RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("SETUP", strSetupMsgPath);
                    request.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + iTransportIdEnd);

                    String strForceDigestCmdPath = getForceRtspCmdDigestPath(strSetupMsgPath);
                    // A digest is used when the cache from DESCRIBE yields one. Otherwise Basic is
                    // sent when credentials produce a string, and nothing is sent when neither
                    // works.
                    String strDigest = DigestAuthUtils.calculateDigestForClientResponseFromCache(strSetupMsgPath, _strUsername, _strPassword, "SETUP", strForceDigestCmdPath);

                    if(strDigest != null) {
                        strDigest = filterDigestResponse(strDigest);
                        request.addRequestHeader("Authorization", strDigest);
                    }
                    else {
                        String strAuthorization = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                        if(strAuthorization != null) {
                            request.addRequestHeader("Authorization", "Basic " + strAuthorization);
                        }
                    }

                    request.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                    String strSetupRtspAsString = request.getRequestAsString(_rtspState);
                    byte[] setupRtspAsBytes = strSetupRtspAsString.getBytes();
                    outStream.write(setupRtspAsBytes);

                    RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(inStream);
                    if(response == null) {
                        break;
                    }

                    if (response == null || response.getStatusCode() != 200) {
                        break;
                    }
                    // The session ID is kept in _rtspState, which every later request is rendered
                    // with.
                    extractSessionId(response, _rtspState);

                    int transportId = extractTransportId(response);
                    if(transportId >= 0)
                        _iAudioTransportId = transportId;
                }

                // Success is judged only by the presence of a session ID. If _audioSdp is null, no
                // SETUP is sent at all.
                bResult = _rtspState.getSessionId() != null;
            } while(false);

            return bResult;
        }

        /**
         * Sends PLAY on the open socket, with the same authorization choice as SETUP. Only a 200
         * reply counts as success.
         */
        boolean doCmdPlay(String strPlayMsgPath, RtspUtils.SdpResponse sdp) throws IOException {
            boolean bResult = false;
            InputStream inStream = _sData.getInputStream();
            OutputStream outStream = _sData.getOutputStream();
            do {
                RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("PLAY", strPlayMsgPath);
                // A Range attribute from the SDP is copied into the request when one exists.
                String strRange = sdp.getFirstAttribute("Range");
                if(strRange != null) {
                    request.addRequestHeader("Range", strRange);
                }

                String strForceDigestCmdPath = getForceRtspCmdDigestPath(strPlayMsgPath);
                String strDigest = DigestAuthUtils.calculateDigestForClientResponseFromCache(strPlayMsgPath, _strUsername, _strPassword, "PLAY", strForceDigestCmdPath);

                if(strDigest != null) {
                    strDigest = filterDigestResponse(strDigest);
                    request.addRequestHeader("Authorization", strDigest);
                }
                else {
                    String strAuthorization = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                    if(strAuthorization != null) {
                        request.addRequestHeader("Authorization", "Basic " + strAuthorization);
                    }
                }

                request.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                String strPlayRtspAsString = request.getRequestAsString(_rtspState);
                byte[] playRtspAsBytes = strPlayRtspAsString.getBytes();
                outStream.write(playRtspAsBytes);

                RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(inStream);
                if(response == null) {
                    break;
                }

                if (response == null || response.getStatusCode() != 200) {
                    break;
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * One connection attempt for one retry variant: open the socket, then DESCRIBE with
         * optional Basic or Digest auth, parse the SDP, choose the codec, then SETUP and PLAY. Any
         * failure or exception closes the socket and returns false.
         */
        boolean connectRtsp(int iRetryType) {
            boolean bIsConnected = false;
            Ptr<String> hostHandle = new Ptr<String>();
            Ptr<Integer> portHandle = new Ptr<Integer>();
            Ptr<Boolean> sslHandle = new Ptr<Boolean>();
            try {
                do {
                    if (_sData == null) {
                        // Variant 0 resets the gate. Variants 1 to 3 are skipped when variant 0
                        // could not even open a socket, since the host itself is then unreachable.
                        if(iRetryType == 0) {
                            _bLastConnectOk = false;
                        }
                        else if(!_bLastConnectOk) {
                            break;
                        }

                        WebCamUtils.getHostAndPortFromUrl(_strRtspUrl, -1, hostHandle, portHandle, sslHandle);
                        _sData = WebCamUtils.createSocketAndConnect(hostHandle.get(), portHandle.get().intValue(), sslHandle.get().booleanValue(), WebCamUtils.CONN_TIMEOUT, 15000);

                        InputStream inStream = _sData.getInputStream();
                        OutputStream outStream = _sData.getOutputStream();

                        // Set as soon as the socket is open, before any RTSP exchange. This way a
                        // protocol-level failure in variant 0 still lets variants 1 to 3 run.
                        _bLastConnectOk = true;

                        // Variants 0 and 2 use the normal describe path, variant 1 uses only the
                        // path and beyond, and variant 3 swaps in a fixed literal host.
                        String strDescribeMsgPath = getRtspDescribePath(_strRtspUrl);
                        if(iRetryType == 1)
                            strDescribeMsgPath = WebCamUtils.getUrlPathAndBeyond(_strRtspUrl);
                        else if(iRetryType == 3) {
                            strDescribeMsgPath = WebCamUtils.changeHost(_strRtspUrl, "192.168.1.5");
                        }

                        // Each attempt starts a fresh protocol state, so nothing from an earlier
                        // attempt carries over.
                        _rtspState = new RtspUtils.RtspState();

                        RtspUtils.RtspRequest describe = new RtspUtils.RtspRequest("DESCRIBE", strDescribeMsgPath);
                        describe.addRequestHeader("Accept", "application/sdp");
                        describe.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                        String strDescribeRtspAsString = describe.getRequestAsString(_rtspState);
                        byte[] describeRtspAsBytes = strDescribeRtspAsString.getBytes();
                        outStream.write(describeRtspAsBytes);

                        RtspUtils.RtspResponse describeRtspResponse = RtspUtils.RtspResponse.readResponse(inStream);
                        String strInitialResponse = null;
                        String strDigest = null;

                        // A 401 reply picks the scheme from WWW-Authenticate. Basic is answered at
                        // once with a new DESCRIBE, while Digest is answered in the block below.
                        if(describeRtspResponse != null && describeRtspResponse.getStatusCode() == 401) {
                            // basic or digest auth requested
                            String strWwwAuthenticate = describeRtspResponse.getFirstResponseHeader("WWW-Authenticate");
                            if(strWwwAuthenticate != null && strWwwAuthenticate.startsWith("Basic ")) {
                                describe = new RtspUtils.RtspRequest("DESCRIBE", strDescribeMsgPath);
                                String strAuthorization = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                if(strAuthorization != null) {
                                    describe.addRequestHeader("Authorization", "Basic " + strAuthorization);
                                }
                                describe.addRequestHeader("Accept", "application/sdp");
                                describe.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                                strDescribeRtspAsString = describe.getRequestAsString(_rtspState);
                                describeRtspAsBytes = strDescribeRtspAsString.getBytes();
                                outStream.write(describeRtspAsBytes);

                                describeRtspResponse = RtspUtils.RtspResponse.readResponse(inStream);
                            }
                            else if(strWwwAuthenticate != null && strWwwAuthenticate.startsWith("Digest ")) {
                                // The challenge is rebuilt as a raw response header line, the form
                                // the digest cache is fed with.
                                strInitialResponse = "WWW-Authenticate: " + strWwwAuthenticate + "\r\n";
                            }
                        }

                        if(strInitialResponse != null) {
                            describe = new RtspUtils.RtspRequest("DESCRIBE", strDescribeMsgPath);

                            String strForceDigestCmdPath = getForceRtspCmdDigestPath(strDescribeMsgPath);
                            // The cache entry created here lets SETUP, PLAY and TEARDOWN later
                            // compute their own digests from it.
                            String strCacheId = DigestAuthUtils.storeDigestCacheForResponse(strDescribeMsgPath, _strUsername, _strPassword, "DESCRIBE", strInitialResponse, 0);
                            strDigest = DigestAuthUtils.calculateDigestForClientResponseFromCache(strCacheId, strForceDigestCmdPath);
                            strDigest = filterDigestResponse(strDigest);
                            describe.addRequestHeader("Authorization", strDigest);
                            describe.addRequestHeader("Accept", "application/sdp");
                            describe.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                            strDescribeRtspAsString = describe.getRequestAsString(_rtspState);
                            describeRtspAsBytes = strDescribeRtspAsString.getBytes();
                            outStream.write(describeRtspAsBytes);

                            describeRtspResponse = RtspUtils.RtspResponse.readResponse(inStream);
                        }
                        // At most one authenticated retry is made. Any final status other than
                        // 200, or no reply at all, fails the attempt.
                        if (describeRtspResponse == null || describeRtspResponse.getStatusCode() != 200) {
                            break;
                        }

                        String rtspContent = describeRtspResponse.getContent();
                        if (rtspContent == null) {
                            break;
                        }

                        _strContentBase = describeRtspResponse.getFirstResponseHeader("Content-Base");

                        RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(rtspContent);
                        if (sdp == null) {
                            break;
                        }

                        String strTrackId = null;

                        _audioSdp = null;
                        _audioFormat = null;
                        // Only the first backchannel stream is considered. Payload type 0 is
                        // encoded later as u-law, 8 as a-law, and dynamic types above 34 only when
                        // their rtpmap names G726-24 or G726-32.
                        int iBackChannelStreamIndex = sdp.getFirstBackchannelStreamIndex(true, false);
                        if(iBackChannelStreamIndex >= 0) {
                            RtspUtils.SdpResponse.Stream stream = sdp.getStreams().get(iBackChannelStreamIndex);
                            String strSoundDevice = stream.getFirstAttribute("FMTP");

                            int iPayloadType = stream.getPayloadType();
                            if(iPayloadType == 0) {
                                _audioSdp = stream;
                                _audioFormat = AudioPushBlocks.ENCODING.G711;
                                strTrackId = _audioSdp.getFirstAttribute("CONTROL");
                            } else {
                                if(iPayloadType == 8) {
                                    _audioSdp = stream;
                                    _audioFormat = AudioPushBlocks.ENCODING.G711a;
                                    strTrackId = _audioSdp.getFirstAttribute("CONTROL");
                                }
                                else if(iPayloadType > 34) {
                                    String rtpmap = stream.getFirstAttribute("RTPMAP");
                                    if(StringUtils.contains(rtpmap, "G726-24")) {
                                        _audioSdp = stream;
                                        _audioFormat = AudioPushBlocks.ENCODING.G726_24K;
                                        strTrackId = _audioSdp.getFirstAttribute("CONTROL");
                                        // The G.726 encoder state is a static field shared through
                                        // NativeLib. The bit rate is taken from the rtpmap match.
                                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, 0, 2);
                                    }
                                    else if(StringUtils.contains(rtpmap, "G726-32")) {
                                        _audioSdp = stream;
                                        _audioFormat = AudioPushBlocks.ENCODING.G726_32K;
                                        strTrackId = _audioSdp.getFirstAttribute("CONTROL");
                                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
                                    }
                                }
                            }
                        }
                        // A missing backchannel or an unsupported codec fails this attempt.
                        if(_audioFormat == null)
                            break;

                        // The SETUP path is built on the describe path, so retry variants 1 and 3
                        // carry through to it.
                        String strSetupMsgPath = getRtspSetupPath(strDescribeMsgPath, true, _strContentBase, strTrackId);
                        if(!doCmdSetup(strSetupMsgPath)) {
                            break;
                        }

                        String strPlayMsgPath = getRtspPlayPath(strDescribeMsgPath, true, _strContentBase);
                        if(!doCmdPlay(strPlayMsgPath, sdp)) {
                            break;
                        }

                        // Reached only after DESCRIBE, SETUP and PLAY all succeeded.
                        _state = CameraStubRtspManualOverTcp.STATE.STATE_PLAYING;
                        bIsConnected = true;
                        // Remembered so connect reuses this variant without running the whole
                        // chain again.
                        _iRetryType = iRetryType;
                    }

                    if (bIsConnected) {
                        break;
                    }
                } while (false);
            } catch (Exception e) {
                Log.d(TAG, "connect failed", e);
            } finally {
                // A failed attempt always closes the socket. A non-null _sData therefore means a
                // connection that reached PLAY.
                if(!bIsConnected) {
                    disconnect();
                }
            }

            return bIsConnected;
        }

        /**
         * The first connection tries variants 0 to 3 and stops at the first that succeeds. For
         * example, if variant 0 fails at DESCRIBE, variant 1 is tried with only the path. Later
         * calls retry only the remembered variant.
         */
        public boolean connect() {
            if(_sData == null) {
                if(_iRetryType == -1) {
                    // upfront, try retry types 0..3 and stop at the first that connects
                    boolean bResult = false;
                    for(int i = 0; i <= 3; i++) {
                        if(bResult)
                            break;

                        bResult = connectRtsp(i);
                    }
                }
                else
                    connectRtsp(_iRetryType);
            }
            return _sData != null;
        }

        void disconnect() {
            // TEARDOWN is only sent and never read, and write errors are ignored. The socket is
            // closed afterwards in every case.
            if(_state == CameraStubRtspManualOverTcp.STATE.STATE_PLAYING && _sData != null) {
                try {
                    WebCamUtils.setIgnoreThreadCancelled(true);

                    String strTeardownMsgPath = getRtspTeardownPath(_strRtspUrl, false, _strContentBase);
                    // Variant 1 tears down with the raw URL, while the other variants use the path
                    // and beyond.
                    if(_iRetryType == 1)
                        strTeardownMsgPath = getRtspTeardownPath(_strRtspUrl, true, _strContentBase);
                    RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("TEARDOWN", strTeardownMsgPath);

                    String strForceDigestCmdPath = getForceRtspCmdDigestPath(strTeardownMsgPath);
                    String strDigest = DigestAuthUtils.calculateDigestForClientResponseFromCache(strTeardownMsgPath, _strUsername, _strPassword, "TEARDOWN", strForceDigestCmdPath);

                    if (strDigest != null) {
                        strDigest = filterDigestResponse(strDigest);
                        request.addRequestHeader("Authorization", strDigest);
                    } else {
                        String strAuthorization = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                        if (strAuthorization != null) {
                            request.addRequestHeader("Authorization", "Basic " + strAuthorization);
                        }
                    }

                    request.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

                    String strPlayRtspAsString = request.getRequestAsString(_rtspState);
                    byte[] playRtspAsBytes = strPlayRtspAsString.getBytes();
                    _sData.getOutputStream().write(playRtspAsBytes);
                }
                catch(Exception ignored) {
                }
                finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }

            // Runs whatever the state, so the delegate always returns to disconnected with no
            // socket.
            CloseUtils.close(_sData);
            _sData = null;
            _state = CameraStubRtspManualOverTcp.STATE.STATE_DISCONNECTED;
        }

        @Override
        public boolean recordSocketPlay() throws Exception {
            // Must be set before connect, because connectRtsp may call g726_init on it.
            if (_recordNativeLib == null) {
                _recordNativeLib = NativeLib.getNativeLib();
            }

            // A null socket means a first call or a call after disconnect, so the recorder and the
            // connection are set up here before sending.
            if (_sData == null) {
                if (_record == null) {
                    // The microphone opens once at 8 kHz mono 16-bit, with a buffer of at least
                    // PACKET_SIZE. The output buffer is twice that size. A working recorder
                    // outlives reconnects and is released only in recordAudioDispose.
                    _recMinSize = Math.max(PACKET_SIZE, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
                    _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*2);

                    _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                    int state = _record.getState();
                    if (state != AudioRecord.STATE_INITIALIZED) {
                        _record.release();
                        _record = null;
                        return false;
                    }
                    _record.startRecording();
                }

                // If connect fails, the recorder keeps running and the next call tries to connect
                // again.
                if (!connect()) {
                    return false;
                }

                // The G.726 encoder is re-initialised for each new connection, so every stream
                // starts from a fresh encoder state.
                switch (_audioFormat) {
                    case G711:
                    case G711a:
                        break;
                    case G726_24K:
                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, 0, 2);
                        break;
                    case G726_32K:
                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
                        break;

                    default:
                        return false;
                }
            }

            int outsamples = 0;

            // Reads up to PACKET_SIZE samples into the input buffer. Nothing is sent when no
            // samples arrive.
            int samples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
            if (samples > 0) {
                switch (_audioFormat) {
                    case G711:
                        // G.711 gives one byte per sample, so the payload length equals the sample
                        // count.
                        _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, samples, _record_out_buf);
                        outsamples = samples;
                        break;
                    case G711a:
                        _recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, samples, _record_out_buf);
                        outsamples = samples;
                        break;
                    case G726_24K:
                    case G726_32K:
                        // For G.726 the encoder reports the number of encoded bytes, and that
                        // becomes the payload length.
                        outsamples = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, samples);
                        break;
                }

                if (outsamples > 0) {
                    // The RTP header is built once: version 2, marker set, payload type from the
                    // backchannel SDP. The sequence number then advances by one per packet sent,
                    // and the timestamp by the number of samples in the packet.
                    if(_rtpHeader == null) {
                        _rtpHeader = new RtspUtils.RtpHeader();
                        _rtpHeader._version = 2;
                        _rtpHeader._padding = false;
                        _rtpHeader._extension = false;
                        _rtpHeader._contributingSourceIdCount = 0;
                        _rtpHeader._marker = true;
                        _rtpHeader._payloadType = (byte)_audioSdp.getPayloadType();
                        _rtpHeader._sequenceNumber = 0;
                        _rtpHeader._timestamp = 0;
                        _rtpHeader._sourceId = 0;

                        _rtpHeader._contributingSourceIdBytes = null;
                        _rtpHeader._rawExtensionHeader = null;
                        _rtpHeader._extensionProfileId = 0;
                        _rtpHeader._extensionDataCount =  0;
                        _rtpHeader._extensionDataBytes = null;
                    }
                    OutputStream outStream = _sData.getOutputStream();
                    // The packet goes out on the same TCP socket, tagged with the interleaved
                    // channel from SETUP. A write failure drops the connection so the next call
                    // reconnects.
                    if(!RtspUtils.writeRtspOverTcpRtpPacket(outStream, (byte)_iAudioTransportId, _rtpHeader, _record_out_buf, 0, outsamples)) {
                        disconnect();
                        return false;
                    }
                    // Example: after 1448 G.711 samples, the sequence number goes from 0 to 1 and
                    // the timestamp from 0 to 1448. The header object is never reset, so both
                    // counters keep advancing across reconnects.
                    _rtpHeader._sequenceNumber++;
                    _rtpHeader._timestamp += samples;
                }
            }

            // Returns true even when no samples were read. Only a failure to record, to connect or
            // to send returns false.
            return true;
        }

        @Override
        public void recordSocketStop() {
            // Sends TEARDOWN and closes the socket. The recorder stays open until
            // recordAudioDispose.
            if(_sData != null) {
                disconnect();
            }
        }

        @Override
        public void recordAudioDispose() {
            // Stop and release errors are swallowed. Setting the field to null makes the next
            // recordSocketPlay open a new recorder.
            if (_record != null) {
                try {
                    _record.stop();
                    _record.release();
                } catch (Exception e) {
                }

                _record = null;
            }
        }
    }
}
