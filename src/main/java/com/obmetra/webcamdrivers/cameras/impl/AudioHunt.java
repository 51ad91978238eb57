/*
 * Carries two-way audio between the device and a network camera. run() first asks the camera which
 * audio codec it uses, then loops: it reads codec blocks from a playback URL, decodes them to
 * 16-bit mono PCM at 8000 Hz and writes them to an AudioTrack, and it captures microphone PCM with
 * AudioRecord, encodes it through the native library and sends it over a raw socket to a record
 * URL. Each pass reads the playback, record and full-duplex flags again, so either direction can
 * open or close while the thread runs. After any exception the whole session is torn down and
 * rebuilt, until nothing ever started, both directions are off, or the thread is interrupted.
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
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Runs as the audio worker thread; every connection, player and recorder is a local of run(),
 * while the codec type and buffers are fields that persist across reconnects.
 */
public class AudioHunt extends AudioStub
{
    /**
     * Codec codes matched against the Audio_Type number parsed from the camera; 0 means not yet
     * detected and also stops run() if parsing yields it.
     */
    static final int MIME_TYPE_UNKNOWN = 0;
    static final int MIME_TYPE_G711_ULAW = 2;
    static final int MIME_TYPE_G726_24K = 7;
    static final int MIME_TYPE_G726_32K = 8;
    
    String _strUrlRoot;
    String _strUrlPlayback;
    String _strUrlRecord;
    
    String _strUsername;
    String _strPassword;
    
    /**
     * Playback buffers: encoded bytes from the network go into the byte buffer and decoded 16-bit
     * samples come out in the short buffer.
     */
    short[] _playback_out_buf;
    byte[] _playback_in_buf;
    
    /**
     * Record buffers: microphone samples go into the short buffer and encoded bytes for the socket
     * come out in the byte buffer.
     */
    short[] _record_in_buf;
    byte[] _record_out_buf;
    
    /**
     * Detected once and kept across reconnects, so the codec query is not repeated after an error.
     */
    int mimeType = MIME_TYPE_UNKNOWN;
    
    /**
     * Only builds the three URLs from the root and stores the credentials; nothing connects until
     * run() is called.
     */
    public AudioHunt(String strUrlRoot, String strUsername, String strPassword)
    {
        _strUrlRoot = strUrlRoot;
        _strUrlPlayback = _strUrlRoot + "/GetStream.cgi?Audio=0";
        _strUrlRecord = _strUrlRoot + "/Chatting.cgi?Chatting=1";
        
        _strUsername = strUsername;
        _strPassword = strPassword;
    }
    
    final static String TAG = AudioHunt.class.getPackage().getName();

    /**
     * Sent once on the record socket right after the HTTP reply is read, before any audio block.
     */
    final static byte RECORD_START_HEADER[] = { 
        (byte)0x33, (byte)0x32, (byte)0x39, (byte)0x37, (byte)0x14, (byte)0x0b, (byte)0x00, (byte)0x00, 
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x06, (byte)0x00, (byte)0x00, (byte)0x00, 
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x02, (byte)0x41, (byte)0x00 
        };    
    /**
     * Sent in front of every encoded microphone block.
     */
    final static byte RECORD_AUDIO_HEADER[] = { 
        (byte)0x33, (byte)0x32, (byte)0x39, (byte)0x37, (byte)0x14, (byte)0x05, (byte)0x00, (byte)0x00, 
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0a, (byte)0x00, (byte)0x00, 
        (byte)0x00, (byte)0x00, (byte)0x02, (byte)0x00 
        };
    
