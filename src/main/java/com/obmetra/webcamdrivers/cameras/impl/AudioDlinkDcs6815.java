/*
 * Plays a camera's audio stream and sends microphone audio back to it. Each pass of run() creates
 * an AudioTrack and, when recording is possible, an AudioRecord with a G.726 encoder. Its inner
 * loop then reads audio blocks over an HTTP connection, decodes them as μ-law or G.726 and plays
 * them. While talk is on, it takes a speak token, opens a raw POST socket and writes packets of
 * header plus G.726 data. In half duplex the playback connection and the talk socket replace each
 * other as the inherited record flag changes, while RecordPart repeats the talk side alone and
 * shares releaseSpeakToken.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioDlinkDcs6815 extends AudioStub {
    static final String TAG = AudioDlinkDcs6815.class.getPackage().getName();
    /**
     * Playback sample rate, also multiplied by SOURCE_DEC_BITS to give the G.726 decoder rate:
     * 8000 * 4 = 32000, the same rate the encoder is given.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 4;
    // per-packet record header: token at offset 0, data length at 8, sequence number at 20
    static final byte[] AUDIO_RECORD_HEADER = {1, 0, 0, 0, 2, 1, 64, 31, -24, 3, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
            0, 0, 0, 0, 0};

    /**
     * Latest block read from the playback stream; its valid length is the value left in the Ptr by
     * getNextBoundaryBlock, not the array length.
     */
    byte[] _in_buf;
    /**
     * PCM samples decoded from _in_buf, reallocated each time the encoding is detected again on
     * the first block of a pass.
     */
    short[] _out_buf;
    String _strUrl;
    String _strUsername, _strPassword;
    /**
     * _bytesGet is the request line built once in the constructor; _bytesAuth holds the header
     * lines and the closing blank line, rebuilt each time the playback connection opens, and the
     * two are always written back to back as one request.
     */
    byte[] _bytesGet, _bytesAuth;
    /**
     * Encoded bytes per talk packet; each microphone read takes twice this many samples, because
     * 4-bit G.726 packs two samples into a byte.
     */
    int _iDataBytes;

    public AudioDlinkDcs6815(String strAudioUrlBase, String strPath,
            String strUrlRecord, String strUrlUser,
            String strUrlPassword) {
        // The full URL goes to the connection helper, while the hand-written request line carries
        // only the path.
        _strUrl=strAudioUrlBase+strPath;
        _strUrlRecord=strUrlRecord;
        _strUsername=strUrlUser;
        _strPassword=strUrlPassword;
        _bytesGet=("GET "+strPath+" HTTP/1.0\r\n").getBytes();
        _iDataBytes = 1000;
    }

    /**
     * Counts talk packets and is not reset when the talk socket reopens, so numbering continues
     * across reconnects; _iToken is -1 whenever no speak token is held.
     */
    int _iSequence;
    int _iToken = -1;
    String _strUrlRecord;
    byte[] _bufHeader;
    short[] _record_in_buf;
    byte[] _record_out_buf;
    /**
     * Returns only when the outer loop ends, then reports playback and record as failed if the
     * last pass never made a connection, and as stopped otherwise. A pass ends when the inner loop
     * breaks or throws; its finally block closes everything and gives the token back before the
     * next setup.
     */
    @Override
    public void run() {
        OutputStream os = null;
        AudioTrack audioTrack=null;
        Socket socket = null;
        WebCamUtils.CreateSocketResponse response = null;
        boolean bError=true;
        AudioRecord record = null;

        StringBuilder sb = new StringBuilder();
        int encoding = -1;

        Thread thread = Thread.currentThread();
        while(true) {
            try {
                int iBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The track buffer is at least 8000 bytes even when the platform minimum is
                // smaller.
                final int SAFE_MIN = 8000;
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        iBufSize > SAFE_MIN ? iBufSize : SAFE_MIN,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();

                NativeLib nativeLib = NativeLib.getNativeLib();

                // The microphone and encoder are set up only when recording is possible; otherwise
                // record stays null and the talk branch below never runs in this pass.
                if (AudioUtils.hasRecordCapabilityAndPermission()) {
                    int iRecordBufSize = AudioRecord.getMinBufferSize(8000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Example: with a platform minimum of 640 bytes, max(2000, 640) = 2000, and
                    // the output buffer gets half of that, 1000, room for one packet of
                    // _iDataBytes encoded bytes.
                    int iRecordMaxSize = Math.max(_iDataBytes * 2, iRecordBufSize);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(iRecordMaxSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordMaxSize / 2);

                    record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            iRecordMaxSize);
                    record.startRecording();
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        // This break leaves the outer loop, not just the pass, so a recorder that
                        // failed to initialize ends run() entirely; bError is still true, so both
                        // failures are reported.
                        break;
                    }
                    // The encoder state is a static field of NativeLib, so it is shared with
                    // RecordPart and every other instance.
                    NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState,
                            32000,
                            0,
                            2);
                }
                // Per-pass reset: no playback connection, encoding undetected, and bError true
                // until this pass makes a connection.
                response = null;
                Ptr<Integer> ptrLen = null;
                encoding = -1;
                bError=true;
                while(!thread.isInterrupted()) {
                    // playback is skipped while recording in half duplex
                    if (!_bIsRecordOn || _bFullDuplex) {
                        // Returning to playback in half duplex closes the talk connection. The
                        // speak token is released with it.
                        if (socket != null && !_bFullDuplex) {
                            CloseUtils.close(os);
                            os = null;
                            CloseUtils.close(socket);
                            socket = null;
                            _iToken = releaseSpeakToken(_strUrlRecord, _strUsername, _strPassword, _iToken);
                        }
                        // The playback connection is opened lazily, only when playback is wanted
                        // and none is open; a status outside 200 to 299 ends the inner loop.
                        if (_bIsPlaybackOn && response==null) {
                            response = WebCamUtils.createSocketResponse(_strUrl,
                                    _strUsername, _strPassword,
                                    null,
                                    WebCamUtils.READ_TIMEOUT, (String) null,false);
                            if (response.getStatusCode() < 200 || response.getStatusCode() > 299)
                                break;
                            // Construct the message
                            StringBuilder sbAuth = new StringBuilder();
                            // A digest response is built from cached challenge data when there is
                            // any; otherwise Basic auth is used, and with neither no Authorization
                            // line is sent at all.
                            String digestForClientResponseFromCache = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strUrl,
                                    _strUsername, _strPassword,
                                    "GET", null);
                            if (digestForClientResponseFromCache != null) {
                                sbAuth.append("Authorization: ").append(digestForClientResponseFromCache).append("\r\n");
                            }
                            else {
                                // Use basic
                                String basicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                if (basicAuth != null) {
                                    sbAuth.append("Authorization: Basic ").append(basicAuth).append("\r\n");
                                }
                            }
                            sbAuth.append("Connection: Keep-Alive").append("\r\n");
                            sbAuth.append("\r\n");
                            _bytesAuth = sbAuth.toString().getBytes();

                            response.getInputStream();
                            OutputStream os2 = response.getOutputStream();
                            os2.write(_bytesGet);
                            os2.write(_bytesAuth);
                            bError=false;
                        }
                        //
                        //loop response
                        //
                        if (response!=null) {
                            // Every turn of the loop writes the GET again on the keep-alive
                            // connection before reading the next block; a null block, as at end of
                            // stream, ends the inner loop so the outer loop can reconnect.
                            InputStream is1 = response.getInputStream();
                            OutputStream os2 = response.getOutputStream();
                            os2.write(_bytesGet);
                            os2.write(_bytesAuth);
                            ptrLen = ThreadLocalVariables.getPtrInteger();
                            _in_buf = AudioUtils.getNextBoundaryBlock(is1, 0, ptrLen, sb);
                            if (_in_buf==null)
                                break;
                            if (_out_buf == null || encoding == -1) {
                                // The text collected in sb picks the codec: if it contains x-mulaw
                                // the stream is decoded as μ-law (0), and anything else as G.726
                                // (1).
                                boolean isMulaw = sb.toString().contains("x-mulaw");
                                encoding = isMulaw ? 0 : 1;
                                if (encoding == 1) {
                                    // Each 4-bit G.726 byte yields two samples, so this buffer is
                                    // twice the size of the μ-law one, where each byte yields one.
                                    _out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufSize * 2);
                                    NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState,
                                            SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,//bps per sec
                                            0,
                                            2);
                                } else {
                                    _out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufSize);
                                }
                            }
                            if (_bIsPlaybackOn) {
                                if (encoding == 1) {
                                    // Blocks keep being read while audio focus is lost, but
                                    // nothing is decoded or played until focus returns.
                                    if (_bAudioFocusGained) {
                                        int id = NativeLib._g726DecoderState;
                                        int iLenToWrite = nativeLib.g726_decode(id, _out_buf,
                                                _in_buf, 0, ptrLen.get());
                                        audioTrack.write(_out_buf, 0, iLenToWrite);
                                    }
                                } else {
                                    if (_bAudioFocusGained) {
                                        byte[] b = _in_buf;
                                        nativeLib.g711_ulaw2linearBlock(b, 0, ptrLen.get(), _out_buf);
                                        // μ-law gives one sample per input byte, so the block's
                                        // byte count is also the number of samples to write.
                                        audioTrack.write(_out_buf, 0, ptrLen.get());
                                    }
                                }
                            }
                        }
                    }
                    if (_bIsRecordOn && record != null) {
                        // In half duplex the playback connection is dropped while talking; the
                        // playback branch reopens it once recording stops.
                        if (response!=null && !_bFullDuplex) {
                            WebCamUtils.close(response);
                            response = null;
                        }
                        //re-open if it was closed
                        if (socket==null) {
                            // A speak token is requested first; a missing or unparsable value
                            // leaves _iToken at -1, and the packets then keep the template's own
                            // bytes at offset 0.
                            String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
                            String strResp = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
                            _iToken = StringUtils.toint(StringUtils.getValueBetween(strResp, "getspeaktoken=", "\n"), -1);

                            // The digest data cached for this GET is stored again under the POST
                            // key of the record URL, so the POST below can send a digest
                            // Authorization line without a challenge of its own.
                            DigestAuthUtils.DigestInfoFromServer digestCache = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
                            if (digestCache != null) {
                                String strKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
                                DigestAuthUtils.storeDigestCache(strKey, digestCache);
                            }

                            // The template is copied so the shared static array is never changed;
                            // only the data length and, when held, the token are written into the
                            // copy.
                            _bufHeader = new byte[AUDIO_RECORD_HEADER.length];
                            System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
                            ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
                            if (_iToken >= 0) {
                                ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);
                            }

                            URL url = new URL(_strUrlRecord);
                            boolean isSSL = url.getProtocol().startsWith("https");
                            String strHost = url.getHost();
                            int iPort = url.getPort();
                            // URL.getPort() gives -1 when the URL names no port, so the scheme's
                            // default, 443 or 80, is used.
                            if (iPort < 0) {
                                iPort = isSSL ? 443 : 80;
                            }
                            String strPath = url.getPath();

                            socket = WebCamUtils.createSocketAndConnect(strHost, iPort,
                                    isSSL, WebCamUtils.CONN_TIMEOUT, 15000);
                            os = socket.getOutputStream();
                            StringBuilder sbAuth = new StringBuilder();
                            // Only headers are sent here; the audio packets are then written on
                            // the same socket, and no response is read from it.
                            sbAuth.append("POST " + strPath + " HTTP/1.1\r\n");
                            sbAuth.append("User-Agent: InetURL/1.0\r\n");
                            sbAuth.append("Host: " + strHost + ":" + iPort + "\r\n");
                            sbAuth.append("Content-Length: 0\r\n");
                            sbAuth.append("Connection: Keep-Alive\r\n");
                            sbAuth.append("Cache-Control: no-cache\r\n");

                            String digestForClientResponseFromCache = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strUrlRecord,
                                    _strUsername, _strPassword, "POST", null);
                            if (digestForClientResponseFromCache != null) {
                                sbAuth.append("Authorization: ").append(digestForClientResponseFromCache).append("\r\n");
                            }
                            else {
                                // Use basic
                                String basicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                if (basicAuth != null) {
                                    sbAuth.append("Authorization: Basic ").append(basicAuth).append("\r\n");
                                }
                            }
                            sbAuth.append("\r\n");

                            os.write(sbAuth.toString().getBytes());
                            bError=false;
                        }
                        if (socket!=null) {
                            // Each packet needs exactly 2 * _iDataBytes samples, and a short read
                            // ends the inner loop. Example: with 1000, 2000 samples at 4 bits each
                            // encode to 1000 bytes, the length written into the header.
                            final int WRITE2 = _iDataBytes * 2;
                            int iReadMicrophone = audioRecordReadShort(record, this,
                                    _record_in_buf, WRITE2);
                            if (iReadMicrophone!=WRITE2)
                                break;
                            try {
                                int iLenToWriteRecord2 = nativeLib.g726_encode(NativeLib._g726EncoderState,
                                        _record_out_buf, _record_in_buf, 0, _iDataBytes * 2);
                                // The sequence number is bumped before each packet, so the first
                                // packet after construction carries 1.
                                _iSequence++;
                                ByteUtils.writeIntTo4BytesLittleEndian(_iSequence, _bufHeader, 20);
                                os.write(_bufHeader);
                                os.write(_record_out_buf, 0, iLenToWriteRecord2);
                            }
                            catch(Exception e) {
                                // A failed encode or write ends only the talk connection: the
                                // failure is reported, the socket closed and the token given back,
                                // and the null socket makes the next turn reconnect if talk is
                                // still on.
                                notifyRecordFailed();
                                CloseUtils.close(os);
                                os = null;
                                CloseUtils.close(socket);
                                socket = null;
                                _iToken = releaseSpeakToken(_strUrlRecord, _strUsername, _strPassword, _iToken);
                            }
                        }
                    }
                } //loop for player

            }
            catch(Exception e) {
                // Any exception ends the pass; whether another pass follows is decided below from
                // bError and the flags.
                Log.e(TAG, "exception", e);
            }
            finally {
                //release before giveuptoken
                WebCamUtils.close(response);
                response = null;


                // Track and recorder are stopped and released with errors ignored, so cleanup
                // always reaches the socket and the token.
                if (audioTrack!=null) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                    } catch (Exception e) {
                    }
                    audioTrack = null;
                }
                if (record!=null) {
                    try {
                        record.stop();
                        record.release();
                    } catch (Exception e) {
                    }
                    record = null;
                }
                CloseUtils.close(os);
                CloseUtils.close(socket);
                os = null;
                socket=null;
                // The token is given back only after the talk socket is closed; releaseSpeakToken
                // sends nothing when no token is held.
                _iToken = releaseSpeakToken(_strUrlRecord, _strUsername, _strPassword, _iToken);
            }
            // Another pass runs only if this one made a connection, playback or record is still
            // on, and the thread has not been interrupted.
            if (bError || (!_bIsPlaybackOn && !_bIsRecordOn) || thread.isInterrupted())
                break;
        }
        // bError reflects only the last pass, so an earlier successful pass does not stop failures
        // from being reported.
        if (bError) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /** Gives up the speak token, if one is held, and returns the token that is left (-1). */
    static int releaseSpeakToken(String strUrlRecord, String strUsername, String strPassword, int iToken) {
        // Example: token 7 sends GET /vb.htm?giveupspeaktoken=7 to the record URL's host and
        // returns -1; a token of -1 sends nothing and returns -1.
        if (iToken >= 0) {
            try {
                // The ignore flag is set only around this request and cleared in finally even if
                // it throws; a throw skips the reset to -1 and reaches the caller.
                WebCamUtils.setIgnoreThreadCancelled(true);
                String strUrl = WebCamUtils.replaceUrlPath(strUrlRecord, "/vb.htm?giveupspeaktoken=" + iToken);
                WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
                iToken = -1;
            }
            finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
            }
        }
        return iToken;
    }

    /**
     * Talk-only version of the talk branch in run(), driven through RecordOnlyDelegate: each
     * recordSocketPlay call sends one packet, first taking a token and opening the recorder and
     * socket if needed. It keeps its own socket, recorder, token and sequence, but shares the
     * static encoder state in NativeLib.
     */
    public static class RecordPart implements RecordOnlyDelegate {
        Socket _recordSocket = null;
        OutputStream _recordOutputStream = null;
        AudioRecord _record = null;
        String _strUrlRecord;
        String _strUsername, _strPassword;
        AudioStub _parent;
        int _iDataBytes;
        int _iSequence;
        int _iToken = -1;
        byte[] _bufHeader;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        /**
         * Fetched on the first recordSocketPlay call and kept afterwards.
         */
        NativeLib _recordNativeLib;

        public RecordPart(String strUrlRecord, String strUsername, String strPassword,
                          AudioStub parent) {
            super();
            _strUrlRecord=strUrlRecord;
            _strUsername=strUsername;
            _strPassword=strPassword;
            _parent = parent;
            _iDataBytes=1000;
        }
        /**
         * The buffers are sized from the value in effect when the AudioRecord is created, the
         * header from the value at each socket open, and each read uses the current value.
         */
        void setDataBytes(int iDataBytes) {
            _iDataBytes = iDataBytes;
        }
        /**
         * Returns true when a packet was written, and false when the recorder could not initialize
         * or the microphone gave fewer than 2 * _iDataBytes samples; network errors propagate as
         * exceptions.
         */
        @Override
        public boolean recordSocketPlay() throws Exception {
            if (_recordNativeLib == null)
                _recordNativeLib = NativeLib.getNativeLib();
            //re-open if it was closed
            if (_recordSocket==null) {
                String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
                String strResp = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
                _iToken = StringUtils.toint(StringUtils.getValueBetween(strResp, "getspeaktoken=", "\n"), -1);

                DigestAuthUtils.DigestInfoFromServer digestCache = DigestAuthUtils.getDigestCache(strUrl, _strUsername, _strPassword, "GET");
                if (digestCache != null) {
                    String strKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
                    DigestAuthUtils.storeDigestCache(strKey, digestCache);
                }

                _bufHeader = new byte[AUDIO_RECORD_HEADER.length];
                System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
                ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
                if (_iToken >= 0) {
                    ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);
                }

                // The recorder outlives socket reopening and is created only once until
                // recordAudioDispose releases it.
                if (_record==null) {
                    int iRecordBufSize = AudioRecord.getMinBufferSize(8000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    int iRecordMaxSize = Math.max(_iDataBytes * 2, iRecordBufSize);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(iRecordMaxSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordMaxSize / 2);

                    _record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            iRecordMaxSize);
                    // A recorder that failed to initialize is released and the token given back,
                    // so the next call starts again from the token request.
                    if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                        _record.release();
                        _record = null;
                        _iToken = releaseSpeakToken(_strUrlRecord, _strUsername, _strPassword, _iToken);
                        return false;
                    }
                    // Recording starts only after the state check passed, then the shared encoder
                    // state is initialized at 32000 bits per second.
                    _record.startRecording();
                    NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState,
                            32000,
                            0,
                            2);
                }

                URL url = new URL(_strUrlRecord);
                boolean isSSL = url.getProtocol().startsWith("https");
                String strHost = url.getHost();
                int iPort = url.getPort();
                if (iPort < 0) {
                    iPort = isSSL ? 443 : 80;
                }
                String strPath = url.getPath();

                _recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort,
                        isSSL, WebCamUtils.CONN_TIMEOUT, 15000);
                _recordOutputStream = _recordSocket.getOutputStream();
                StringBuilder sbAuth = new StringBuilder();
                sbAuth.append("POST " + strPath + " HTTP/1.1\r\n");
                sbAuth.append("User-Agent: InetURL/1.0\r\n");
                sbAuth.append("Host: " + strHost + ":" + iPort + "\r\n");
                sbAuth.append("Content-Length: 0\r\n");
                sbAuth.append("Connection: Keep-Alive\r\n");
                sbAuth.append("Cache-Control: no-cache\r\n");

                String digestForClientResponseFromCache = DigestAuthUtils.calculateDigestForClientResponseFromCache(_strUrlRecord,
                        _strUsername, _strPassword, "POST", null);
                if (digestForClientResponseFromCache != null) {
                    sbAuth.append("Authorization: ").append(digestForClientResponseFromCache).append("\r\n");
                }
                else {
                    // Use basic
                    String basicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                    if (basicAuth != null) {
                        sbAuth.append("Authorization: Basic ").append(basicAuth).append("\r\n");
                    }
                }
                sbAuth.append("\r\n");

                _recordOutputStream.write(sbAuth.toString().getBytes());
            }
            final int WRITE2 = _iDataBytes * 2;
            // The read is made with _parent as the stub argument, where run() passes itself.
            int iReadMicrophone = audioRecordReadShort(_record, _parent,
                    _record_in_buf, WRITE2);
            if (iReadMicrophone==WRITE2) {
                int iLenToWriteRecord2 = _recordNativeLib.g726_encode(NativeLib._g726EncoderState,
                        _record_out_buf, _record_in_buf, 0, _iDataBytes * 2);
                // Sequence numbering continues across recordSocketStop calls, since the counter is
                // never reset.
                _iSequence++;
                ByteUtils.writeIntTo4BytesLittleEndian(_iSequence, _bufHeader, 20);
                _recordOutputStream.write(_bufHeader);
                _recordOutputStream.write(_record_out_buf, 0, iLenToWriteRecord2);
                return true;
            }
            return false;
        }
        @Override
        public void recordSocketStop() {
            if (_recordOutputStream!=null||_recordSocket!=null) {
                CloseUtils.close(_recordOutputStream);
                _recordOutputStream = null;
                CloseUtils.close(_recordSocket);
                _recordSocket = null;
                _iToken = releaseSpeakToken(_strUrlRecord, _strUsername, _strPassword, _iToken);
            }
        }
        @Override
        public void recordAudioInitialize(AudioStub audioStub) {
        }
        @Override
        public void recordAudioDispose() {
            if (_record!=null) {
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
