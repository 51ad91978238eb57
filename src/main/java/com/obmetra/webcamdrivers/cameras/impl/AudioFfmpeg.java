/*
 * Plays audio from a network stream, and can also capture video frames, on the thread that calls
 * run(). It uses either a native FFmpeg decoder handle held in a shared Ptr, or a separate camera
 * driver object when getRealRtspDriver decides the URL needs RTSP tunneled over TCP or HTTP. run()
 * loops while the playback or record flags are on: it resolves the URL (given directly or fetched
 * lazily from the callback), connects once, then reads packets, writes decoded 8 kHz mono PCM to
 * an AudioTrack and keeps the latest frame for getLastVideoFrame. Recording is forwarded to an
 * optional RecordOnlyDelegate. The setters are read only when run() connects, so they must be
 * called before that.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.nio.ByteBuffer;

/**
 * Class that uses FFmpeg for playback.
 */
public class AudioFfmpeg extends AudioStub implements AudioStub.RecordOnlyDelegate, AudioPlaybackListener {

    /**
     * Supplies the playback URL lazily. run() calls it only while _strPlayback is null, which is
     * the case at first with the callback constructor and again after resetPaths().
     */
    public interface PlaybackUrlCallback {
        public String getRtspPlaybackUrl();
    }

    static final String TAG = AudioFfmpeg.class.getPackage().getName();

    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
    PlaybackUrlCallback _callback;
    String _strPlayback;
    ByteBuffer _playback_in_buf;
    String _strUsername, _strPassword;

    NativeLib _nativeLib;
    /**
     * Native decoder handle, 0 when none is open. The same Ptr object is handed to the dealloc
     * cleanup, and rtspDisconnectAndRelease sets it back to 0 after releasing.
     */
    Ptr<Long> _pRtspDecoder;
    /**
     * _bLastVideoFrameRetrieved becomes true once getLastVideoFrame has handed out the current
     * frame. run() decodes into the bitmap again only when it is true or no bitmap exists yet.
     */
    boolean _bRetrieveVideo, _bLastVideoFrameRetrieved;
    Bitmap _lastVideoFrame;
    int _iImageBufferKiloBytes;
    boolean _bForceRtspManualDriver;
    float _fMaxAnalyzeDurationMultiplier;
    boolean _bForceHttp10;
    /**
     * Byte size of one RGB_565 frame at 2 bytes per pixel, computed when the bitmap is allocated.
     */
    int _iBufSize;
    /**
     * Creation time of the current bitmap. A value of 0 turns off the hourly recreation check in
     * run().
     */
    long _lBufCreationTime;

    /**
     * The URL goes through postProcessPlaybackUrl right away and _callback stays null. Because of
     * that, resetPaths does nothing for objects built this way.
     */
    public AudioFfmpeg(String strPlayback, String strUsername, String strPassword) {
        _strPlayback = postProcessPlaybackUrl(strPlayback, strUsername, strPassword);
        _callback = null;
        _strUsername = strUsername;
        _strPassword = strPassword;

        _nativeLib = new NativeLib();
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
        _iImageBufferKiloBytes = 150;
        _fMaxAnalyzeDurationMultiplier = 1;
        _bForceHttp10 = false;

        // Starts at 0 so no native handle exists until run() connects. The cleanup receives the
        // Ptr itself rather than its current value.
        _pRtspDecoder = new Ptr<Long>(0L);
        Mpeg4Utils.DeallocFfmpegContainer cleanUp = new Mpeg4Utils.DeallocFfmpegContainer(_nativeLib, _pRtspDecoder);
        new WeakReferenceWithDealloc(this, cleanUp);
    }

    /**
     * The URL is left null and is resolved later on the run() thread through the callback, using
     * the credentials stored here.
     */
    public AudioFfmpeg(PlaybackUrlCallback callback, String strUsername, String strPassword) {
        _strPlayback = null;
        _callback = callback;
        _strUsername = strUsername;
        _strPassword = strPassword;

        _nativeLib = new NativeLib();
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
        _iImageBufferKiloBytes = 150;
        _fMaxAnalyzeDurationMultiplier = 1;
        _bForceHttp10 = false;

        _pRtspDecoder = new Ptr<Long>(0L);
        Mpeg4Utils.DeallocFfmpegContainer cleanUp = new Mpeg4Utils.DeallocFfmpegContainer(_nativeLib, _pRtspDecoder);
        new WeakReferenceWithDealloc(this, cleanUp);
    }

