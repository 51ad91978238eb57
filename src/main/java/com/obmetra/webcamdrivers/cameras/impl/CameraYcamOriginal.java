/*
 * Drives a camera that sends one HTTP stream of interleaved video and audio packets, each behind a
 * fixed 32-byte header. getBitmap keeps the socket open across calls and reads packets through
 * getDataPacket until a video packet decodes into a bitmap. Audio packets met along the way are
 * pushed into the G.726 playback object made by createAudio. The socket field is shared state: it
 * is reused only after a frame decodes while the view is visible. In every other case disconnect
 * closes it, and lostFocus closes it too.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraYcamOriginal extends CameraStubMpeg4 {
    public static final String CAMERA_SHARX_ORIGINAL = "Sharx SCNC-2601";
    public static final String CAMERA_YCAM_ORIGINAL = "Y-Cam Original";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Set G.726 audio to 32kbps in camera settings.";
        }
    }

    final static int CAPABILITIES = 4097;
    static final String URL_PATH_VIDEO = "/stream.av";
    /**
     * This is the capacity requested for the video buffer. getDataPacket rejects a payload that
     * would not fit with -9.
     */
    final static int PACKET_SIZE = 100 * 1024;

    public CameraYcamOriginal(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword) {
        super(prov, strUrlRoot, strUsername, strPassword);
    }

    // reads a 32 byte header (type in bytes 0-1, length in bytes 4-5) followed by the payload
    int getDataPacket(InputStream is, byte[] bufSrc, int iByteOffset, Ptr<Integer> pType) throws IOException {
        // Returns the payload length, or -2 for a short header or one whose bytes 2-3 are not
        // zero, or -9 when the payload would overrun bufSrc. The header goes into a separate
        // scratch buffer, so it never lands in bufSrc.
        byte[] buf = ResourceUtils.getReadBuf();
        int iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
        int iBytesExpected = 32;

        if (iBytesRead < iBytesExpected || (buf[2] != 0) || (buf[3] != 0))
            iBytesRead = -2;

        else {
            // Both fields are little-endian 16-bit values. For example, bytes 0x00 0x10 at
            // positions 4-5 give a 4096-byte payload, and bytes 0x50 0x01 at positions 0-1 give
            // type 0x150, which is audio.
            int iBlockSize = (buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8);
            int iType = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
            pType.set(iType);

            iBytesRead = iBlockSize;
            if (iByteOffset + iBytesRead > bufSrc.length)
                iBytesRead = -9;
            else
                iBytesRead = ResourceUtils.readIntoBuffer(is, bufSrc, iByteOffset, iBytesRead);
        }

        return iBytesRead;
    }

    /**
     * The open stream connection, kept between getBitmap calls. A null value makes the next call
     * reconnect.
     */
    WebCamUtils.CreateSocketResponse s = null;
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Stays true unless a frame decodes, so any exception, bad packet or exhausted packet
        // limit closes the socket in the finally block.
        boolean bForceDisconnect = true;
        Bitmap output = null;

        InputStream isRetrieveVideo = null;
        try {
            // This loop body runs at most once: the break at its end always exits, and the earlier
            // break fires when no socket exists.
            for (;;) {

                if (s == null) {
                    String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
                    s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    isRetrieveVideo = s.getInputStream();
                }
                if (s == null)
                    break;
                isRetrieveVideo = s.getInputStream();

                // The buffer's backing array receives each payload at offset 0, so every packet
                // overwrites the previous one.
                ByteBuffer bufSrc = getVideoByteBuffer(PACKET_SIZE);
                byte[] buf = bufSrc.array();

                Ptr<Integer> ptype = new Ptr<Integer>();

                // Reads at most 50 packets per call, so a stream that carries only audio or
                // undecodable video still returns null rather than reading forever.
                int iLimit = 50;
                for (int i = 0; i < iLimit; ++i) {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    int iLen = getDataPacket(isRetrieveVideo, buf, 0, ptype);
                    // A negative length stops reading, and because no frame decoded, the
                    // connection is then closed.
                    if (iLen < 0)
                        break;
                    int type = ptype.get();

                    if (type == 0x50 || type == 0x10) {
                        // video
                        output = decodeVideoFrame(bufSrc, iLen, iScreenWidth, iScreenHeight);
                        if (output != null) {
                            bForceDisconnect = false;
                            break;
                        }
                    }
                    else if (type == 0x150) {
                        // audio
                        if (_audio != null) {
                            // The outer check skips locking when there is no audio. The inner
                            // check reads _audio again under the lock before casting it and
                            // pushing the block.
                            synchronized (_audioLock) {
                                if (_audio != null)
                                    ((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, iLen);
                            }
                        }
                    }
                }
                break;
            }
        }

        catch (OutOfMemoryError e) {
            // Drops cached bitmaps and requests garbage collection. No frame is returned, and the
            // finally block closes the socket.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }

        catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        }

        finally {
            // A hidden view disconnects even after a successful decode, so the stream stays open
            // only while the view is visible.
            if (bForceDisconnect || !bIsVisible) {
                disconnect();
            }
        }

        return output;
    }

    void disconnect() {
        WebCamUtils.close(s);
        s = null;
    }

    @Override
    public void lostFocus() {
        // Closes the video stream before the base class handles the loss of focus.
        disconnect();
        super.lostFocus();
    }

    @Override
    public AudioStub createAudio() {
        // getBitmap pushes the raw audio payloads into this object, so the camera has to send
        // G.726 at 32 kbps, as the provider comment asks.
        AudioStub output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
        return output;
    }
}
