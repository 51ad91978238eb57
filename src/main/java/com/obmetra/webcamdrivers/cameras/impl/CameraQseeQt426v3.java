/*
 * Fetches still frames from a DVR over a custom TCP protocol on port 6036. getBitmap logs in,
 * starts video for a chosen channel and stream, then reads framed packets until one decodes into a
 * bitmap. getPacket and getVideoPacket both parse the same 8-byte header, and decoding uses codec
 * methods inherited from the superclass chain. The open socket is kept in _sData between calls. It
 * is closed through lostFocus whenever a call yields no bitmap or the view is not visible, so the
 * next call logs in again. Access per host is bracketed by HostInfo's synchronized-access calls
 * and a lock on that HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeQt426v3 extends CameraStubMpeg4 {


    /**
     * Compared with the provider's make/model at login to choose LOGIN_BLOCK_B0_INVID_PN1A instead
     * of LOGIN_BLOCK_B0.
     */
    public static final String CAMERA_INVID_PN1A_32X16 = "INVID PN1A-32X16";
    /**
     * For this model getBitmap offers one stream per channel; every other model gets two.
     */
    public static final String CAMERA_QSEE_QTH85 = "Q-See QTH85";
    public static final String CAMERA_QSEE_QT878 = "Q-See QT878";

    static final int CAPABILITIES = 17;

    /**
     * Lists the Sibell QDVR-SBE16M as a make/model served by the QT878 entry of this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Sibell", "Sibell QDVR-SBE16M", CAMERA_QSEE_QT878),
        };
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // The "3,2" form is what CameraUtils.getChannelAndStream parses in getBitmap into
            // channel 3 and stream 2.
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Server Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }

    public CameraQseeQt426v3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * The socket held open across getBitmap calls; null means no login has been done yet. Only
     * getBitmap sets it, and only lostFocus closes and clears it.
     */
    Socket _sData = null;

    /**
     * Reads an 8-byte header into the shared read buffer, checking only bytes 0 and 1 for '1',
     * then reads the little-endian length at offset 4 worth of payload into bufSrc from index 0.
     * It returns the bytes read, -9 if the payload exceeds bufSrc, or -1 for a short or bad
     * header. For example, header bytes 4-7 of 34 00 00 00 read 52 bytes. getBitmap passes the
     * read buffer itself as bufSrc; this works because the header is parsed before the payload
     * overwrites it.
     */
    int getPacket(InputStream is, byte[] bufSrc) throws IOException {
        int iLength = 0;

        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if((iRead >=8) && (buf[0] == '1') && (buf[1] == '1')) { // 4 magic bytes bytes "1111"
            iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
            if(iLength > bufSrc.length) {
                iRead = -9;
            }
            else {
                iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
            }
        }
        else {
            iRead = -1;
        }

        return iRead;
    }

    // Reads one video packet, joining continuation blocks when the length field is -1.
    // Returns the length, 0 if it is not an "SHFL" frame, or a negative value on error.
    int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException {
        byte[] buf = ResourceUtils.getReadBuf();

        int iTotalRead = 0;
        int iLength = 0;

        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if((iRead >=8) && (buf[0] == '1') && (buf[1] == '1')) { // 4 magic bytes bytes "1111"
            iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
            // A length of -1 marks a frame split into blocks. A 24-byte sub-header follows,
            // holding the whole frame's length at offset 8 and this block's length at offset 16.
            if(iLength == -1) {
                iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 24);
                if(iRead < 24) {
                    return -2;
                }
                else {
                    iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
                    if(iLength > bufSrc.length) {
                        return -9;
                    }
                    else {
                        // Appends each block at iTotalRead until the frame length is reached,
                        // reading an 8-byte header and a 24-byte sub-header before every later
                        // block. Example: frame 5000 with blocks of 4000 and 1000 reads 4000 at
                        // index 0, then 1000 at index 4000, and stops at 5000.
                        while(true) {
                            int iLenThis = ByteUtils.convert4BytesLittleEndianToInt(buf, 16);
                            iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iTotalRead, iLenThis);
                            if(iRead < iLenThis) {
                                return -10;
                            }
                            iTotalRead += iLenThis;
                            if(iTotalRead >= iLength) {
                                break;
                            }

                            //
                            // Get next block header.
                            //
                            iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
                            if((iRead >=8) && (buf[0] == '1') && (buf[1] == '1')) { // 4 magic bytes bytes "1111"
                            }
                            else {
                                return -1;
                            }
                            iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 24);
                            if(iRead < 24) {
                                return -2;
                            }

                            // Checked once per block so a cancelled thread can leave a long frame
                            // early; this returns -10, the same code as a short read.
                            if(WebCamUtils.isThreadCancelled()) {
                                return -10;
                            }
                        }
                    }
                }
            }
            else {
                if(iLength > bufSrc.length) {
                    return -9;
                }
                else {
                    iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
                    if(iRead < iLength) {
                        return -10;
                    }
                }
            }

            // Only payloads of at least 32 bytes carrying "SHFL" at 16-19 count as frames. Others
            // return 0 so getBitmap skips them and reads on.
            if((iLength < 32)
                    || (bufSrc[16] != 'S')
                    || (bufSrc[17] != 'H')
                    || (bufSrc[18] != 'F')
                    || (bufSrc[19] != 'L')
                    )
            {
                iLength = 0;
            }
        }
        else {
            iLength = -1;
        }

        return iLength;
    }

    static final String TAG = CameraQseeQt426v3.class.getSimpleName();

    /**
     * Used both for the data connection in getBitmap and for the port probe in canConnect.
     */
    static final int DEFAULT_PORT = 6036;

    // Login request header.
    static final byte[] LOGIN_BLOCK_START = {
            0x31, 0x31, 0x31, 0x31,
            (byte)0xFC, 0x00, 0x00, 0x00,
            0x04,    0x00, 0x00,
            0x01,    0x01, 0x01,
            0x00,    0x00,
            0x11,    0x01, 0x00, 0x00,
            (byte)0xEC, 0x00, 0x00, 0x00,
            0x03,    0x00, 0x00, 0x00,
            0x00,    0x00, 0x00, 0x00,
    };

    // Login block at offset 176 for the INVID PN1A.
    static final byte[] LOGIN_BLOCK_B0_INVID_PN1A = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            (byte)0x2,      (byte)0x00,
            (byte)0x6,      (byte)0xB,      (byte)0xC0,     (byte)0xA8,        (byte)0x4D,     (byte)0x83,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    // Login block at offset 176 for other models.
    static final byte[] LOGIN_BLOCK_B0 = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            (byte)0x2,      (byte)0x00,
            (byte)0xA,      (byte)0xc9,     (byte)0xc0,     (byte)0xa8,     (byte)0xcd,     (byte)0x9a,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    // Start video request; channel and stream are patched in at send time.
    static final byte[] START_VIDEO_START = {
            0x31, 0x31, 0x31, 0x31, (byte)0xa4, 0, 0, 0,    // 0-7
            0x4,  0x00, 0x02, (byte)0x01,       0x01, 0x5, 0, 0, // 8-15
            (byte)0x65, 00, 00, 00, (byte)0x4c, 0, 0, 0, // 16-23
            0x26,0x0d, 0x4B, (byte)0xBC, 0x16, 0x11, (byte)0xee, 0x41, // 24-31
            (byte)0xb1, 0x4b, (byte)0xf4, (byte)0x8c, 0x1e, 0x6e, (byte)0xec, (byte)0xb4, // 32-39
            0x2B, (byte)0xa3, (byte)0xec, 0x14, (byte)0xae, (byte)0xd5, 0x48, 0x03,  // 40-47
            (byte)0x9c, (byte)0xb3, 0x74, (byte)0xe0, (byte)0xe9, (byte)0x89, (byte)0x91, 0x4c, // 48-55
            0x10, 0, 0, 0, 0, 0, 0, 0,  // 56-63
            0, 0, 0, 0, 0, 0, 0, 0, // 64-71
            0x2, 0, 0, 0, 0x59, 0x25, (byte)0xea, 0x3a, // 72-79
            0x62, (byte)0xcd, 0x51, 0x49, (byte)0xb0, 0x5f, (byte)0xa6, (byte)0xeb, // 80-87
            0x2a, (byte)0x91, 0x44, (byte)0xa0, 1, 0, 0, 0,   // 88-95
    };

    /**
     * Logs in on first use, then reads up to 200 packets and returns the first frame that decodes,
     * or null. Decoded size follows width and height, and bIsVisible decides whether the
     * connection survives the call.
     */
    @Override
    public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
        Bitmap bm = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // If access cannot be started, it returns before the try, so the matching
        // endSynchronizedAccessViaUrlRoot in the outer finally is not reached.
        if(hostInfo.startSynchronizedAccess() == null) {
            return null;
        }
        try {
            // Locks the HostInfo returned for this URL root and class, so the login and reads for
            // that host run one at a time.
            synchronized(hostInfo) {
                try {
                    if(_sData == null) {
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is = _sData.getInputStream();
                        OutputStream out = _sData.getOutputStream();
                        byte[] buf = ResourceUtils.getReadBuf();

                        // Server greeting starts with "he".
                        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 64);
                        // Returning here leaves bm null, so the finally block calls lostFocus and
                        // closes the half-opened socket.
                        if((iRead < 64) || (buf[0] != 'h') || (buf[1] != 'e')) {
                            return null;
                        }

                        // Login: username at 60, password at 124, login block at 176.
                        Arrays.fill(buf, 0, 260, (byte)0);
                        // The 260-byte login message starts zeroed, so names shorter than their
                        // slot are zero-padded. Names are encoded with getBytes' default charset.
                        System.arraycopy(LOGIN_BLOCK_START, 0, buf, 0, LOGIN_BLOCK_START.length);
                        byte[] bufTemp = getUsername().getBytes();
                        System.arraycopy(bufTemp, 0, buf, 60, bufTemp.length);
                        bufTemp = getPassword().getBytes();
                        System.arraycopy(bufTemp, 0, buf, 124, bufTemp.length);
                        String strMakeModel = getProvider().getCameraMakeModel();
                        if(StringUtils.equals(strMakeModel, CAMERA_INVID_PN1A_32X16)) {
                            System.arraycopy(LOGIN_BLOCK_B0_INVID_PN1A, 0, buf, 176, LOGIN_BLOCK_B0_INVID_PN1A.length);
                        }
                        else {
                            System.arraycopy(LOGIN_BLOCK_B0, 0, buf, 176, LOGIN_BLOCK_B0.length);
                        }
                        // The login reply is read into the same buffer. Success needs at least 52
                        // bytes and a zero at byte 3; a reply matching the rejection pattern
                        // records a 401 in the last URL response.
                        out.write(buf, 0, 260);

                        iRead = getPacket(is, buf);
                        if((iRead < 52) || (buf[3] != 0)) {
                            if((iRead > 16) && (buf[3] == 1) && (buf[12] == 12) && (buf[13] == 1)) {
                                // Login rejected.
                                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                            }
                            return null;
                        }

                        // Start video for the requested channel and stream.
                        int iStreams = CAMERA_QSEE_QTH85.equals(strMakeModel) ? 1 : 2;
                        Ptr<Integer> pStream = new Ptr<>();
                        // The channel comes back as the return value and the stream in pStream.
                        // iStreams and 1 are passed along with the instance string.
                        int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, iStreams);
                        // Zeroes the 172-byte request and copies in the 96-byte template, so bytes
                        // 96-171 start at zero. It then patches the channel at 56 and 96, the
                        // stream at 164, and the zero-based channel at 168. For channel 3 and
                        // stream 2, bytes 56 and 96 get 3, byte 164 gets 2 and byte 168 gets 2.
                        Arrays.fill(buf, 0, 172, (byte)0);
                        System.arraycopy(START_VIDEO_START, 0, buf, 0, START_VIDEO_START.length);
                        buf[56] = (byte)iCamInstance;
                        buf[96] = (byte)iCamInstance;
                        buf[164] = (byte)pStream.get().intValue();
                        buf[168] = (byte)(iCamInstance - 1);
                        out.write(buf, 0, 172);
                        // Only a readable header is required here; the reply's content is not
                        // examined.
                        if(getPacket(is, buf) < 0) {
                            return null;
                        }
                    }

                    // Later calls start here with the logged-in socket, skipping the handshake.
                    if(_sData != null) {
                        InputStream is = _sData.getInputStream();
                        // Frames longer than this 307200-byte buffer make getVideoPacket return
                        // -9, which ends the loop.
                        ByteBuffer bufSrc = getVideoByteBuffer(307200);
                        byte[] buf = bufSrc.array();
                        int iMaxTries = 200;
                        for(int i = 0; (i < iMaxTries) && !WebCamUtils.isThreadCancelled(); i++) {
                            int iLength = getVideoPacket(is, buf);
                            if(iLength < 0) {
                                break;
                            }
                            if(iLength == 0) {
                                continue;
                            }

                            // A codec tag at 88-91 sets the decoder on first sight: "H264" selects
                            // setCodec(0, 0) and "HEVC" selects setCodec(4, 0). The payload is
                            // decoded from offset 96, so a 5000-byte packet hands 4904 bytes to
                            // the decoder.
                            if((iLength > 112) && (buf[88] == 'H') && (buf[89] == '2') && (buf[90] == '6') && (buf[91] == '4')) {
                                // H.264 key frame.
                                if(!isCodecInited()) {
                                    setCodec(0, 0);
                                }
                                bm = decodeVideoFrame(bufSrc, 96, iLength - 96, width, height);
                            }
                            else if((iLength > 112) && (buf[88] == 'H') && (buf[89] == 'E') && (buf[90] == 'V') && (buf[91] == 'C')) {
                                // H.265 key frame.
                                if(!isCodecInited()) {
                                    setCodec(4, 0);
                                }
                                bm = decodeVideoFrame(bufSrc, 96, iLength - 96, width, height);
                            }
                            else if((iLength > 96) && (buf[84] == 0) && (buf[85] == 0) && (buf[86] == 0) && (buf[87] == 1) && isCodecInited()) {
                                // Other frames, once the codec is known.
                                bm = decodeVideoFrame(bufSrc, 84, iLength - 84, width, height);
                            }

                            if(bm != null) {
                                break;
                            }
                        }
                    }
                }
                catch(OutOfMemoryError e) {
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", e);
                }
                catch(Exception e) {
                    Log.d(TAG, "failed to get qsee dvr image", e);
                }
                finally {
                    // The connection is kept only after a visible call that produced a bitmap;
                    // otherwise it is closed so the next call starts with a new login.
                    if((bm == null) || !bIsVisible) {
                        lostFocus();
                    }
                }
            }
        }
        finally {
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }

        return bm;
    }

    /**
     * Closes and forgets the data socket before the superclass cleanup, so the next getBitmap call
     * reconnects and logs in again.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_sData);
        _sData = null;
        super.lostFocus();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
        return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
    }
}