    void setImageBufferKiloBytes(int iImageBufferKiloBytes) {
        _iImageBufferKiloBytes = iImageBufferKiloBytes;
    }

    void setMaxAnalyzeDurationMultiplier(float fMaxAnalyzeDurationMultiplier) {
        _fMaxAnalyzeDurationMultiplier = fMaxAnalyzeDurationMultiplier;
    }

    void forceHttp10() {
        _bForceHttp10 = true;
    }

    /**
     * Override point. Both the fixed URL and any URL returned by the callback pass through it with
     * the stored credentials.
     */
    protected String postProcessPlaybackUrl(String strUrl, String strUsername, String strPassword) {
        return CameraStubRtsp.addAuthToHttpUrl(strUrl, strUsername, strPassword);
    }

    /**
     * Clearing the URL makes the next connect in run() ask the callback for a fresh one. With a
     * fixed URL nothing could replace it, so the call returns early.
     */
    public void resetPaths() {
        if(_callback == null) {
            return;
        }

        _strPlayback = null;
    }

    public void setRetrieveVideo(boolean bRetrieveVideo) {
        _bRetrieveVideo = bRetrieveVideo;
    }

    public boolean getRetrieveVideo() {
        return _bRetrieveVideo;
    }

    /**
     * Hands out each decoded frame at most once: a second call before run() stores a new frame
     * returns null. On the native path the same Bitmap is refilled in place, so callers that keep
     * a frame should copy it.
     */
    public Bitmap getLastVideoFrame() {
        if(_bLastVideoFrameRetrieved) {
            return null;
        }

        _bLastVideoFrameRetrieved = true;

        return _lastVideoFrame;
    }

    /**
     * Returns the latest frame even if it was already handed out. It is null before the first
     * frame and right after the hourly reset in run().
     */
    public Bitmap getLastGoodVideoFrame() {
        return _lastVideoFrame;
    }

    /**
     * Disconnects before deallocating, then zeroes the Ptr, so a repeat call does nothing.
     */
    void rtspDisconnectAndRelease() {
        long rtspDecoder = _pRtspDecoder.get();
        if(rtspDecoder != 0) {
            _nativeLib.disconnectContainer(rtspDecoder);
            _nativeLib.deallocContainer(rtspDecoder);
            _pRtspDecoder.set(0L);
        }
    }

    public void setForceRtspManualDriver(boolean bForceRtspManualDriver) {
        _bForceRtspManualDriver = bForceRtspManualDriver;
    }

    CameraInterface _realRtspDriver;

    CameraInterface getRealRtspDriver(String strUrl) {
        CameraInterface ret = null;

        int iRtspType = -1; //-1=none, 0=tcp, 1=http
        Ptr<String> pHost = new Ptr<String>();
        WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, null, null);

        boolean bIPv6 = StringUtils.startsWith(pHost.get(), "[");

        if(strUrl.endsWith("?tcp") || strUrl.endsWith("&tcp")) {
            if(strUrl.startsWith("rtsps:") || bIPv6 || _bForceRtspManualDriver) {
                iRtspType = 0;
                // "?tcp" and "&tcp" have the same length, so one cut removes either form. For
                // "x?a=1&tcp" it leaves "x?a=1".
                strUrl = strUrl.substring(0, strUrl.length() - "?tcp".length());
            }
        }
        else if(strUrl.endsWith("?http") || strUrl.endsWith("&http")) {
            // Here "https" is matched without "://", and rtsps URLs also qualify for the HTTP
            // tunnel.
            if(strUrl.startsWith("rtsps:") || bIPv6 || _bForceRtspManualDriver || strUrl.startsWith("https")) {
                iRtspType = 1;
                strUrl = strUrl.substring(0, strUrl.length() - "?http".length());
            }
        }
        else if((bIPv6 || _bForceRtspManualDriver) && strUrl.startsWith("rtsp")) {
            iRtspType = 0;
        }
        else if(((bIPv6 || _bForceRtspManualDriver) && strUrl.startsWith("http"))) {
            iRtspType = 1;
        }
        else if(strUrl.startsWith("rtsps://")) {
            iRtspType = 0;
        }
        else if(strUrl.startsWith("https://")) {
            iRtspType = 1;
        }

