/*
 * Pulls single frames from a camera over a raw TCP socket using a binary login and length-prefixed
 * packets, decoding video payloads with the MPEG-4 decoder of the base class. getBitmap connects
 * and logs in when no socket is held, then reads packets until one decodes to a bitmap. The socket
 * in _sData is reused across calls only while frames keep arriving and the view is visible. Access
 * is serialized per host through HostInfo, and disconnect, also called from lostFocus, drops the
 * socket so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraZmodo8104UVMobilePort_3 extends CameraStubMpeg4
{
    final static String TAG = CameraZmodo8104UVMobilePort_3.class.getSimpleName();
    final static int CAPABILITIES = 17;

    public CameraZmodo8104UVMobilePort_3(CameraProviderInterface parentProvider,
                                     String strUrlRoot, String strUsername, String strPassword)
    {
        super(parentProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
        setCodec(0,0);
    }

    public final static String CAMERA_ZMODO_ZMD_DT_SFN6 = "Zmodo ZMD-DT-SFN6";
    public final static String CAMERA_ASC_K9104 = "ASC K9104";
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * Null means the next getBitmap must connect and log in; it is only replaced or cleared inside
     * the HostInfo lock or by disconnect.
     */
    Socket _sData = null;

    // login request; username goes at offset 20, password at 52, camera index at 73
    final static byte LOGIN_HEADER[] = new byte[]
                {
                    0x00, 0x00, 0x00, 0x48, 0x00, 0x00, 0x00, 0x00, // 0
                    0x28, 0x00, 0x04, 0x00, 0x05, 0x00, 0x00, 0x00, // 8
                    0x29, 0x00, 0x38, 0x00, 0x00, 0x00, 0x00, 0x00, // 16
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 24
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 32
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 40
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 48
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 56
                    0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, // 64
                    0x00, 0x00, 0x00, 0x00 // 72
                };

    int _iTrimIFrame;
    /**
     * Returns the payload length copied into bufSrc, or -1 for a bad header, -2 for a bad or
     * oversized length, -10 for a short read. For example, a length field of 0x0100 gives 256 - 6
     * = 250; for a video packet 18 more bytes are skipped, so 232 bytes are read. The header is
     * fully parsed before the payload is read, so bufSrc may be the same array as the header
     * buffer.
     */
    int getDataPacket(InputStream inStream, byte[] bufSrc, Ptr<Boolean> pIsVideo) throws IOException
    {
        int iRead;

        byte[] buf = ResourceUtils.getReadBuf();
        iRead = ResourceUtils.readIntoBuffer(inStream, buf, 0, 10);
        // Fewer than 10 header bytes, or a nonzero byte 0, 1 or 5, is treated as lost framing.
        if (iRead < 10 ||
            buf[0] != 0 || buf[1] != 0 ||
            buf[5] != 0)
            return -1;

        int iLength = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);

        iLength -= 6;
        if (iLength < 0)
            return -2;

        int iType = buf[8];

        int iSkipLen = 0;
        // With a null pIsVideo, as during login, no bytes are skipped and the whole payload is
        // read.
        if (pIsVideo != null) {
            pIsVideo.set(iType == 0x63);

            if (pIsVideo.get())
                iSkipLen = 18;
        }

        if (iSkipLen > 0) {
            ResourceUtils.skipBytes(inStream, iSkipLen);
            iLength -= iSkipLen;
        }

        // Checked after the skip, because a video packet shorter than its 18-byte prefix turns
        // negative here.
        if (iLength < 0 || iLength > bufSrc.length)
            return -2;

        iRead = ResourceUtils.readIntoBuffer(inStream, bufSrc, 0, iLength);
        if (iRead < iLength)
            return -10;

        return iLength;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible)
    {
        Bitmap bmRet = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Access not granted: return at once without touching the socket.
        if (hostInfo.startSynchronizedAccess() == null)
            return null;

        try {
            synchronized(hostInfo) {
                try {
                    if (_sData == null) {
                        _sData = WebCamUtils.createSocketAndConnect(
                            m_strUrlRoot, -1,
                            WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream inStream = _sData.getInputStream();
                        OutputStream outStream = _sData.getOutputStream();

                        byte[] buf = ResourceUtils.getReadBuf();

                        System.arraycopy(LOGIN_HEADER, 0, buf, 0, LOGIN_HEADER.length);

                        // Names are copied as raw bytes over the zeroed template fields.
                        byte[] uname = getUsername().getBytes();
                        System.arraycopy(uname, 0, buf, 20, uname.length);
                        byte[] pass = getPassword().getBytes();
                        System.arraycopy(pass, 0, buf, 52, pass.length);

                        // The instance string is one-based and the wire byte zero-based, so
                        // instance "2" sends 1.
                        buf[73] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);

                        outStream.write(buf, 0, LOGIN_HEADER.length);

                        int iRet;
                        iRet = getDataPacket(inStream, buf, null);
                        // Two login replies are read, each needing at least 6 payload bytes; only
                        // the second is checked for rejection.
                        if (iRet < 6)
                            return null;
                        iRet = getDataPacket(inStream, buf, null);
                        if (iRet < 6)
                            return null;

                        // A value of 0x02 here is recorded as an HTTP-style 401; the finally block
                        // then closes the socket, since bmRet is still null.
                        if (buf[2] == 0x02) {
                            WebCamUtils.getLastUrlResponse().set(null,
                                401, -1, null);
                            return null;
                        }
                    }

                    if (_sData != null) {
                        InputStream inStream = _sData.getInputStream();
                        // Packets larger than this array make getDataPacket return -2, which ends
                        // the call.
                        ByteBuffer bb = getVideoByteBuffer(102400);
                        byte[] buf = bb.array();

                        int iRet;

                        Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
                        // At most 20 packets per call; non-video packets and video packets that
                        // decode to no bitmap are passed over.
                        for (int iLoop = 0; iLoop < 20; ++iLoop) {
                            // check for thread CANCEL each packet
                            if (WebCamUtils.isThreadCancelled())
                                break;

                            iRet = getDataPacket(inStream, buf, pIsVideo);
                            // Any framing error abandons the stream, and the finally block forces
                            // a fresh login next time.
                            if (iRet < 0)
                                return null;

                            if (pIsVideo.get()) {
                                bmRet = decodeVideoFrame(bb, 0, iRet, iWidth, iHeight);
                                if (bmRet != null)
                                    break;
                            }
                        }
                    }
                }
                catch (OutOfMemoryError e) {
                    // The bitmap cache is emptied to free memory before logging, and null is
                    // returned.
                    LastBitmapCache.clearCache();
                    System.gc();

                    android.util.Log.e(TAG, "OutOfMemoryError", e);
                    // fall through
                }
                catch (Exception e) {
                    android.util.Log.d(TAG, "failed to get frame", e);
                    // fall through
                }
                finally {
                    // The socket is kept only after a successful frame while visible, so a hidden
                    // view never holds a connection.
                    if (bmRet == null ||
                        !bIsVisible)
                        disconnect();
                }
            }

        }
        finally {
            // Runs on every path, including early returns inside the lock.
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }

        return bmRet;
    }

    void disconnect()
    {
        CloseUtils.close(_sData);
        // Clearing the field is what makes the next getBitmap reconnect.
        _sData = null;
    }

    @Override
    public void lostFocus()
    {
        // The camera socket is closed before the base class handles lost focus.
        disconnect();

        super.lostFocus();
    }

    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
    {
        return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
    }
}
