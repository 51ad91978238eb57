/*
 * Runs a worker loop that either plays a camera's audio stream or sends microphone audio to it,
 * both coded as GSM 06.10 through NativeLib. Playback opens an HTTP response on the playback URL,
 * reads whole frames, decodes them to 16-bit PCM and writes them to an AudioTrack. Recording
 * captures 8 kHz PCM from the microphone, encodes it and writes it after a hand-built GET request
 * on a raw socket. Unless _bFullDuplex is set, only one direction is open at a time, and turning
 * one on closes the other. The outer loop rebuilds everything after an error or break, but only if
 * some connection has already worked.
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

public class AudioEdimaxGsm0610 extends AudioStub {
  /**
   * The package name serves as the log tag.
   */
  static final String TAG = AudioEdimaxGsm0610.class.getPackage().getName();
  
  public void run() {
    
    // Stays true until a playback stream answers 200 or a record request has been sent, and then
    // decides both whether to retry and which notifications are sent at the end.
    boolean bInitialPlayFailed = true;
    WebCamUtils.CreateSocketResponse cr_in = null;
    InputStream is = null;
    AudioTrack track = null;
    // Bytes read per decode call, kept across iterations because it is set only when the track is
    // created.
    int iInFrameSize = 0;
    
    Socket sock_out = null;
    OutputStream os = null;
    AudioRecord recorder = null;

    Thread thisThread = Thread.currentThread();
    
    do {
      try {
        NativeLib lib = NativeLib.getNativeLib();
        
        while (!thisThread.isInterrupted()) {
          
          // Playback runs when recording is off, or alongside it in full-duplex mode.
          if (!_bIsRecordOn || _bFullDuplex) {
            // In half-duplex mode, leaving record mode closes the send socket so that only one
            // connection is open.
            if (sock_out != null && !_bFullDuplex) {
              CloseUtils.close(os);
              os = null;
              CloseUtils.close(sock_out);
              sock_out = null;
            }
            if (_bIsPlaybackOn) {
              if (cr_in == null) {
                if (track == null) {
                  int iDestFreq = SOURCE_SAMPLE_RATE;
                  
                  int iBufLimit = AudioTrack.getMinBufferSize(iDestFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                  
                  int iMinBuf = 8000;
                  // The track buffer is never smaller than 8000 bytes.
                  if (iBufLimit > iMinBuf)
                    iMinBuf = iBufLimit;
              
                  track = new AudioTrack(AudioManager.STREAM_MUSIC,
                          iDestFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                          AudioFormat.ENCODING_PCM_16BIT, iMinBuf, AudioTrack.MODE_STREAM);
                  
                  track.play();
                  
                  // each 33-byte GSM 06.10 frame decodes to 160 samples
                  int iFramesToRead = iBufLimit / (160);
                  // With a minimum size of 1000, for example, 6 frames are read: 960 samples out
                  // of 198 input bytes.
                  int iInReadSize = iFramesToRead * 160;
                  _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iInReadSize);
                  iInFrameSize = iFramesToRead * 33;
                  _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iInFrameSize);
                  NativeLib._gsm0610DecoderState = lib.gsm0610_init(NativeLib._gsm0610DecoderState, 2);
                }
                
                cr_in = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword,
                    null, WebCamUtils.READ_TIMEOUT, null, false);
                
                // A non-200 answer ends the inner loop, and if nothing has worked yet the thread
                // ends with failure notifications.
                if (cr_in.getStatusCode() != 200) {
                  break;
                }
                is = cr_in.getInputStream();
                
                bInitialPlayFailed = false;
              }
            }
            if (!_bIsPlaybackOn && !_bIsRecordOn)
              break;
            if (cr_in != null) {
              int iInRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iInFrameSize);

              // A negative count means the stream ended, so the finally block closes everything
              // and the outer loop may reconnect.
              if (iInRead < 0)
                break;
              
              int iOutRead = lib.gsm0610_decode(NativeLib._gsm0610DecoderState, _playback_out_buf, _playback_in_buf, iInRead);
              
              track.write(_playback_out_buf, 0, iOutRead);
            }
          }
          
          if (_bIsRecordOn) {
            // In half-duplex mode the playback response is closed before the record connection is
            // opened.
            if (!_bFullDuplex) {
              CloseUtils.close(is);
              is = null;
              WebCamUtils.close(cr_in);
              cr_in = null;
            }
            
            if (sock_out == null) {
              if (recorder == null) {
                int iSrc = MediaRecorder.AudioSource.MIC;

                int iSampleRate = 8000;
                
                int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                
                int iMinBuf = AudioRecord.getMinBufferSize(iSampleRate, channelConfig, audioFormat);

                _record_in_buf = AudioUtils.getRecordInputBuffer(iMinBuf);
                
                _record_out_buf = AudioUtils.getRecordOutputBuffer(iMinBuf / 2);
                
                recorder = new AudioRecord(iSrc, iSampleRate,
                                                    channelConfig, audioFormat, iMinBuf);
                
                recorder.startRecording();
                // The state is checked after startRecording, so a recorder that failed to
                // initialize ends the loop here.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                  break;
                }
                
                NativeLib._gsm0610EncoderState = lib.gsm0610_init(NativeLib._gsm0610EncoderState, 2);
              }
              
              URL url = new URL(_strUrlRecord);
              
              String strProtocol = url.getProtocol();
              boolean bSsl = strProtocol.startsWith("https");
              String strIp = url.getHost();
              int iPort = url.getPort();
              // getPort gives -1 when the URL has no port, so the scheme's default port is used.
              if (iPort < 0)
                iPort = bSsl ? 443 : 80;
                
              String strPath = url.getPath();
              String strQuery = url.getQuery();
              // A query such as a=1 is appended to the path as ?a=1.
              if (strQuery != null)
                strQuery = "?" + strQuery;
              else
                strQuery = "";
              strPath = strPath + strQuery;

              sock_out = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
              os = sock_out.getOutputStream();
              
              StringBuilder buf = new StringBuilder();
              
              buf.append("GET " + strPath + " HTTP/1.1\r\n");
              
              buf.append("Connection: Keep-Alive\r\n");
              String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
              if (strAuth != null) {
                buf.append("Authorization: Basic " + strAuth + "\r\n");
              }
              
              buf.append("\r\n");
              
              strAuth = buf.toString();
              byte[] ar_auth = strAuth.getBytes();
              os.write(ar_auth);
              
              // The request has been sent, so record mode counts as started even though no
              // response is read.
              bInitialPlayFailed = false;
            }
            
            // 160 samples make one GSM frame, so each pass encodes and sends one frame.
            int iRead = recorder.read(_record_in_buf, 0, 160);
            
            int iBufLen = lib.gsm0610_encode(NativeLib._gsm0610EncoderState, _record_out_buf, _record_in_buf, iRead);
            os.write(_record_out_buf, 0, iBufLen);
          }
        }
      } catch(Exception ex) {
        Log.e(TAG, "exception", ex);
      } finally {
        // Every resource is released and set to null, so the next outer pass recreates the track,
        // the recorder and the codec state from scratch.
        CloseUtils.close(is);
        is = null;
        WebCamUtils.close(cr_in);
        cr_in = null;
        
        if (track != null) {
          try {
            track.stop();
            track.release();
          } catch(Exception ex2) {
          }
          
          track = null;
        }
        
        if (recorder != null) {
          try {
            recorder.stop();
            recorder.release();
          } catch(Exception ex2) {
          }
          
          recorder = null;
        }
        
        CloseUtils.close(os);
        os = null;
        
        CloseUtils.close(sock_out);
        sock_out = null;
      }
    } while(!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) &&
        !thisThread.isInterrupted());
    
    // Failure is reported only if no stream was ever started. Otherwise the stop callbacks are
    // sent for both directions.
    if (bInitialPlayFailed) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    } else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }
  }
  
  /**
   * The sample rate of the playback track. It is static and not final, so it applies to every
   * instance.
   */
  static public int SOURCE_SAMPLE_RATE = 8000;
  
  String _strUrlPlayback;
  String _strUrlRecord;
  String _strUsername;
  String _strPassword;
  
  /**
   * These buffers are sized when the track is first created. Their element counts follow the frame
   * count worked out there.
   */
  short[] _playback_out_buf;
  byte[] _playback_in_buf;
  
  /**
   * The record buffers are sized from AudioRecord's minimum buffer size, with the encoded output
   * getting half of it.
   */
  short[] _record_in_buf;
  byte[] _record_out_buf;
  
  public AudioEdimaxGsm0610(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
    _strUrlPlayback = strUrlPlayback;
    _strUrlRecord = strUrlRecord;
    _strUsername = strUsername;
    _strPassword = strPassword;
  }
}
