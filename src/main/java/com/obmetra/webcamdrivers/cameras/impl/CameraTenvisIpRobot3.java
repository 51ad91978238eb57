/*
 * Drives a camera reached over HTTP. Video frames come from the inherited ffmpeg path when it has
 * one, otherwise from an HTTP snapshot in the background or a kept MJPEG connection in the
 * foreground. Microphone audio is sent to the camera over UDP. The MJPEG socket, its stream and
 * its boundary marker persist between getBitmap calls until lostFocus releases them, so the next
 * visible call reconnects. Talk-back runs through repeated recordSocketPlay calls: the first sets
 * up recorder and socket, each sends one A-law packet behind a fixed text header, recordSocketStop
 * closes only the socket and recordAudioDispose releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraTenvisIpRobot3 extends CameraShixin109HRtsp
{
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModelPrefix)
        {
            super(strCategory, strModelPrefix, CAPABILITIES);
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }
    }

    /**
     * Text header put in front of every talk-back payload. Its Content-Length of 480 matches
     * PACKET_BYTE_SIZE, and being ASCII its character length equals its byte length, which
     * recordSocketPlay uses as the payload offset.
     */
    static final String AUDIO_HEADER = "CMD playaudio CTP/1.0\r\nContent-Length: 480\r\n\r\n";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-31HRW3A0Z3R1", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("SA Technology", "SA Technology SAT-2100", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam E7839WI", CAMERA_TENVIS_IPROBOT3) };
    }

    public static final String CAMERA_TENVIS_IPROBOT3 = "Tenvis IPROBOT3";
    static final int CAPABILITIES = 20765;

    /**
     * Both templates take username, password and stream number in that order; getBitmap fills them
     * with Uri-encoded credentials so special characters survive in the query string.
     */
    static final String URL_PATH_MJPEG = "/pushpic?username=%1$s&userpwd=%2$s&strm=%3$d";
    static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";

    /**
     * MJPEG connection state shared by getBitmap and lostFocus; a null _s makes the next visible
     * getBitmap open a new connection and fetch a new boundary marker.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;

    public CameraTenvisIpRobot3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Returns null when no redirect root can be resolved or when no source produced a frame; a
     * root found once is cached in _strRealUrlRoot and not looked up again.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap output = null;

        // resolve redirected url root
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

        if (_strRealUrlRoot != null)
        {
            // super version can be RTSP
            setup();

            output = getLastFrameFromAudioFfmpeg();

            // if not, then do it ourselves
            if (output == null)
            {
                // if background, then only snapshot for now
                if (!bIsVisible)
                {
                    // Drops any open MJPEG stream so a background camera keeps no connection
                    // between snapshots.
                    lostFocus(); // close MJPEG

                    // Background snapshots always request stream 2, whatever m_strCamInstance
                    // holds.
                    int iCamInstance = 2;
                    String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, Uri.encode(getUsername()), Uri.encode(getPassword()), iCamInstance);
                    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                    output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
                }
                // resume MJPEG
                else
                {
                    if (_s == null)
                    {
                        // mobile id is 2
                        int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
                        // The stream number is one less than m_strCamInstance, with 2 as the toint
                        // fallback, so an unset instance requests strm=1.
                        String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, Uri.encode(getUsername()), Uri.encode(getPassword()), iCamInstance);
                        try
                        {
                            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
                                    null, true);
                            _is = _s.getInputStream();

                            List<Header> headers = _s.getResponseHeadersMap();
                            // The frame boundary is taken from the response headers, with
                            // END_MARKER_BINARY passed in alongside them, and kept for every later
                            // read on this connection.
                            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
                        } catch (Exception e)
                        {
                            Log.d(TAG, "create mjpeg connection failed", e);
                        }
                    }

                    if (_s != null)
                    {
                        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                        try
                        {
                            // A read error is swallowed and leaves output null, which closes the
                            // connection just below so the next call reconnects.
                            output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                        } catch (Exception e)
                        {
                        }

                        // close if don't have frame,
                        if ((output == null || Thread.currentThread().isInterrupted()) && bIsVisible)
                            lostFocus();
                    }
                }
            }
        }

        return output;
    }

    /**
     * Closes the stream before the socket response and nulls both, so getBitmap builds a fresh
     * MJPEG connection next time.
     */
    @Override
    public void lostFocus()
    {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    /**
     * Builds the ffmpeg source from _strRealUrlRoot, so getBitmap must already have resolved that
     * root. With option 32 set only the /0/audio path is used; otherwise the /0/av path also
     * carries video and is numbered like the MJPEG stream, so the default instance 2 gives /0/av1.
     */
    @Override
    public AudioStub createAudio()
    {
        AudioFfmpeg output;

        // audio only
        if (isOptionSet(32))
        {
            String strUrl = _strRealUrlRoot + "/0/audio";
            output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
            output.setRecordOnlyDelegate(this);
        } else
        // audio and video
        {
            int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
            String strUrl = _strRealUrlRoot + String.format("/0/av%1$d", iCamInstance);
            output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
            output.setRetrieveVideo(true);
            output.setRecordOnlyDelegate(this);
        }

        return output;
    }

    /**
     * Talk-back state created lazily by recordSocketPlay and reused across calls; _bufUdp and
     * _packetUdp are built once and keep the header bytes, so each send overwrites only the
     * payload.
     */
    DatagramSocket _recordSocket = null;
    AudioRecord _record = null;
    NativeLib _recordNativeLib;
    short[] _record_in_buf;
    int _recMinSize;
    byte[] _record_out_buf;
    byte[] _bufUdp;
    static final int PACKET_BYTE_SIZE = 480;
    DatagramPacket _packetUdp;

    /**
     * Sends at most one packet per call and returns true, or false when the recorder cannot be
     * initialised. Socket setup happens on the first call and again after each recordSocketStop;
     * the recorder is reused until recordAudioDispose.
     */
    @Override
    public boolean recordSocketPlay() throws Exception
    {
        boolean bResult = true;
        if (_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();
        if (_recordSocket == null)
        {
            // 8 kHz mono 16-bit
            if (_record == null)
            {
                _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Keeps the recorder buffer at least one packet long so a full 480-sample packet
                // always fits in the input and output buffers.
                _recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                // On failed initialisation the recorder is released and left null, and the socket
                // is never opened, so the next call retries from scratch.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED)
                {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }
            URL url = new URL(_strRealUrlRoot);
            String strIp = url.getHost();
            boolean bSsl = url.getProtocol().startsWith("https");
            int iPort = url.getPort();
            if (iPort < 0)
                iPort = bSsl ? 443 : 80;

            // send header as well in 1 packet
            InetAddress inetAddress = InetAddress.getByName(strIp);
            if (_bufUdp == null)
            {
                _bufUdp = new byte[AUDIO_HEADER.length() + PACKET_BYTE_SIZE];
                byte[] bytesHeader = AUDIO_HEADER.getBytes();
                System.arraycopy(bytesHeader, 0, _bufUdp, 0, bytesHeader.length);
                _packetUdp = new DatagramPacket(_bufUdp, _bufUdp.length, inetAddress, iPort);
            }
            // A new socket is opened after every recordSocketStop, while the reused packet keeps
            // the address resolved when it was first built.
            _recordSocket = new DatagramSocket();
            _recordSocket.connect(inetAddress, iPort);
        }

        // read one packet of samples
        int iRemaining = PACKET_BYTE_SIZE;
        // Reads until 480 samples are gathered, a read fails, or both microphone and speaker are
        // off, so fewer samples than a full packet may be sent.
        int iSamples = 0;
        do
        {
            int iRead = iRemaining - iSamples;
            iRead = _record.read(_record_in_buf, iSamples, iRead);
            if (iRead < 0)
            {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }
            iSamples += iRead;
        } while (iSamples < PACKET_BYTE_SIZE && (isMicrophoneOn() || isSpeakerOn()));

        // update the buffer
        if (iSamples > 0)
        {
            // G.711 A-law gives one byte per 16-bit sample, so iSamples samples become iSamples
            // bytes written right after the header; 480 samples fill the packet exactly.
            _recordNativeLib.g711_linear2alawBlock(_record_in_buf, iSamples, _record_out_buf);
            System.arraycopy(_record_out_buf, 0, _bufUdp, AUDIO_HEADER.length(), iSamples);
            _recordSocket.send(_packetUdp);
        }

        return bResult;
    }

    /**
     * Closes only the socket; the recorder keeps capturing until recordAudioDispose.
     */
    @Override
    public void recordSocketStop()
    {
        if (_recordSocket != null)
        {
            _recordSocket.disconnect();
            _recordSocket.close();
            _recordSocket = null;
        }
    }

    /**
     * Exceptions from stop or release are ignored so the recorder reference is always cleared.
     */
    @Override
    public void recordAudioDispose()
    {
        if (_record != null)
        {
            try
            {
                _record.stop();
                _record.release();
            } catch (Exception e)
            {
            }
            _record = null;
        }
    }

    /**
     * True because getBitmap takes single snapshots when hidden and streams MJPEG when visible.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

}
