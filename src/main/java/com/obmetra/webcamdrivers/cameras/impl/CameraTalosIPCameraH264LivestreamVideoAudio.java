/*
 * Pulls live video and audio from an IP camera over one HTTP connection, which then carries RTP
 * packets interleaved on TCP, and turns them into bitmaps and pushed audio blocks. On the first
 * visible call, getBitmap resolves the real URL root once, opens the socket and sends the play
 * request. Later calls keep reading packets from the same socket. Video payloads are gathered by
 * RTP timestamp and a frame is decoded when the timestamp changes. Audio payloads are buffered and
 * handed to the AudioPushBlocks made by createAudio, whose encoding is known only after the first
 * audio packet. The socket is closed whenever a call yields no bitmap or focus is lost, so the
 * next visible call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraTalosIPCameraH264LivestreamVideoAudio extends CameraTalosIPCameraH264 {
  static final int CAPABILITIES = 53535;

  /**
   * The stream number fills %1$d after a literal 1, so stream 2 gives
   * "/livestream/12?action=play&media=video_audio".
   */
  final static String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video_audio";

  /**
   * Capacity of the buffer one frame's packets are gathered into; a packet that would overflow it
   * ends the call with no bitmap.
   */
  final static int VIDEO_SIZE = 153600;
  /**
   * Audio buffer capacity, also passed to AudioPushBlocks in createAudio.
   */
  final static int AUDIO_SIZE = 1024;

  /**
   * Non-null means the request was sent and both header blocks consumed, so getBitmap goes
   * straight to reading packets.
   */
  Socket _s= null;

  /**
   * Null until the first audio packet arrives; createAudio returns null while it is null.
   */
  AudioPushBlocks.ENCODING _audioEncoding;
  ByteBuffer _bufAudio;
  /**
   * Fill levels survive between calls, so a frame or audio block may span two getBitmap calls.
   */
  int _bufVideoOffset;
  int _bufAudioOffset;

  /**
   * RTP timestamp of the video packets currently held in the video buffer.
   */
  int _iLastTimestamp;
  boolean _bSkipPFramesIfAudioOn;

  public CameraTalosIPCameraH264LivestreamVideoAudio(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);

    getScaleState().setInitialScaleDown(1, 1);
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap bitmap= null;
    if (_strRealUrlRoot == null) {
      // Resolved once; if it stays null every call returns null without connecting.
      _strRealUrlRoot= RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
      if (_strRealUrlRoot != null)
        _strRealUrlRoot= WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
    }

    if (_strRealUrlRoot == null)
      bitmap= null;
    else if (!bIsVisible) {
      // A hidden view drops the live socket and falls back to the parent's method.
      lostFocus();
      bitmap= super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    }
    else {
      try {
        if (_s == null) {
          if (_bufAudio == null)
            _bufAudio= ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(AUDIO_SIZE);
          if (!isCodecInited())
            setCodec(0, 0);

          // Reset for a fresh connection so leftovers from a closed stream are not mixed into the
          // new one.
          _bufVideoOffset= 0;
          _iLastTimestamp= 0;
          _bufAudioOffset= 0;
          _audioEncoding= null;
          _bSkipPFramesIfAudioOn= !isOptionSet(32L);
          // Stream number from the camera instance, 2 when it does not parse.
          int iStream= StringUtils.toint(m_strCamInstance, 2);
          String strRequestParams= "Cseq: 1\r\n" +
                                   "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";

          StringBuilder bufRequest= new StringBuilder();
          bufRequest.append("GET ").append(_strRealUrlRoot).append(String.format(URL_PATH_VIDEO, iStream)).append(" HTTP/1.1\r\n");
          bufRequest.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
          bufRequest.append("Connection: Keep-Alive\r\n");
          bufRequest.append("Cache-Control: no-cache\r\n");
          bufRequest.append("Authorization: ").append(getUsername()).append(" ").append(getPassword()).append("\r\n");
          // The length counts the characters of the two transport lines that follow the blank line
          // as the body.
          bufRequest.append("Content-Length: ").append(strRequestParams.length()).append("\r\n");
          bufRequest.append("\r\n");
          bufRequest.append(strRequestParams);

          _s= WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
          InputStream is= _s.getInputStream();
          OutputStream os= _s.getOutputStream();
          os.write(bufRequest.toString().getBytes());

          // Any early return leaves bitmap null, so the finally block closes the socket.
          int iStatusCode= WebCamUtils.readStatusCode(is);
          if (iStatusCode != 200)
            return null;
          String strResponseHeaders= WebCamUtils.readResponseHeaders(is);
          if (strResponseHeaders == null)
            return null;
          // A second header block follows the HTTP headers; the codec is chosen from it.
          String strRtspHeaders= WebCamUtils.readResponseHeaders(is);
          if (strRtspHeaders == null)
            return null;
          if (!isCodecInited()) {
            if (StringUtils.contains(strRtspHeaders, "H265"))
              setCodec(4, 0);
            else
              setCodec(0, 0);
          }
        }

        if (_s != null) {
          InputStream is= _s.getInputStream();
          ByteBuffer bbVideo= getVideoByteBuffer(VIDEO_SIZE);
          byte[] bufVideo= bbVideo.array();
          byte[] buf= ResourceUtils.getReadBuf();
          byte[] bufAudio= _bufAudio.array();
          // Up to 1000 packets per call; a skipped frame resets the count, and the loop stops at
          // the first decoded bitmap.
          for (int iTry= 0, iMaxTries= 1000; iTry < iMaxTries && !Thread.currentThread().isInterrupted(); iTry++) {
            // interleaved header: '$', channel, reserved, then 4-byte big endian length
            int iRead= ResourceUtils.readIntoBuffer(is, buf, 0, 8);
            if (iRead < 8 || buf[0] != '$' || buf[1] != 0)
              break;
            // The length covers the 12-byte RTP header too, e.g. 1412 leaves 1400 payload bytes.
            int iPacketLength= ByteUtils.convert4BytesBigEndianToInt(buf, 4) - 12;
            if (iPacketLength < 0)
              break;
            // RTP header: low 7 bits of byte 1 are the payload type, bytes 4–7 the timestamp.
            ResourceUtils.readIntoBuffer(is, buf, 0, 12);
            int iPayloadType= buf[1];
            iPayloadType&= 0x7f;
            int iTimestamp= ByteUtils.convert4BytesBigEndianToInt(buf, 4);
            // A video packet with a new timestamp closes the buffered frame; it is decoded before
            // the new payload is stored, so the new packet starts at offset 0.
            if (_bufVideoOffset > 0 && (iPayloadType == 96 || iPayloadType == 49) && _iLastTimestamp != iTimestamp) {
              // drop P-frames while the microphone is on and restart the try count
              if (_bSkipPFramesIfAudioOn && (bufVideo[4] == 97 || bufVideo[4] == 2) && isMicrophoneOn())
                iTry= -1;
              else
                bitmap= decodeVideoFrame(bbVideo, 0, _bufVideoOffset, iScreenWidth, iScreenHeight);
              _bufVideoOffset= 0;
            }

            if (iPayloadType == 97 || iPayloadType == 8) {
              if (_audioEncoding == null) {
                if (iPayloadType == 97)
                  _audioEncoding= AudioPushBlocks.ENCODING.G726_16K_LEFT;
                else if (iPayloadType == 8)
                  _audioEncoding= AudioPushBlocks.ENCODING.G711a;
              }
              // skip 4 more header bytes before the audio payload
              iRead= ResourceUtils.skipBytes(is, 4);
              if (iRead < 4)
                return null;
              // The payload length now excludes the 4 skipped bytes.
              iPacketLength= iPacketLength - iRead;
              if (iPacketLength < 0 || iPacketLength > bufAudio.length - _bufAudioOffset)
                return null;
              iRead= ResourceUtils.readIntoBuffer(is, bufAudio, _bufAudioOffset, iPacketLength);
              if (iRead < iPacketLength)
                return null;
              _bufAudioOffset+= iRead;
              // Flush threshold: with 240-byte payloads the offset goes 240, 480, 720, and the
              // third packet pushes all 720 bytes.
              if (_bufAudioOffset > 682) {
                if (_audio != null) {
                  synchronized (_audioLock) {
                    // Checked again while holding _audioLock before the block is pushed.
                    if (_audio != null)
                      ((AudioPushBlocks)_audio).addPlaybackBlock(bufAudio, 0, _bufAudioOffset);
                  }
                }
                _bufAudioOffset= 0;
              }
            }
            else if (iPayloadType == 96 || iPayloadType == 49) {
              // Overflow guard; the frame is not truncated, the call just fails.
              if (iPacketLength > bufVideo.length - _bufVideoOffset)
                return null;
              iRead= ResourceUtils.readIntoBuffer(is, bufVideo, _bufVideoOffset, iPacketLength);
              if (iRead < iPacketLength)
                return null;
              _bufVideoOffset+= iRead;
              _iLastTimestamp= iTimestamp;
            }
            else
              ResourceUtils.skipBytes(is, iPacketLength);

            if (bitmap != null)
              break;
          }
        }
      }
      catch (OutOfMemoryError e) {
        // The cache is cleared so later frames have room to decode.
        LastBitmapCache.clearCache();
        System.gc();
        Log.e(TAG,"OutOfMemoryError", e);
      }
      catch (Exception e) {
        Log.d(TAG,"failed to get frame", e);
      }
      finally {
        // On failure or a hidden view the stream is torn down; the next visible call reconnects.
        if (bitmap == null || !bIsVisible) {
          disconnect();
          bitmap= null;
        }
      }
    }

    return bitmap;
  }


  void disconnect() {
    CloseUtils.close(_s);
    _s= null;
  }

  @Override
  public void lostFocus() {
    disconnect();
  }

  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    // True so hidden views use the parent's getBitmap.
    return true;
  }

  @Override
  public AudioStub createAudio() {
    AudioPushBlocks audio= null;
    if (_audioEncoding != null) {
      // Recording is delegated to a RecordPart built from the same root and credentials.
      audio= new AudioPushBlocks(_audioEncoding, AUDIO_SIZE);
      RecordPart recordPart= new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audio);
      audio.setRecordOnlyDelegate(recordPart);
    }
    return audio;
  }


  public static class CameraProvider extends CameraTalosIPCameraH264.CameraProvider {
    public CameraProvider(String strCategory, String strModel)  {
    	super(strCategory, strModel, CAPABILITIES);
    }
  }
}
