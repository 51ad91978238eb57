/*
 * Streams microphone audio to a camera's record URL over a raw HTTP POST. Each recordSocketPlay
 * call sets up whatever is missing (the native codec, an 8 kHz mono 16-bit AudioRecord, then the
 * socket and its request header) and sends one packet of mu-law bytes. recordSocketStop closes
 * only the socket and stream, so a later call reconnects and resends the header while reusing the
 * running recorder. recordAudioDispose stops and releases the recorder. The playback URL and
 * credentials go to the parent class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioBrickComIpCam extends AudioFfmpeg {
   final static String TAG   = AudioBrickComIpCam.class.getPackage().getName();

   String _strUrlRecord;

   public AudioBrickComIpCam(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
   {
      super(strUrlPlayback, strUsername, strPassword);

      _strUrlRecord   = strUrlRecord;
   }

   //////////////////////RECORDING//////////////////////
   Socket _recordSocket = null;
   OutputStream _recordOutputStream = null;
   NativeLib _recordNativeLib;
   AudioRecord _record = null;
   int _recMinSize;
   short[] _record_in_buf;
   byte[] _record_out_buf;

   /**
    * Packet length in samples: 800 samples at 8000 Hz is 100 ms of audio, and after mu-law
    * encoding it becomes 800 bytes on the wire.
    */
   static final int PACKET_SIZE = 400 * 2;

   @Override
   public boolean recordSocketPlay() throws Exception {
      if (_recordNativeLib == null) {
         _recordNativeLib = NativeLib.getNativeLib();
      }

      if (_recordSocket == null) {
         if (_record == null) {
            _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Raising the size to at least PACKET_SIZE keeps the recorder and work buffers big
            // enough for one full packet; for example, a reported minimum of 640 becomes 800.
            _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
            _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
            _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 4);

            _record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
            // A recorder that fails to initialize is released and dropped, so the next call tries
            // again from scratch. This is the only false return, and no socket is opened in that
            // case.
            if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
               _record.release();
               _record = null;
               return false;
            }
            _record.startRecording();
         }

         URL recurl = new URL(_strUrlRecord);
         boolean https = recurl.getProtocol().startsWith("https");
         String host = recurl.getHost();
         int port = recurl.getPort();
         if (port < 0) {
            port = (https ? 443 : 80);
         }

         String queryString = (recurl.getQuery() != null ? "?" + recurl.getQuery() : "");
         String path = recurl.getPath() + queryString;
         _recordSocket = WebCamUtils.createSocketAndConnect(host, port, https, WebCamUtils.CONN_TIMEOUT, 15000);
         _recordSocket.getInputStream();
         _recordOutputStream = _recordSocket.getOutputStream();

         StringBuilder str = new StringBuilder();
         str.append("POST " + path + " HTTP/1.1\r\n");
         str.append("Content-Type: audio/basic\r\n");
         str.append("Cache-Control: no-cache\r\n");
         str.append("User-Agent: Mozilla/4.0 (compatible; )\r\n");
         str.append("Host: " + host + "\r\n");
         str.append("Content-Length: 30000000\r\n");
         str.append("Connection: Keep-Alive\r\n");
         str.append("Cookie: ac:81:12:3a:39:9b=/; Brickcom_Volume=12\r\n");

         // The Authorization header is added only when a basic auth string comes back; otherwise
         // the request carries no credentials.
         String auth_string = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
         if (auth_string != null) {
            str.append("Authorization: Basic " + auth_string + "\r\n");
         }
         str.append("\r\n");

         // The header is sent once per connection; after it, the body is only successive packets
         // of encoded audio.
         _recordOutputStream.write(str.toString().getBytes());
      }

      int total_samples = 0;
      int num_samples_to_read = PACKET_SIZE;

      do {
         // Each read continues after the samples already filled, so partial reads add up until a
         // full packet arrives. Reading also stops when read returns an error or when both
         // inherited playback and record flags are off.
         int samples_read = _record.read(_record_in_buf, total_samples, (num_samples_to_read - total_samples));
         if (samples_read < 0) {
            Log.e(TAG, "not enough audiorecord samples!");
            break;
         }
         total_samples += samples_read;
      } while ((total_samples < num_samples_to_read) && (_bIsPlaybackOn || _bIsRecordOn));

      if (total_samples > 0) {
         // G.711 mu-law turns each 16-bit sample into one byte, which is why total_samples is also
         // the number of bytes written.
         _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, total_samples, _record_out_buf);
         _recordOutputStream.write(_record_out_buf, 0, total_samples);
      }

      return true;
   }

   @Override
   public void recordSocketStop() {
      // Only the network side is closed; the recorder keeps running for the next connection.
      if (_recordOutputStream != null || _recordSocket != null) {
         CloseUtils.close(_recordOutputStream);
         _recordOutputStream = null;
         CloseUtils.close(_recordSocket);
         _recordSocket = null;
      }
   }

   @Override
   public void recordAudioDispose() {
      // Errors from stop or release are ignored so the reference is always cleared.
      if (_record != null) {
         try {
            _record.stop();
            _record.release();
         }
         catch (Exception e) { }
         _record = null;
      }
   }   
}