    @Override
    public void run()
    {
        // Stays true until a playback stream header checks out or a record connection is set up;
        // if it is still true after an attempt, the outer loop stops and failure is reported
        // instead of stopped.
        boolean bInitialPlayFailed = true;
        
        WebCamUtils.CreateSocketResponse playbackConn = null;
        InputStream playbackStream = null;
        AudioTrack audioTrack = null;
        
        Thread currThread = Thread.currentThread();
        
        Socket recordSocket = null;
        OutputStream os = null;
        AudioRecord audioRecord = null;
        
        /*
         *  Reconnect as long as something started once and audio is still wanted
         */
        while(true)
        {
            try
            {
                NativeLib audioSov = NativeLib.getNativeLib();

                // Both directions are fixed at 8000 Hz mono 16-bit PCM, which every buffer size
                // below assumes.
                int iRecordingSampleRate = 8000;
                int iPlaybackSampleRate = 8000;
                
                int recorderFrameSize = 0;
                
                // Falls back to type 2 before asking, so a failed or unreadable query still leaves
                // a usable codec instead of stopping.
                if(mimeType == MIME_TYPE_UNKNOWN)
                {
                    mimeType = MIME_TYPE_G711_ULAW;
                    String strTypeUrl = _strUrlRoot + "/GetMultimedia.cgi";
                    // Waits up to 15000 for the page; a null result keeps the fallback type.
                    String strHtml = WebCamUtils.loadWebCamTextManual(strTypeUrl, _strUsername, _strPassword, 15000);
                    if(strHtml != null)
                    {
                        int iStart = StringUtils.indexOf(strHtml, "Audio_Type=", 0, true);
                        // The parsed text runs from iStart up to the next '<' and is read with
                        // default 0, so non-numeric text turns into type 0.
                        if(iStart > 0)
                        {
                            int iEnd = strHtml.indexOf("<", iStart);
                            strHtml = strHtml.substring(iStart, iEnd);
                            mimeType = StringUtils.toint(strHtml, 0);
                        }
                    }
                }
                
                // Type 0 here can only come from the parsed page, and it ends run() without trying
                // any stream.
                if(mimeType == MIME_TYPE_UNKNOWN)
                {
                    break;
                }
                
                ThreadLocalVariables.getPtrInteger();
            
                // Labelled so that every setup or stream error can leave the session at once and
                // reach the cleanup in finally.
                main_loop:
                while(!currThread.isInterrupted())
                {
                    /*
                     *  Playback is skipped while recording in half duplex
                     */
                    if(!_bIsRecordOn || _bFullDuplex)
                    {
                        /*
                         *  Close record connection
                         */
                        if(recordSocket != null && !_bIsRecordOn)
                        {
                            // Recording was switched off, so its socket, stream and recorder are
                            // released before playback resumes.
                            CloseUtils.close(os);
                            os = null;
                            CloseUtils.close(recordSocket);
                            recordSocket = null;
                            CloseUtils.close(audioRecord);
                            audioRecord = null;
                        }
                        
                        /*
                         *  Check if play is on
                         */
                        if(_bIsPlaybackOn && (playbackConn == null))
                        {
                            // The track and buffers are built only once per session; a playback
                            // reconnect within the same session reuses them.
                            if(audioTrack == null)
                            {
                                switch (mimeType)
                                {
                                    case MIME_TYPE_G711_ULAW:
                                    {
                                        // The track buffer is the larger of the platform minimum
                                        // and 8000 bytes, for example minBuf 1024 gives 8000 and
                                        // minBuf 9000 gives 9000.
                                        int frameSize = 8000;
                                        int minBuf 
                                            = AudioTrack.getMinBufferSize(iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        int audioTrackBufSize = minBuf > frameSize ? minBuf : frameSize;
                                        audioTrack 
                                            = new AudioTrack(
                                                AudioManager.STREAM_MUSIC, 
                                                iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT, 
                                                audioTrackBufSize, 
                                                AudioTrack.MODE_STREAM
                                                );
                                        audioTrack.play();

                                        // Buffers sized at least 2048, or minBuf when larger.
                                        frameSize = Math.max(minBuf, 2048);
                                        _playback_out_buf 
                                            = AudioUtils.getMicrophoneOutputBuffer(frameSize);
                                        _playback_in_buf 
                                            = AudioUtils.getMicrophoneInputBuffer(frameSize);
                                        break;
                                    }
                                    
                                    case MIME_TYPE_G726_24K:
                                    {
                                        int frameSize = 8000;
                                        int minBuf 
                                            = AudioTrack.getMinBufferSize(iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        int audioTrackBufSize = minBuf > frameSize ? minBuf : frameSize;
                                        audioTrack 
                                            = new AudioTrack(
                                                AudioManager.STREAM_MUSIC, 
                                                iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT, 
                                                audioTrackBufSize, 
                                                AudioTrack.MODE_STREAM
                                                );
                                        audioTrack.play();
                                        // Rounds minBuf up to a multiple of 8; for example 1001
                                        // gives 126 * 8 = 1008, and the input buffer gets 1008 / 3
                                        // = 336 bytes.
                                        frameSize = (minBuf + 7) / 8;
                                        frameSize *= 8;
                                        _playback_out_buf 
                                            = AudioUtils.getMicrophoneOutputBuffer(frameSize);
                                        _playback_in_buf 
                                            = AudioUtils.getMicrophoneInputBuffer(frameSize / 3);
                                        // Reinitialises the shared decoder state for 24000 bit/s
                                        // before any block is decoded.
                                        NativeLib._g726DecoderState 
                                            = audioSov.g726_init(NativeLib._g726DecoderState, 
                                                24000, 0, 2);
                                        break;
                                    }
                                    
                                    case MIME_TYPE_G726_32K:
                                    {
                                        int frameSize = 8000;
                                        int minBuf 
                                            = AudioTrack.getMinBufferSize(iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        int audioTrackBufSize = minBuf > frameSize ? minBuf : frameSize;
                                        audioTrack 
                                            = new AudioTrack(
                                                AudioManager.STREAM_MUSIC, 
                                                iPlaybackSampleRate, 
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                AudioFormat.ENCODING_PCM_16BIT, 
                                                audioTrackBufSize, 
                                                AudioTrack.MODE_STREAM
                                                );
                                        audioTrack.play();

                                        // Rounds minBuf up to an even count; for example 1001
                                        // gives 1002, and the input buffer gets 1002 / 2 = 501
                                        // bytes.
                                        frameSize = (minBuf + 1) / 2;
                                        frameSize *= 2;
                                        _playback_out_buf 
                                            = AudioUtils.getMicrophoneOutputBuffer(frameSize);
                                        _playback_in_buf 
                                            = AudioUtils.getMicrophoneInputBuffer(frameSize / 2);
                                        // Reinitialises the shared decoder state for 32000 bit/s;
                                        // the 24K case uses the same static field.
                                        NativeLib._g726DecoderState 
                                            = audioSov.g726_init(NativeLib._g726DecoderState, 
                                                32000, 0, 2);
                                        break;
                                    }
                                    
                                    // Any other detected type cannot be decoded, so the session
                                    // ends.
                                    default:
                                    {
                                        break main_loop;
                                    }
                                }
                            }
                            
                            // Opens the playback stream with the shared read timeout; a failure
                            // throws and goes to the catch and reconnect logic.
                            playbackConn = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                            playbackStream = playbackConn.getInputStream();

                            // initial stream header
                            int read = ResourceUtils.readIntoBuffer(playbackStream, _playback_in_buf, 0, 41);
                            // The stream must start with a 41-byte header whose first byte is 51;
                            // a short read or other value ends the session.
                            if(read < 41)
                            {
                                break main_loop;
                            }

                            if(_playback_in_buf[0] != 51)
                            {
                                break main_loop;
                            }

                            // A valid playback header counts as a successful start, so later
                            // errors cause a reconnect instead of a failure report.
                            bInitialPlayFailed = false;
                        }
                        
                        // Playback was switched off: close its connection, and leave the session
                        // only if recording is off too.
                        if(playbackConn != null && !_bIsPlaybackOn)
                        {
                            CloseUtils.close(playbackStream);
                            playbackStream = null;
                            WebCamUtils.close(playbackConn);
                            playbackConn = null;
                            
                            if(!_bIsRecordOn)
                            {
                                break main_loop;
                            }
                        }
                        
                        /*
                         *  Grab play net info
                         */
                        if(playbackConn != null)
                        {
                            // audio block header
                            int read = ResourceUtils.readIntoBuffer(playbackStream, _playback_in_buf, 0, 20);
                            // Each audio block is a 20-byte header, again starting with 51,
                            // followed by exactly 320 codec bytes, which overwrite the header in
                            // the same buffer.
                            if(read < 20)
                            {
                                break main_loop;
                            }
                            
                            if(_playback_in_buf[0] != 51)
                            {
                                break main_loop;
                            }
                            
                            read = ResourceUtils.readIntoBuffer(playbackStream, _playback_in_buf, 0, 320);
                            if(read < 320)
                            {
                                break main_loop;
                            }
                    
                            switch (mimeType)
                            {
                                case MIME_TYPE_G711_ULAW:
                                {
                                    // Each of the 320 bytes becomes one sample here, so read is
                                    // also the sample count written to the track.
                                    audioSov.g711_ulaw2linearBlock(_playback_in_buf, read, _playback_out_buf);
                                    audioTrack.write(_playback_out_buf, 0, read);
                                    break;
                                }
                                
                                case MIME_TYPE_G726_24K:
                                {
                                    // The decoder returns how many samples it produced, and only
                                    // that many are written to the track.
                                    int samples = audioSov.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, read);
                                    audioTrack.write(_playback_out_buf, 0, samples);
                                    break;
                                }
                                
                                case MIME_TYPE_G726_32K:
                                {
                                    int samples = audioSov.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, read);
                                    audioTrack.write(_playback_out_buf, 0, samples);
                                    break;
                                }
                                
                                default:
                                {
                                    break;
                                }
                            }
                        }
                    }
                    
                    /*
                    *  Check if recording is on
                    */
                    if(!_bIsRecordOn)
                    {
                        // With recording off, the next pass goes back to playback; no thread sleep
                        // is needed because the stream reads block.
                        continue;
                    }
                    
                    /*
                     *  Close playback connection
                     */
                    if(!_bFullDuplex)
                    {
                        // In half duplex the playback connection is dropped while recording, and
                        // it reopens on the first pass after recording stops.
                        CloseUtils.close(playbackStream);
                        playbackStream = null;
                        WebCamUtils.close(playbackConn);
                        playbackConn = null;
                    }

                    // The recorder and record socket are set up together once per recording
                    // period; both are cleared when recording stops or the session ends.
                    if(recordSocket == null)
                    {
                        if(audioRecord == null)
                        {
                            recorderFrameSize 
                                = AudioRecord.getMinBufferSize(iRecordingSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                    AudioFormat.ENCODING_PCM_16BIT);
                            
                            // Reads at least 1280 samples per block, and the output buffer is four
                            // times the frame size, for example 1280 samples give 5120 bytes.
                            recorderFrameSize = Math.max(1280, recorderFrameSize);
                            _record_in_buf = AudioUtils.getRecordInputBuffer(recorderFrameSize);
                            _record_out_buf = AudioUtils.getRecordOutputBuffer(recorderFrameSize * 4);
                            
                            audioRecord 
                                = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    iRecordingSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    recorderFrameSize
                                    );
                            audioRecord.startRecording();
                            
                            // Checked after startRecording(); a recorder that did not initialise
                            // ends the session.
                            if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            {
                                break main_loop;
                            }
                        }
  
                        URL url = new URL(_strUrlRecord);
                        
                        boolean bSsl = url.getProtocol().startsWith("https");
                        String strIp = url.getHost();
                        int iPort = url.getPort();
                        // A URL without a port reports -1, so https uses 443 and anything else
                        // uses 80.
                        if(iPort < 0)
                        {
                            iPort = bSsl ? 443 : 80;
                        }
                        
                        String query = url.getQuery();
                        // Keeps the query in the request path, giving for example
                        // /Chatting.cgi?Chatting=1.
                        query = query != null ? ("?" + query) : "";
                        String strPath = url.getPath() + query;

                        // Uses a raw socket rather than an HTTP client so the same connection can
                        // keep sending audio after the request.
                        recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

                        InputStream is = recordSocket.getInputStream();
                        os = recordSocket.getOutputStream();
                        
                        StringBuilder requestBuilder = new StringBuilder();
                        // Builds a bare HTTP/1.1 GET with optional Basic authorisation and no
                        // body; the blank line ends the headers.
                        requestBuilder.append("GET " + strPath + " HTTP/1.1\r\n");
                        
                        String authStr = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                        if(authStr != null)
                        {
                            requestBuilder.append("Authorization: Basic " + authStr + "\r\n");
                        }
                            
                        requestBuilder.append("\r\n");
                        
                        os.write(requestBuilder.toString().getBytes());
                        
                        byte[] buf = ResourceUtils.getReadBuf();
                        // One read consumes the camera's reply before audio is sent; its content
                        // is not checked.
                        is.read(buf);
                        
                        os.write(RECORD_START_HEADER);
                        
                        // A working record connection also counts as a successful start for the
                        // reconnect rule.
                        bInitialPlayFailed = false;
                    }

                    /*
                     *  Buffer audio input
                     */
                    int samples = 0;
                    while(true)
                    {
                        // Asks only for the samples still missing, so several short reads fill one
                        // frame at the right offsets.
                        int recorderReadSize = recorderFrameSize - samples;
                        
                        int sampleCount = audioRecord.read(_record_in_buf, samples, recorderReadSize);
                        if(sampleCount < 0)
                        {
                            Log.e(TAG, "not enough audiorecord samples!");
                            break main_loop;
                        }
                        
                        samples += sampleCount;
                        // Stops when the frame is full, or early when both directions were turned
                        // off, so a partial frame can still be sent.
                        if(samples >= recorderFrameSize || (!_bIsPlaybackOn && !_bIsRecordOn))
                        {
                            break;
                        }
                    }
                    
                    // Encodes the samples gathered so far and sends the block header, then one
                    // byte per sample.
                    if(samples > 0)
                    {
                        audioSov.g711_linear2ulawBlock(_record_in_buf, samples, _record_out_buf);
                        os.write(RECORD_AUDIO_HEADER);
                        os.write(_record_out_buf, 0, samples);
                    }
                }
            } 
            catch (Exception e) 
            {
                // Any error, including timeouts and closed sockets, only gets logged here; the
                // code after finally decides whether to reconnect.
                Log.e(TAG, "exception", e);
            } 
            finally
            {
                /*
                 *  Close play connection
                 */
                CloseUtils.close(playbackStream);
                // Resources are cleared to null so the next outer pass rebuilds them from scratch.
                playbackStream = null;
                WebCamUtils.close(playbackConn);
                playbackConn = null;

                // Stop and release errors are ignored so the recorder and sockets below still get
                // closed.
                if(audioTrack != null)
                {
                    try
                    {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                    catch(Exception e) {}
                    
                    audioTrack = null;
                }
                
                if(audioRecord != null)
                {
                    try
                    {
                        audioRecord.stop();
                        audioRecord.release();
                    } 
                    catch(Exception e) {}
                    audioRecord = null;
                }
                
                CloseUtils.close(os);
                os = null;
                CloseUtils.close(recordSocket);
                recordSocket = null;
            }
            
            // Reconnects only after a session that once started, while some direction is still
            // wanted and the thread is not interrupted.
            if(bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted())
            {
                break;
            }
        }
        
        // Both directions are reported together, as failed if nothing ever started and as stopped
        // otherwise.
        if(bInitialPlayFailed)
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
}
