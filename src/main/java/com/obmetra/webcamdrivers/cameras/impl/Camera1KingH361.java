/*
 * Connects to the camera over a custom TCP protocol, shows its video frames and passes on its
 * audio, and sends pan, zoom, preset and relay commands. getBitmap opens all connections on first
 * use. It opens a logged-in control socket, a video socket and an audio socket on the configured
 * port, then a second control socket on the next port. Every handshake sends a fixed byte
 * template, and most check that the reply starts with 120, -74 like the templates. Each later call
 * reads one frame and drains some audio into the stub made by createAudio. PTZ and relay calls
 * write patched templates on the first control socket, so they only work after getBitmap has
 * connected; any failure calls lostFocus, which closes everything so the next frame starts again
 * from login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class Camera1KingH361 extends CameraInterface.Stub {
    
    public static final String CAMERA_1KING_H361 = "1King H361";
    public static final String CAMERA_3RDEYE_NC6200 = "3rd Eye NC6200";
    

    /**
     * Registers the model with a custom-port protocol, a default port of 3000, and a user-facing
     * note built from the label and port getters.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Data Transfer Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public String getComment() {
            return "Must use MJPEG coding in camera settings for stream 1. Default " + this.getPortLabel() + " is "+getDefaultPort()+". Will not work if also logged in using active-x browser.";
        }
    }

    final static String TAG = Camera1KingH361.class.getSimpleName();
    /**
     * Passed unchanged to the provider base class.
     */
    final static int CAPABILITIES = 4877;
    /**
     * Used when the camera URL has no port and as the port probed by canConnect.
     */
    final static int DEFAULT_PORT = 3000;
    /**
     * Passed to the frame reader as the marker that bounds each frame in the video stream.
     */
    final static byte[] END_MARKER = "MJPG".getBytes();
    /**
     * All templates below are built once in the static initializer. They are only ever copied into
     * a working buffer before patching, so the arrays themselves stay unchanged.
     */
    final static byte[] CONTROL_LOGIN_BLOCK;
    final static byte[] VIDEO_WELCOME_BLOCK ;
    final static byte[] AUDIO_WELCOME_BLOCK;
    final static byte[] CONTROL2_LOGIN_BLOCK ;
    final static byte[] CONTROL_PTZ;
    final static byte[] CONTROL_RELAY;


    /**
     * Order sets the index mapping used by getExtraButtonLabel; extraButtonKeyDown turns each
     * label into a PTZ command.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP
    };

    static {
        // An 88-byte login template; unset bytes are zero, so bytes 48–57 and 61–75 are blank
        // where the username and password are patched in.
        CONTROL_LOGIN_BLOCK = new byte[88];
        CONTROL_LOGIN_BLOCK[0] = 120;
        CONTROL_LOGIN_BLOCK[1] = -74;
        CONTROL_LOGIN_BLOCK[2] = 58;
        CONTROL_LOGIN_BLOCK[3] = 18;
        CONTROL_LOGIN_BLOCK[4] = 118;
        CONTROL_LOGIN_BLOCK[5] = 105;
        CONTROL_LOGIN_BLOCK[6] = 100;
        CONTROL_LOGIN_BLOCK[7] = 101;
        CONTROL_LOGIN_BLOCK[8] = 111;
        CONTROL_LOGIN_BLOCK[9] = 32;
        CONTROL_LOGIN_BLOCK[10] = 115;
        CONTROL_LOGIN_BLOCK[11] = 101;
        CONTROL_LOGIN_BLOCK[12] = 114;
        CONTROL_LOGIN_BLOCK[13] = 118;
        CONTROL_LOGIN_BLOCK[14] = 101;
        CONTROL_LOGIN_BLOCK[15] = 114;
        CONTROL_LOGIN_BLOCK[20] = 20;
        CONTROL_LOGIN_BLOCK[21] = -5;
        CONTROL_LOGIN_BLOCK[22] = 7;
        CONTROL_LOGIN_BLOCK[23] = 8;
        CONTROL_LOGIN_BLOCK[24] = -106;
        CONTROL_LOGIN_BLOCK[25] = -1;
        CONTROL_LOGIN_BLOCK[26] = 62;
        CONTROL_LOGIN_BLOCK[27] = 114;
        CONTROL_LOGIN_BLOCK[28] = 1;
        CONTROL_LOGIN_BLOCK[30] = 124;
        CONTROL_LOGIN_BLOCK[31] = 43;
        CONTROL_LOGIN_BLOCK[32] = 26;
        CONTROL_LOGIN_BLOCK[33] = 18;
        CONTROL_LOGIN_BLOCK[34] = -72;
        CONTROL_LOGIN_BLOCK[35] = 11;
        CONTROL_LOGIN_BLOCK[40] = 40;
        CONTROL_LOGIN_BLOCK[44] = 33;
        CONTROL_LOGIN_BLOCK[45] = -45;
        CONTROL_LOGIN_BLOCK[46] = 108;
        CONTROL_LOGIN_BLOCK[47] = -121;
        CONTROL_LOGIN_BLOCK[58] = 115;
        CONTROL_LOGIN_BLOCK[59] = 101;
        CONTROL_LOGIN_BLOCK[60] = 3;
        CONTROL_LOGIN_BLOCK[76] = -4;
        CONTROL_LOGIN_BLOCK[77] = -6;
        CONTROL_LOGIN_BLOCK[78] = 7;
        CONTROL_LOGIN_BLOCK[79] = 8;
        CONTROL_LOGIN_BLOCK[80] = 69;
        CONTROL_LOGIN_BLOCK[81] = -99;
        CONTROL_LOGIN_BLOCK[82] = 115;
        CONTROL_LOGIN_BLOCK[83] = 118;
        CONTROL_LOGIN_BLOCK[86] = -128;
        
        // The video and audio welcome blocks are the same 56 bytes except bytes 30–31 and byte 52;
        // sending the wrong one on a data socket changes what that socket carries.
        VIDEO_WELCOME_BLOCK = new byte[]{
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0xFE,(byte)0xFF,(byte)0xFF,(byte)0xFF,
            (byte)0x3F,(byte)0x42,(byte)0x58,(byte)0x76,(byte)0xD7,(byte)0xAB,(byte)0xA8,(byte)0x07,
            (byte)0x08,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00,
            (byte)0x01,(byte)0x10,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x00,(byte)0x07,(byte)0x08,
            (byte)0x04,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x08,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xD3,(byte)0x6C,(byte)0x87,
            (byte)0x4A,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00
        };

        AUDIO_WELCOME_BLOCK = new byte[]{
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0xFE,(byte)0xFF,(byte)0xFF,(byte)0xFF,
            (byte)0x3F,(byte)0x42,(byte)0x58,(byte)0x76,(byte)0xD7,(byte)0xAB,(byte)0xA8,(byte)0x07,
            (byte)0x08,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00,
            (byte)0x01,(byte)0x10,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x04,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x08,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xD3,(byte)0x6C,(byte)0x87,
            (byte)0x4A,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x00,(byte)0x00,(byte)0x00
        };

        // A 104-byte login template for the second control socket; credentials are patched at
        // offsets 20, 28 and 48.
        CONTROL2_LOGIN_BLOCK = new byte[]{
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0x76,(byte)0x69,(byte)0x64,(byte)0x65,
            (byte)0x6F,(byte)0x20,(byte)0x73,(byte)0x65,(byte)0x72,(byte)0x76,(byte)0x65,(byte)0x72,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x80,(byte)0x00,
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0x76,(byte)0x69,(byte)0x64,(byte)0x65,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x14,(byte)0xFB,(byte)0x07,(byte)0x08,
            (byte)0x96,(byte)0xFF,(byte)0x3E,(byte)0x72,(byte)0x78,(byte)0x00,(byte)0x01,(byte)0x00,
            (byte)0x1A,(byte)0x12,(byte)0xB8,(byte)0x0B,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x10,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xD3,(byte)0x6C,(byte)0x87,
            (byte)0x03,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x4A,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB8,(byte)0x0B,(byte)0xB8,(byte)0x0B
        };

        // A 48-byte PTZ template; sendPtzCommand overwrites byte 30 with the command and byte 32
        // with its parameter.
        CONTROL_PTZ = new byte[] {
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0xE8,(byte)0x05,(byte)0x00,(byte)0x00,
            (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0xE8,(byte)0x73,(byte)0x93,(byte)0x0B,(byte)0x50,(byte)0x99,(byte)0x9A,(byte)0x05,
            (byte)0x48,(byte)0x11,(byte)0xF1,(byte)0x76,(byte)0x06,(byte)0x00,(byte)0x01,(byte)0x00,
            (byte)0x05,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xD3,(byte)0x6C,(byte)0x87
        };

        // A 48-byte relay template; setRelay overwrites byte 30 with 1 or 0.
        CONTROL_RELAY = new byte[] {
            (byte)0x78,(byte)0xB6,(byte)0x3A,(byte)0x12,(byte)0xE8,(byte)0x71,(byte)0x93,(byte)0x0B,
            (byte)0xB8,(byte)0x14,(byte)0x3A,(byte)0x08,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xE8,(byte)0x71,(byte)0x93,(byte)0x0B,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x08,(byte)0x00,(byte)0x01,(byte)0x00,
            (byte)0xFC,(byte)0x9A,(byte)0x9A,(byte)0x05,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x21,(byte)0xD3,(byte)0x6C,(byte)0x87
        };

    }
    
    
    
    
    /**
     * The video socket, whose streams isData (buffered when needed) and osData are kept for frame
     * reads.
     */
    Socket _sData ;
    InputStream isData ;
    OutputStream osData;
    /**
     * The audio socket, drained after each frame.
     */
    Socket _sData2;
    /**
     * The second control socket on port + 1, opened only as part of the handshake.
     */
    Socket _sControl2;
    /**
     * The first control socket; it also serves as the "connected" flag that getBitmap and the
     * command methods test.
     */
    Socket _sControl;
    /**
     * Set by createAudio; when non-null, getBitmap feeds audio blocks into it.
     */
    AudioPushBlocks _lastAudioStub;
    

    public Camera1KingH361(CameraProviderInterface cp, String strExtra,
            String strUsername, String strPassword) {
        super(cp, strExtra, strUsername, strPassword);
    }

    /**
     * Closes streams before sockets and nulls every socket so the next getBitmap runs the full
     * handshake again; dropping the audio stub stops audio feeding until createAudio is called
     * again.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(isData);
        CloseUtils.close(osData);
        CloseUtils.close(_sData);
        _sData = null;

        CloseUtils.close(_sData2);
        _sData2 = null;

        CloseUtils.close(_sControl);
        _sControl = null;

        CloseUtils.close(_sControl2);
        _sControl2 = null;

        _lastAudioStub = null;
    }


    /**
     * Each call returns one frame, or null after tearing down all connections. The first call, or
     * the first after lostFocus, also runs the four-socket handshake on the same buffer, which
     * each read overwrites.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
            boolean bIsFocused) {

        Bitmap bitmap = null;
        try {
            if (_sControl == null) {
                URL url = new URL(m_strUrlRoot);
                String strIp = url.getHost();
                int iPort = url.getPort();
                if (iPort < 0 )
                    iPort = DEFAULT_PORT;

                _sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isControl =_sControl.getInputStream();
                OutputStream osControl =_sControl.getOutputStream();

                // login block: username at offset 48, password at offset 68
                byte[] buf = ResourceUtils.getReadBuf();
                // The template is copied into the working buffer first so the credentials can be
                // patched without touching the static array.
                System.arraycopy(CONTROL_LOGIN_BLOCK, 0, buf, 0, CONTROL_LOGIN_BLOCK.length);
                byte pbPass[] = getUsername().getBytes();
                System.arraycopy(pbPass, 0, buf, 48, pbPass.length);
                pbPass = getPassword().getBytes();
                System.arraycopy(pbPass, 0, buf, 68, pbPass.length);

                // Only the 88 template bytes are sent; the rest of the buffer is ignored.
                osControl.write(buf, 0, CONTROL_LOGIN_BLOCK.length);
                int n = isControl.read(buf);

                // Login counts as accepted only if the reply is at least 56 bytes, starts with
                // 120, -74, and has a nonzero byte 40. Returning null here still runs the finally
                // block, which closes the half-open connections.
                if (n < 56 || buf[0] != 120 || buf[1] != -74 || buf[40] == 0) {
                    return null;
                }

                _sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                isData = _sData.getInputStream();
                // The wrapper makes sure the stream given to readBitmapFromInputStream supports
                // mark/reset.
                if (!isData.markSupported()) {
                    isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
                }
                osData = _sData.getOutputStream();
                osData.write(VIDEO_WELCOME_BLOCK);
                n = isData.read(buf);

                // The video and audio sockets each need a reply of at least 48 bytes with the 120,
                // -74 prefix before setup continues.
                if (n < 48 || buf[0] != 120 || buf[1] != -74) {
                    return null;
                }


                _sData2 = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isData2 = _sData2.getInputStream();
                OutputStream osData2 = _sData2.getOutputStream();
                osData2.write(AUDIO_WELCOME_BLOCK);
                n = isData2.read(buf);
                if (n < 48 || buf[0] != 120 || buf[1] != -74) {
                    return null;
                }

                // second control connection on the next port
                _sControl2 = WebCamUtils.createSocketAndConnect(strIp, iPort + 1, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                Socket sControl2 = new Socket();
                InputStream isControl2 =_sControl2.getInputStream();
                OutputStream osControl2 =_sControl2.getOutputStream();

                // The buffer still holds the last audio reply, so the second login template is
                // copied over it before the credentials are patched.
                System.arraycopy(CONTROL2_LOGIN_BLOCK, 0, buf, 0, CONTROL2_LOGIN_BLOCK.length);
                pbPass = getUsername().getBytes();
                System.arraycopy(pbPass, 0, buf, 28, pbPass.length);
                pbPass = getPassword().getBytes();
                // The password is written twice after the username at 28: at offset 20, limited to
                // the 8 bytes before the username, and in full at 48.
                System.arraycopy(pbPass, 0, buf, 20, Math.min(pbPass.length, 28 - 20));
                System.arraycopy(pbPass, 0, buf, 48, pbPass.length);

                osControl2.write(buf, 0, CONTROL2_LOGIN_BLOCK.length);
                n = isControl2.read(buf);

                // Unlike the earlier steps, only end of stream rejects this reply; its content is
                // not checked.
                if (n < 0) {
                    lostFocus();
                    return null;
                }
            }

            // Skipped only if the handshake above did not finish, which has already returned null.
            if (_sData != null) {
                int iScaleDown = this.getScaleState().getScaleDown(bIsFocused);

                // The scale-down factor depends on whether the view is focused, so unfocused tiles
                // can be decoded smaller.
                bitmap = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);

                // drain pending audio, passing it to the audio stub if one exists
                if (_sData2 != null && _sData2.getInputStream().available() > 512) {
                    // Without a stub, 512 pending bytes are thrown away per frame so the audio
                    // backlog does not grow. With a stub, 32 bytes are skipped and 480 read, which
                    // also totals 512 per frame.
                    if (_lastAudioStub == null) {
                        long lSkip = ResourceUtils.skipBytes(_sData2.getInputStream(), 512);
                    } else {
                        long lSkip = ResourceUtils.skipBytes(_sData2.getInputStream(), 32);
                        byte[] buf = _lastAudioStub.getPlaybackInBuf();
                        int iBlockSize = 480;
                        int n = ResourceUtils.readIntoBuffer(
                                _sData2.getInputStream(), buf, 0, iBlockSize);
                        // A short read drops the block instead of playing partial audio.
                        if (n==iBlockSize) {
                            _lastAudioStub.addPlaybackBlock(buf, 0, iBlockSize);
                        }
                    }

                }
            }

        } catch (Exception e) {
            Log.d(TAG, "failed to get h361 mjpeg", e);

        } finally {

            // Covers handshake rejections, exceptions and frames the reader could not produce, so
            // any failure leads to a full reconnect on the next call.
            if (bitmap == null) {
                lostFocus();
            }
        }

        return bitmap;
    }

    /**
     * Returns false when getBitmap has not connected the control socket, or when the write throws,
     * in which case the exception is discarded. True means only that the bytes were written, not
     * that the camera acted on them.
     */
    boolean sendPtzCommand(byte cmd, byte param) {
            boolean bResult = false;
            if (_sControl != null) {
                byte[] buf = ResourceUtils.getReadBuf();
                System.arraycopy(CONTROL_PTZ, 0, buf, 0, CONTROL_PTZ.length);
                buf[30] = cmd ;
                buf[32] = param ;
                try {
                    OutputStream osControl =_sControl.getOutputStream();
                    osControl.write(buf, 0, CONTROL_PTZ.length);
                    bResult = true;
                } catch (Exception e) {

                }
            }
        return bResult;
    }


    @Override
    public boolean gotoPreset(int iPreset) {
        // Preset numbers go in the parameter byte, so the cast keeps only the low 8 bits; for
        // example, preset 300 is sent as 44.
        return sendPtzCommand((byte)(10), (byte)iPreset);
    }

    @Override
    public boolean panKeyDown(PanDirection arrow) {
        // Directions are Left 0, Right 1, Up 2, Down 3, always with parameter 5; any other
        // direction leaves command 0.
        byte command=(byte)0;
        switch (arrow) {
        case Left:
            command=0;
            break;
        case Right:
            command=1;
            break;
        case Up:
            command=2;
            break;
        case Down:
            command=3;
            break;
        }
        // The send is wrapped in downCmdStart and downCmdEnd, with the send result passed to
        // downCmdEnd.
        downCmdStart();
        boolean success = sendPtzCommand(command, (byte)(0x05));
        downCmdEnd(success);
        return success;
    }


    @Override
    public boolean panKeyUp(PanDirection arrow) {
        // Stop codes are each 14 above the matching start code in panKeyDown (0→14 … 3→17).
        byte command=(byte)0;
        switch (arrow) {
        case Left:
            command=14;
            break;
        case Right:
            command=15;
            break;
        case Up:
            command=16;
            break;
        case Down:
            command=17;
            break;
        }

        // upCmdStart(200) is called before the stop command is sent; unlike the key-down path,
        // there is no matching end call.
        upCmdStart(200);
        return sendPtzCommand(command, (byte)(0x05));
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        // Zoom in sends 9 and zoom out sends 8, with the same parameter 5 used for panning.
        byte command=(byte)0;
        switch (zoom) {
        case IN:
            command=9;
            break;
        case OUT:
            command=8;
            break;
        }

        downCmdStart();
        boolean success =  sendPtzCommand(command , (byte)(0x05));
        downCmdEnd(success);
        return success;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        byte command=(byte)0;
        switch (zoom) {
        case IN:
            command=23;
            break;
        case OUT:
            command=22;
            break;
        }

        // The stop codes 23 and 22 are again 14 above the start codes 9 and 8.
        upCmdStart(200);
        return sendPtzCommand(command , (byte)(0x05));
    }


    @Override
    public boolean setRelay(int iIndex, boolean val) {
        // Works like sendPtzCommand but with the relay template; it writes only when the control
        // socket is open, and a write exception returns false.
        boolean b = false;
        if (_sControl != null) {
            byte[] buf = ResourceUtils.getReadBuf();
            System.arraycopy(CONTROL_RELAY, 0, buf, 0, CONTROL_RELAY.length);
            buf[30] = val ?(byte)1:(byte)0 ;
            try {
                OutputStream osControl =_sControl.getOutputStream();
                osControl.write(buf, 0, CONTROL_RELAY.length);
                b = true;
            } catch (Exception e) {

            }
        }


        return b;
    }

    @Override
    public AudioStub createAudio() {
        // Each call replaces the stub that getBitmap feeds, so only the newest stub gets audio
        // blocks.
        _lastAudioStub =  new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
        return _lastAudioStub;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bResult = false;

        // PATROL sends command 12 and STOP sends 32, both with parameter 0; any other label
        // returns false without sending.
        switch (extra) {
        case PATROL:
            bResult = sendPtzCommand((byte)12, (byte)0);
            break;
        case STOP:
            bResult = sendPtzCommand((byte)32, (byte)0);
            break;
        }
        return bResult;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes only the fixed default port, not the port configured in the camera URL.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }
}
