/*
 * Streams two-way audio with a camera over HTTP on a worker thread. It reads a length-prefixed
 * block stream from the playback CGI, takes the sample rate and codec from the first header block,
 * and plays each later data block through an AudioTrack. While recording is on, it also opens a
 * raw socket, sends a hand-built POST to the record CGI and streams G.726-encoded microphone
 * audio. The first block must set `_mimeType` and the buffers before any data block is decoded,
 * and codec state sits in static `NativeLib` fields. The outer loop reconnects after a session
 * ends until setup fails, both flags clear or the thread is interrupted.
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
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class AudioSanyoVccVdc extends AudioStub {

    /**
     * Log tag is the package name, shared by every class logging under it.
     */
    static final String TAG = AudioSanyoVccVdc.class.getPackage().getName();

    /**
     * Full CGI URLs built once in the constructor; playback is fetched through WebCamUtils, record
     * is parsed by hand into host, port and path.
     */
    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;
    
    /**
     * Raw payload bytes of one data block; sized from the AudioTrack minimum and checked against
     * each block's declared payload length.
     */
    byte[] _playback_in_buf;
    /**
     * Decoded 16-bit samples written to the AudioTrack for the G.711 and G.726 codecs.
     */
    short[] _playback_out_buf;
    /**
     * Microphone samples for one send, `recordSamples` long.
     */
    short[] _record_in_buf;
    /**
     * G.726-encoded microphone bytes, allocated at four times `recordSamples`.
     */
    byte[] _record_out_buf;
    
    ArrayList<Header> _headers;

    /**
     * Internal codec codes; run maps header byte 15 to them: 0 to PCM, 8 to u-law, 6 to A-law, 7
     * to G.726, anything else to UNKNOWN.
     */
    static final int MIME_TYPE_UNKNOWN    = 0;
    static final int MIME_TYPE_PCM        = 1;
    static final int MIME_TYPE_G711_ULAW  = 2;
    static final int MIME_TYPE_G726       = 3;
    static final int MIME_TYPE_G711_ALAW  = 4;
    
    /**
     * Set from each accepted header block and used to choose the decoder for every following data
     * block.
     */
    int _mimeType = MIME_TYPE_UNKNOWN;
    
    public AudioSanyoVccVdc(String strUrlRoot, String strUsername, String strPassword) {
        _strUrlPlayback = strUrlRoot + "/cgi-bin/get_audio.cgi";
        _strUrlRecord = strUrlRoot + "/cgi-bin/post_audio.cgi";
        _strUsername = strUsername;
        _strPassword = strPassword;
    }
    
    /**
     * Thread body: each outer pass is one connection session, and all resources opened in it are
     * released in its finally block.
     */
    @Override
    public void run() {
        InputStream instream = null;
        WebCamUtils.CreateSocketResponse createSocketResponse = null;
        OutputStream outstream = null;
        Socket recordSocket = null;
        // Cleared once a header with a known rate and codec is accepted, or a record socket is set
        // up; it is never set back to true. While true, the outer loop does not retry and the end
        // reports failure rather than stop.
        boolean bInitialPlayFailed = true;
        
        NativeLib nativeLib = NativeLib.getNativeLib();
        
        AudioTrack audioTrack = null;
        AudioRecord record = null;
        
        Thread thread = Thread.currentThread();
        
        for (;;) {
            // set when the stream can't be set up; ends the outer loop
            boolean bExit = false;
            try {
                // Opens the playback response with the stored credentials and the shared read
                // timeout.
                createSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                instream = createSocketResponse.getInputStream();
    
                // Shared buffer; readNextBlock rejects any block longer than it.
                byte[] readBuf = ResourceUtils.getReadBuf();
                int iRead = readNextBlock(instream, readBuf);
                // The first block is treated as the stream header only if it is at least 46 bytes
                // and its type byte 3 is 2; otherwise bExit ends the thread.
                if (iRead >= 46 && readBuf[3] == 2) {
                    int iSampleRate = -1;
                    // Byte 13 indexes the sample rate table; an index outside 0 to 6 leaves -1,
                    // and the stream is abandoned at the bExit below.
                    switch (readBuf[13]) {
                        case 0: iSampleRate = 8000; break;
                        case 1: iSampleRate = 12000; break;
                        case 2: iSampleRate = 16000; break;
                        case 3: iSampleRate = 24000; break;
                        case 4: iSampleRate = 32000; break;
                        case 5: iSampleRate = 44100; break;
                        case 6: iSampleRate = 48000; break;
                    }
                    
                    if (iSampleRate >= 0) {
                        switch (readBuf[15]) {
                            case 0: {
                                _mimeType = MIME_TYPE_PCM;
                                
                                int audioFormat;
                                // Header byte 11 equal to 1 selects 16-bit PCM; any other value
                                // selects 8-bit.
                                if (readBuf[11] == 1) {
                                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                } else {
                                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                                }
                                // The literal 2 is the same value as
                                // AudioFormat.CHANNEL_CONFIGURATION_MONO used by the other cases.
                                int channelConfig = 2;

                                // The track buffer is at least 8000 bytes, so a minimum of 4096
                                // becomes 8000. After construction, audioBufLen is raised to at
                                // least 2950 only for sizing the I/O buffers, so a minimum of 1024
                                // gives 2950-element buffers.
                                int audioBufLen = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, audioFormat);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, channelConfig, audioFormat, 
                                        audioBufLen > 8000 ? audioBufLen : 8000, AudioTrack.MODE_STREAM);
                                audioBufLen = Math.max(audioBufLen, 2950);
                                audioTrack.play();

                                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioBufLen);
                                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufLen);
                                break;
                            }
                            case 8: {
                                _mimeType = MIME_TYPE_G711_ULAW;
                                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                int audioBufLen = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, audioFormat);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, channelConfig, audioFormat, 
                                        audioBufLen > 8000 ? audioBufLen : 8000, AudioTrack.MODE_STREAM);
                                audioBufLen = Math.max(audioBufLen, 2950);
                                audioTrack.play();

                                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioBufLen);
                                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufLen);
                                break;
                            }
                            case 6: {
                                _mimeType = MIME_TYPE_G711_ALAW;
                                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                int audioBufLen = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, audioFormat);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, channelConfig, audioFormat, 
                                        audioBufLen > 8000 ? audioBufLen : 8000, AudioTrack.MODE_STREAM);
                                audioBufLen = Math.max(audioBufLen, 2950);
                                audioTrack.play();

                                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioBufLen);
                                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufLen);
                                break;
                            }
                            case 7: {
                                _mimeType = MIME_TYPE_G726;
                                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                int audioBufLen = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, audioFormat);
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, channelConfig, audioFormat, 
                                        audioBufLen > 8000 ? audioBufLen : 8000, AudioTrack.MODE_STREAM);
                                audioBufLen = Math.max(audioBufLen, 2950);
                                audioTrack.play();

                                // The output buffer is doubled here, unlike the G.711 cases, to
                                // hold the decoded samples.
                                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(2 * audioBufLen);
                                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufLen);
                                
                                // The decoder state lives in a static field and is re-initialised
                                // each time a header is accepted; g726_decode below depends on it.
                                NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, iSampleRate * 4, 0, 2);
                                break;
                            }
                            default: {
                                _mimeType = MIME_TYPE_UNKNOWN;
                                break;
                            }
                        }
                    }
                    
                    // Stays 0 until the recorder is created, then fixes how many samples each send
                    // gathers.
                    int recordSamples = 0;
                    
                    if (iSampleRate >= 0 && _mimeType != MIME_TYPE_UNKNOWN) {
                        bInitialPlayFailed = false;
                        boolean bContinue = true;
                        // Each pass handles one data block; bContinue false ends the session on a
                        // bad or short block.
                        while (bContinue && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted()) {
                            iRead = readNextBlock(instream, readBuf);
                            // Blocks under 20 bytes cannot hold the payload length at bytes 18 and
                            // 19, so they end the session.
                            if (iRead >= 20) {
                                if (readBuf[3] == 0) { // data chunk!
                                    // Big-endian payload length, so bytes 0x01, 0x40 give 320. The
                                    // payload follows the block on the stream and is not part of
                                    // it.
                                    int iExpectedByteCount = (readBuf[18] & 0xFF) << 8 | (readBuf[19] & 0xFF);
                                    if (iExpectedByteCount > _playback_in_buf.length) {
                                        bContinue = false;
                                        break;
                                    }
                                    // Reads exactly the declared payload right after the block; a
                                    // short read ends the session below.
                                    iRead = ResourceUtils.readIntoBuffer(instream, _playback_in_buf, 0, iExpectedByteCount);
                                    if (iRead >= iExpectedByteCount) {
                                        // Playback is skipped while recording unless full duplex
                                        // is on, but the stream is still drained.
                                        if (!_bIsRecordOn || _bFullDuplex) {
                                            switch (_mimeType) {
                                                case MIME_TYPE_PCM: {
                                                    audioTrack.write(_playback_in_buf, 0, iRead);
                                                    break;
                                                }
                                                case MIME_TYPE_G711_ULAW: {
                                                    // G.711 gives one 16-bit sample per input byte, so
                                                    // 320 bytes decode to 320 samples and iRead is also
                                                    // the write length.
                                                    nativeLib.g711_ulaw2linearBlock(_playback_in_buf, iRead, _playback_out_buf);
                                                    audioTrack.write(_playback_out_buf, 0, iRead);
                                                    break;
                                                }
                                                case MIME_TYPE_G711_ALAW: {
                                                    nativeLib.g711_alaw2linearBlock(_playback_in_buf, iRead, _playback_out_buf);
                                                    audioTrack.write(_playback_out_buf, 0, iRead);
                                                    break;
                                                }
                                                case MIME_TYPE_G726: {
                                                    // Returns the number of samples written into
                                                    // `_playback_out_buf`, which becomes the write
                                                    // length.
                                                    int iDecompressedBytes = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, iRead);
                                                    audioTrack.write(_playback_out_buf, 0, iDecompressedBytes);
                                                    break;
                                                }
                                            }
                                        }
                                        
                                        // Microphone sending runs once per received data block, so
                                        // the incoming stream paces the upload.
                                        if (_bIsRecordOn) {
                                            // The recorder and the upload socket are created
                                            // lazily on the first data block seen with recording
                                            // on, and are recreated after each session's finally
                                            // nulls them.
                                            if (recordSocket == null) {  // is it time to setup socket stream?
                                                if (record == null) {
                                                    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                                    // The minimum size is raised to at least 1200 and
                                                    // then used as both the sample count of the input
                                                    // buffer and the AudioRecord buffer size, so a
                                                    // minimum of 640 gives 1200.
                                                    recordSamples = AudioRecord.getMinBufferSize(8000, channelConfig, audioFormat);
                                                    recordSamples = Math.max(1200, recordSamples);
                                                    _record_in_buf = AudioUtils.getRecordInputBuffer(recordSamples);
                                                    _record_out_buf = AudioUtils.getRecordOutputBuffer(4 * recordSamples);
                                                    
                                                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
                                                            AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                            AudioFormat.ENCODING_PCM_16BIT, recordSamples);

                                                    record.startRecording();
                                                    // This break leaves the inner while loop, so finally
                                                    // tears the session down and the outer loop may
                                                    // reconnect.
                                                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                                                        break;
                                                    }
                                                    // Encoder state for the 8 kHz microphone stream,
                                                    // kept in a static field like the decoder state.
                                                    NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
                                                }
                                                
                                                URL url = new URL(_strUrlRecord);
                                                boolean bSSL = url.getProtocol().startsWith("https");
                                                String strIp = url.getHost();
                                                int iPort = url.getPort();
                                                // If the URL has no explicit port, the default is
                                                // 443 for https and 80 otherwise.
                                                if (iPort < 0) {
                                                    iPort = bSSL ? 443 : 80;
                                                }
                                                String query = url.getQuery() != null ? "?" + url.getQuery() : "";
                                                String strPath = url.getPath() + query;
                                                recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
                                                recordSocket.getInputStream();
                                                outstream = recordSocket.getOutputStream();
                                                StringBuilder request = new StringBuilder();
                                                request.append("POST " + strPath + " HTTP/1.1" + "\r\n");
                                                final String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                                // The Authorization header is sent only when
                                                // getBasicAuthString returns a non-null value.
                                                if (encoding != null) {
                                                    request.append("Authorization: Basic " + encoding + "\r\n");
                                                }
                                                // The fixed large Content-Length lets the body be
                                                // streamed open-ended without chunked encoding.
                                                request.append("Content-Length: 9999999" + "\r\n");
                                                request.append("\r\n");
                                                outstream.write(request.toString().getBytes());
                                                // A working upload also counts as success, so an
                                                // empty playback stream alone does not report
                                                // failure.
                                                bInitialPlayFailed = false;
                                            }

                                            int iSamples = 0;
                                            int iNumNeeded = recordSamples;
                                            // AudioRecord.read may return fewer samples than asked
                                            // for, so this keeps reading until `recordSamples` are
                                            // gathered.
                                            for (;;) {
                                                iRead = record.read(_record_in_buf, iSamples, iNumNeeded - iSamples);
                                                if (iRead >= 0) {
                                                    iSamples += iRead;
                                                    if (iSamples >= iNumNeeded) {
                                                        break;
                                                    }
                                                    // If both flags have cleared, the loop stops early
                                                    // and sends the partial block.
                                                    if (_bIsPlaybackOn || _bIsRecordOn) {
                                                        // continue reading
                                                    } else {
                                                        // requested to stop; send what was read so far
                                                        break;
                                                    }
                                                } else {
                                                    // A negative read is an error code; the session ends
                                                    // without encoding.
                                                    Log.e(TAG, "not enough audiorecord samples!");
                                                    bContinue = false;
                                                    break;
                                                }
                                            }
                                            
                                            if (bContinue && iSamples > 0) {
                                                // The encoder returns the byte count it produced,
                                                // and exactly that many bytes are sent.
                                                iRead = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSamples);
                                                outstream.write(_record_out_buf, 0, iRead);
                                            }
                                        }
                                    } else {
                                        bContinue = false;
                                        break;
                                    }
                                } else {
                                    // not a data chunk
                                    bContinue = false;
                                }
                            } else {
                                bContinue = false;
                            }
                        }
                    } else {
                        bExit = true;
                    }
                } else {
                    bExit = true;
                }
            } catch (Exception e) {
                // Exceptions are only logged; finally releases everything, and the loop retries
                // only if a header was accepted earlier.
                Log.e(TAG, "exception", e);
            } finally {
                // Each handle is nulled after closing so the next pass starts clean and the null
                // checks above recreate the recorder and the socket.
                CloseUtils.close(instream); instream = null;
                WebCamUtils.close(createSocketResponse); createSocketResponse = null;
                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                    } catch (Exception e) {}
                    audioTrack = null;
                }
                if (record != null) {
                    try {
                        record.stop();
                        record.release();
                    } catch (Exception e) {}
                    record = null;
                }
                CloseUtils.close(outstream); outstream = null;
                CloseUtils.close(recordSocket); recordSocket = null;
            }
            
            // Repeats only after a usable header in some pass, with a flag still on and no
            // interrupt; a rejected header or rate always ends the thread.
            if (!bExit && !bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted()) {
                // continue outer loop
            } else {
                break;
            }
        }
        
        // Failure is reported only if no session ever got going; otherwise both directions report
        // a normal stop.
        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
            
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Reads a 2-byte big-endian length that counts itself, then the rest of the block into readBuf
     * from offset 2. Bytes 0x00, 0x2E give 46, so 44 more are read and 46 is returned. It returns
     * -1 for a short prefix, a length under 2 or larger than the buffer, or an incomplete body.
     */
    int readNextBlock(InputStream instream, byte[] readBuf) throws Exception {
        int iLength = -1;
        int iRead = ResourceUtils.readIntoBuffer(instream, readBuf, 0, 2);
        if (iRead == 2) {
            iLength = (readBuf[0] & 0xFF) << 8 | (readBuf[1] & 0xFF);
            if (iLength < 2 || iLength > readBuf.length) {
                return -1;
            }
            iRead = ResourceUtils.readIntoBuffer(instream, readBuf, 2, iLength - 2);
            if (iRead == iLength - 2) {
                // read complete
            } else {
                iLength = -1;
            }
        }
        return iLength;
    }
}