        if(iRtspType >= 0) {
            Ptr<String> pUsername = new Ptr<String>();
            Ptr<String> pPassword = new Ptr<String>();
            // Credentials are taken out of the URL and passed separately to the driver
            // constructor.
            strUrl = CameraStubRtsp.removeAuthFromUrl(strUrl, pUsername, pPassword);

            switch(iRtspType) {
                case 0: { //tcp
                    // The provider is looked up by its exact registered name, leading space
                    // included.
                    CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
                    CameraStubRtspManualOverTcp realDriver = new CameraStubRtspManualOverTcp(provider, strUrl, pUsername.get(), pPassword.get());
                    realDriver.setImageBufferKiloBytes(_iImageBufferKiloBytes);
                    realDriver.setAudioMode(getRetrieveVideo());
                    ret = realDriver;
                    break;
                }

                case 1: { //http
                    CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
                    CameraStubRtspManualOverHttp realDriver = new CameraStubRtspManualOverHttp(provider, strUrl, pUsername.get(), pPassword.get());
                    realDriver.setImageBufferKiloBytes(_iImageBufferKiloBytes);
                    realDriver.setAudioMode(getRetrieveVideo());
                    ret = realDriver;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * The outer do-while repeats the whole session after the finally cleanup, but only if a first
     * connect or record start succeeded. bInitialPlayFailed stays true until then, and it decides
     * whether failed or stopped notifications are sent at the end.
     */
    @Override
    public void run() {
        AudioTrack audioTrack = null;
        boolean bInitialPlayFailed = true;
        Bitmap bitmap;

        recordAudioInitialize(this);

        Thread thisThread = Thread.currentThread();

        do {
            try {
                // Local copy of the handle. It becomes nonzero only after a native connect, and
                // every path that releases the handle breaks out right after.
                long rtspDecoder = _pRtspDecoder.get();
                ThreadLocalVariables.getPtrInteger();
                while(_bIsPlaybackOn || _bIsRecordOn) {
                    if(thisThread.isInterrupted()) {
                        break;
                    }

                    // In half duplex, playback work runs only while recording is off, and the
                    // record socket is stopped first.
                    if(!_bIsRecordOn || _bFullDuplex) {
                        if(!_bFullDuplex) {
                            recordSocketStop();
                        }

                        // Connects only once per session. Afterwards either a nonzero handle or a
                        // non-null driver skips this block.
                        if(_bIsPlaybackOn && rtspDecoder == 0) {
                            if(_realRtspDriver == null) {
                                if(_strPlayback == null && _callback != null) {
                                    _strPlayback = postProcessPlaybackUrl(_callback.getRtspPlaybackUrl(), _strUsername, _strPassword);
                                }

                                // Without a URL there is nothing to play. The break leads to
                                // cleanup and, if nothing ever connected, to failed notifications.
                                if(_strPlayback == null) {
                                    break;
                                }

                                discardRealRtspDriver(false);
                                _realRtspDriver = getRealRtspDriver(_strPlayback);
                                if(_realRtspDriver == null) {
                                    if(audioTrack == null) {
                                        // The track is created once per run() call, at 8000 Hz
                                        // mono 16-bit with at least 8000 bytes of buffer. The PCM
                                        // buffer is at least 8192 bytes.
                                        int iMinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(8000, iMinBufferSize), AudioTrack.MODE_STREAM);
                                        audioTrack.play();
                                        _playback_in_buf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.max(8192, iMinBufferSize));
                                    }

                                    rtspDecoder = _nativeLib.initContainerPath(_strPlayback, 0, 0, _bRetrieveVideo ? -1 : -9999, -1);
                                    _pRtspDecoder.set(rtspDecoder);
                                    _nativeLib.setImageBufferKiloBytes(rtspDecoder, _iImageBufferKiloBytes);

                                    if(!_strPlayback.startsWith("rtsp://") || _strPlayback.endsWith("tcp") || _strPlayback.endsWith("http")) {
                                        _nativeLib.setDelayVideoUntilAudioEmptied(rtspDecoder);
                                    }

                                    _nativeLib.setContainerDestVideoColorSpace(rtspDecoder, 3);
                                    _nativeLib.setMaxAnalyzeDurationMultiplier(rtspDecoder, _fMaxAnalyzeDurationMultiplier);

                                    if(_bForceHttp10) {
                                        _nativeLib.forceHttp10(rtspDecoder);
                                    }

                                    // On failure bInitialPlayFailed stays true, so a first-attempt
                                    // failure ends in failed notifications.
                                    int iResult = _nativeLib.connectContainer(rtspDecoder);
                                    // bit 2 of the connect result signals that audio is available
                                    if(iResult < 0 || ((iResult & 2) == 0)) {
                                        rtspDisconnectAndRelease();
                                        break;
                                    }
                                }
                                else {
                                    // The manual drivers connect at 640x480. turnMicrophoneOn
                                    // receives this object, whose playbackFailed clears
                                    // _bIsPlaybackOn and so ends the inner loop.
                                    boolean bOK = false;
                                    if(_realRtspDriver instanceof CameraStubRtspManualOverHttp) {
                                        CameraStubRtspManualOverHttp rtspDriver = (CameraStubRtspManualOverHttp)_realRtspDriver;
                                        bOK = rtspDriver.connect(640, 480, true);
                                    }
                                    else if(_realRtspDriver instanceof CameraStubRtspManualOverTcp) {
                                        CameraStubRtspManualOverTcp rtspDriver = (CameraStubRtspManualOverTcp)_realRtspDriver;
                                        bOK = rtspDriver.connect(640, 480, true);
                                    }

                                    if(!bOK) {
                                        discardRealRtspDriver(true);
                                        break;
                                    }

                                    _realRtspDriver.turnMicrophoneOn(this);
                                }

                                // From here on, a later failure makes the outer loop reconnect
                                // instead of reporting a failed start.
                                bInitialPlayFailed = false;
                            }
                        }

                        if(rtspDecoder != 0) {
                            // Reads one packet per iteration. A negative result releases the
                            // handle and breaks to the finally block, after which the outer loop
                            // can reconnect.
                            int iResult = _nativeLib.readNextPacket(rtspDecoder);
                            if(iResult < 0) {
                                rtspDisconnectAndRelease();
                                break;
                            }

                            // Drains every ready chunk. Audio is played only with audio focus and
                            // when half-duplex recording is off; otherwise it is cleared rather
                            // than left in the decoder.
                            while((_nativeLib.isAudioReady(rtspDecoder) > 0) & !thisThread.isInterrupted()) {
                                if(_bIsRecordOn && !_bFullDuplex) {
                                    _nativeLib.clearDecodedAudio(rtspDecoder);
                                }
                                else if(_bAudioFocusGained) {
                                    int iBytesCopied;

                                    // Filling the direct buffer is only used at array offset 0, so
                                    // the bytes written by native code line up with array() index
                                    // 0 used by the write below.
                                    if(_playback_in_buf.isDirect() && (_playback_in_buf.arrayOffset() == 0)) {
                                        iBytesCopied = _nativeLib.getDecodedAudioDirect(rtspDecoder, _playback_in_buf);
                                    }
                                    else {
                                        byte[] bytes = _playback_in_buf.array();
                                        iBytesCopied = _nativeLib.getDecodedAudio(rtspDecoder, bytes, bytes.length);
                                    }

                                    audioTrack.write(_playback_in_buf.array(), 0, iBytesCopied);
                                }
                                else {
                                    _nativeLib.clearDecodedAudio(rtspDecoder);
                                }
                            }

                            // A new frame is decoded only when none is pending (no bitmap yet, or
                            // the last one was handed out), so a frame nobody has read is never
                            // overwritten.
                            if(_bRetrieveVideo && ((_lastVideoFrame == null) || _bLastVideoFrameRetrieved) && _nativeLib.isVideoReady(rtspDecoder) && !thisThread.isInterrupted()
                                && !_nativeLib.isContainerVideoStale(rtspDecoder)) {
                                if(_lastVideoFrame != null) {
                                    long lNow = System.currentTimeMillis();

                                    // recreate the bitmap once it is older than an hour
                                    if((_lBufCreationTime > 0) && ((lNow - _lBufCreationTime) > (1000 * 60 * 60))) {
                                        _lastVideoFrame = null;
                                        _lBufCreationTime = 0;
                                        System.gc();
                                    }
                                }

                                if(_lastVideoFrame == null) {
                                    int iWidth = _nativeLib.getDecodedVideoWidth(rtspDecoder);
                                    int iHeight = _nativeLib.getDecodedVideoHeight(rtspDecoder);
                                    // For 640x480 this gives 614,400 bytes.
                                    _iBufSize = iWidth * iHeight * 2;
                                    _lastVideoFrame = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
                                    _lBufCreationTime = System.currentTimeMillis();
                                }

                                // Comparing generation ids before and after shows whether the
                                // native copy actually changed the bitmap.
                                int iGenerationIdBefore = _lastVideoFrame.getGenerationId();
                                int iBytesCopied = _nativeLib.getDecodedVideoRGBBitmap(rtspDecoder, _lastVideoFrame);
                                int iGenerationIdAfter = _lastVideoFrame.getGenerationId();

                                if(iBytesCopied > 0) {
                                    _bLastVideoFrameRetrieved = false;

                                    if((iBytesCopied > _iBufSize) || (iGenerationIdBefore == iGenerationIdAfter) || (iGenerationIdBefore > (60 * 45 * 60))) {
                                        _lBufCreationTime = 0;
                                    }
                                }
                            }
                        }

                        if(_realRtspDriver != null) {
                            // Manual-driver path: a frame is pulled each iteration. A null frame
                            // while video is wanted ends the session.
                            bitmap = _realRtspDriver.getBitmap(640, 480, true);
                            if((bitmap == null) && _bRetrieveVideo) {
                                break;
                            }

                            if(bitmap != null) {
                                _lastVideoFrame = bitmap;
                                _bLastVideoFrameRetrieved = false;
                            }
                        }
                    }

                    // If starting the record socket fails, record failure is reported and playback
                    // continues; with recording only, the session ends.
                    if(_bIsRecordOn) {
                        if(recordSocketPlay()) {
                            if(bInitialPlayFailed) {
                                bInitialPlayFailed = false;
                            }
                        }
                        else {
                            if(_bIsPlaybackOn) {
                                notifyRecordFailed();
                            }
                            else {
                                break;
                            }
                        }
                    }
                }
            }
            catch(Exception ex) {
                // Exceptions are logged and handled like a disconnect: cleanup, then a possible
                // retry.
                Log.e(TAG, "exception", ex);
            }
            finally {
                // Cleanup runs between setIgnoreThreadCancelled(true) and (false). The inner
                // finally restores false even if a cleanup step throws.
                WebCamUtils.setIgnoreThreadCancelled(true);

                try {
                    // Order: native handle, then audio track, then manual driver, record socket
                    // and record resources.
                    rtspDisconnectAndRelease();

                    // Close and release resources
                    if(audioTrack != null) {
                        try {
                            audioTrack.stop();
                            audioTrack.release();
                        }
                        catch(Exception ignore) {                        }

                        // Nulled so the next outer iteration creates a fresh track.
                        audioTrack = null;
                    }

                    discardRealRtspDriver(true);
                    recordSocketStop();
                    recordAudioDispose();
                }
                finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        } while(!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());

        // Failure notifications are sent only when nothing ever started; otherwise stopped
        // notifications are sent.
        if(bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * bLogout is true on connect failure and final cleanup, and false before creating a new
     * driver.
     */
    void discardRealRtspDriver(boolean bLogout) {
        if(_realRtspDriver != null) {
            CameraUtils.disconnect(_realRtspDriver, true, true);
            if(bLogout) {
                CameraUtils.logout(_realRtspDriver);
            }
            CameraUtils.discard(_realRtspDriver);
            _realRtspDriver = null;
        }
    }

    /**
     * Must be set before run(), because recordAudioInitialize is forwarded only once at the start;
     * the other calls read the delegate each time.
     */
    public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate) {
        _recordOnlyDelegate = recordOnlyDelegate;
    }

    public void recordAudioInitialize(AudioStub audioStub) {
        if(_recordOnlyDelegate != null) {
            _recordOnlyDelegate.recordAudioInitialize(audioStub);
        }
    }

    /**
     * Without a delegate this returns false. With playback on, run() then reports record failure
     * on every iteration; with recording only, the loop ends.
     */
    public boolean recordSocketPlay() throws Exception {
        return (_recordOnlyDelegate != null) ? _recordOnlyDelegate.recordSocketPlay() : false;
    }

    public void recordSocketStop() {
        if(_recordOnlyDelegate != null) {
            _recordOnlyDelegate.recordSocketStop();
        }
    }

    public void recordAudioDispose() {
        if(_recordOnlyDelegate != null) {
            _recordOnlyDelegate.recordAudioDispose();
        }
    }

    //AudioPlaybackListener implementation
    public void playbackFailed() {
        // Clearing the flag fails run()'s inner loop condition unless recording is on, which ends
        // the session.
        _bIsPlaybackOn = false;
    }

    public void playbackStopped() {        
    }
}
