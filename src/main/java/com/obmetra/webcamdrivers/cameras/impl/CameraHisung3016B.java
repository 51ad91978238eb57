/*
 * Drives network video recorders and cameras that speak a binary-framed JSON protocol over TCP,
 * where each message is a 20-byte header (byte 0 is 0xff, bytes 4–7 a session id, a little-endian
 * body length at offset 16) followed by a JSON body. getBitmap logs in through
 * openControlConnection on a control socket, opens a second data socket, sends Claim on the data
 * socket and Start on the control socket, checks both replies, then aligns the buffer on the first
 * inner-record marker with resyncPacket. Each later call appends outer packet bodies to the shared
 * buffer bbSrc through getOuterPacket, tracks unconsumed bytes in iInnerLength, and dispatches
 * inner records by their type byte to the video decoder or to audio playback. A keepalive goes out
 * on the control socket when 15 seconds have passed since the last one. The PTZ and preset methods
 * reuse the control socket and both session ids that getBitmap stored, and disconnect sends Stop
 * and clears that connection state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHisung3016B extends CameraStubMpeg4 {
    static final String TAG = CameraHisung3016B.class.getSimpleName();
    public final static String CAMERA_HISUNG_DVR = "HISUNG 3016B DVR";
    public final static String CAMERA_ZMODO_DVRH8008 = "Zmodo DVR-H8008";
    public final static String CAMERA_AVSISTEMI_61XX = "A.V. Sistemi 61xx DVR";
    public final static String CAMERA_ICSEE_APP = "ICSee Camera";
    public final static String CAMERA_XMEYE_APP = "XMeye DVR";
    public final static String CAMERA_HISUNG_R5003 = "HISUNG R5003";
    public final static String CAMERA_ANNKE_AU_N81NB1 = "Annke AU-N81NB1";
    public final static String CAMERA_DEFEWAY_D3104H = "Defeway D3104H";
    public final static String CAMERA_DVR9008HV = "DVR-9008HV";

    /**
     * Both the control socket and the data socket are opened on this port.
     */
    final static int DEFAULT_PORT = 34567;

    /**
     * Login socket; carries Start, Stop, keepalive and PTZ requests, while Claim and the media
     * stream use the data socket.
     */
    Socket _sControl = null;
    /**
     * Data socket for the Claim request and the media stream; getBitmap treats null as "not
     * connected" and runs the full setup.
     */
    Socket _sData = null;
    /**
     * Holds outer packet bodies back to back; records are consumed from the front and leftover
     * bytes are shifted to index 0, so the next record always starts at offset 0. disconnect nulls
     * it, so each new connection allocates it again.
     */
    ByteBuffer bbSrc = null;
    /**
     * Count of valid, not yet consumed bytes at the start of bbSrc; zero makes the stream loop
     * read another outer packet.
     */
    int iInnerLength = 0;
    /**
     * Time in milliseconds of stream setup or of the last keepalive; compared with 15 000 after
     * each decoded frame.
     */
    long lLastKeepAlive = 0;

    /**
     * Set by setCamInstance for five listed make/models or by an option at connect time; it blocks
     * PTZ and audio, selects stream 1 by default and makes getBitmap disconnect after every call.
     */
    boolean _bOlderModel;
    /**
     * Set once a bitmap is decoded; disconnect sends the Stop request only when this is true.
     */
    boolean _bFrameReceived;

    /**
     * Ten-character text session id cut from the login reply body and substituted into every JSON
     * body; disconnect sets it to null.
     */
    String m_strSessionId;
    /**
     * Four session id bytes taken from bytes 4–7 of the login reply header and copied into bytes
     * 4–7 of later request headers.
     */
    byte[] m_byteSessionId;
    /**
     * Zero-based channel kept as a decimal string, since START_DATA puts it unquoted into
     * "Channel"; the PTZ methods parse it back to an int.
     */
    String m_strChannel0Based;
    /**
     * Zero-based stream index; 1 swaps "Main" for "Extra1" in the START_DATA bodies and shrinks
     * the video buffer to 300 KB instead of 500 KB.
     */
    int _iStream0Based;

    /**
     * createLoginData puts the user name at %1$s and the password at %2$s, and replaces "None"
     * with "MD5" when it hashes the password.
     */
    static final String LOGIN_DATA = "{ \"EncryptType\" : \"None\", \"LoginType\" : \"DVRIP-Web\", \"PassWord\" : \"%2$s\", \"UserName\" : \"%1$s\" }\n";
    static final String CMD_DATA = "{ \"Name\" : \"%1$s\", \"SessionID\" : \"%2$s\" }\n";
    /**
     * %1$s is a command name, %2$d the channel, %3$d a preset and %4$s the text session id. The
     * key-up methods pass 0xffffffff, which is int -1, so "Preset" is printed as -1, while
     * key-down passes 0xffff, printed as 65535.
     */
    static final String CMD_DATA_PTZ = "{ \"Name\" : \"OPPTZControl\", \"OPPTZControl\" : { \"Command\" : \"%1$s\", \"Parameter\" : { \"AUX\" : { \"Number\" : 0, \"Status\" : \"On\" }, \"Channel\" : %2$d, \"MenuOpts\" : \"Enter\", \"POINT\" : { \"bottom\" : 0, \"left\" : 0, \"right\" : 0, \"top\" : 0 }, \"Pattern\" : \"SetBegin\", \"Preset\" : %3$d, \"Step\" : 5, \"Tour\" : 1 } }, \"SessionID\" : \"%4$s\" }\n";

    /**
     * Action is Claim, Start or Stop; the channel is inserted unquoted and "Main" is the
     * StreamType that getBitmap and disconnect swap for "Extra1".
     */
    static final String START_DATA = "{ \"Name\" : \"OPMonitor\", \"OPMonitor\" : { \"Action\" : \"%1$s\", \"Parameter\" : { \"Channel\" : %2$s, \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\" } }, \"SessionID\" : \"%3$s\" }\n";

    final static int CAPABILITIES = 37149;

    /**
     * Every inner record begins with these three bytes, and its type byte follows at index 3;
     * getOuterPacket and resyncPacket search for them.
     */
    static final byte[] INNER_PACKET_MARKER = new byte[]{0, 0, 1};

    /**
     * Each entry pairs a brand and model label with one of the make/model constants above;
     * setCamInstance, createLoginData and needsPossibleDeinterlace compare against those
     * constants.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9108", CAMERA_ZMODO_DVRH8008),
                new CameraProviderInterface.CompatibleMakeModel("CCDCAM", "CCDCAM EDR-6604", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("WMG", "WMG DVR 8016W", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("Dawson", "Dawson KR7008", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("LuxVision", "LuxVision LVDVR16N", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("ArmorView", "ArmorView ADR-8303", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("ESP", "ESP Digiview4i", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS LX ZEUSHD", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR-9218V / DVR-9318LV", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS SHANGRI-LA", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IPC-8800", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("CCTV DISCOVER", "CCTV DISCOVER MP-13104 (2)", CAMERA_HISUNG_R5003),
                new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-DE*", CAMERA_DVR9008HV),
                new CameraProviderInterface.CompatibleMakeModel("Wodsee", "Wodsee WIP-FC100", CAMERA_DVR9008HV),
                new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran AR-24NB-IP20", CAMERA_DVR9008HV),
                new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo ZMD-DT-SCN8", CAMERA_ZMODO_DVRH8008),
                new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D7113WH16", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("Venetian", "Venetian VNT7016", CAMERA_HISUNG_DVR),
                new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QD300/310/320/520 Camera", CAMERA_HISUNG_R5003),
                new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF001/002", CAMERA_HISUNG_R5003),
                new CameraProviderInterface.CompatibleMakeModel("Phoenix", "Phoenix PH208S", CAMERA_DVR9008HV),
                new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA0092", CAMERA_HISUNG_R5003),
                new CameraProviderInterface.CompatibleMakeModel("Golbong", "Golbong Bird Box", CAMERA_HISUNG_R5003),
                new CameraProviderInterface.CompatibleMakeModel("IMATEK", "IMATEK X126", CAMERA_HISUNG_R5003),
        };
    }

    /**
     * DVR provider: the Ch.# field holds "channel,stream", and both parts are read in
     * setCamInstance.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Default TCP Port is 34567. Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "TCP Port";
        }

        @Override
        public int getDefaultPort() {
            // Matches DEFAULT_PORT, which is the port the sockets actually use.
            return 34567;
        }
    }

    /**
     * Non-DVR provider: because isDvr returns false, setCamInstance reads Ch.# as a stream number
     * only and fixes the channel at 0.
     */
    public static class CameraProvider2 extends CameraProvider {
        public CameraProvider2(String strCategory, String strModel) {
            super(strCategory, strModel);
        }

        @Override
        public String getComment() {
            return "Default TCP Port is 34567. Enter stream in Ch.# field.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    public CameraHisung3016B(CameraProviderInterface provider,
                             String strUrlRoot,
                             String strUsername,
                             String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        // Reset before the check, so a make/model outside the list clears a value left from an
        // earlier call.
        _bOlderModel = false;
        String strMakeModel = getProvider().getCameraMakeModel();
        if (CAMERA_HISUNG_DVR.equals(strMakeModel) ||
                CAMERA_DVR9008HV.equals(strMakeModel) ||
                CAMERA_ZMODO_DVRH8008.equals(strMakeModel) ||
                CAMERA_AVSISTEMI_61XX.equals(strMakeModel) ||
                CAMERA_HISUNG_R5003.equals(strMakeModel)) {
            _bOlderModel = true;
        }

        // unspecified instance is default to first channel and stream
        int iDefaultStream = _bOlderModel ? 1 : 2;
        if (getProvider().isDvr()) {
            Ptr<Integer> pStream = new Ptr<>();
            // The return value is the channel and pStream receives the stream, with defaults of 1
            // and iDefaultStream. Following the provider's own hint, "3,2" gives channel string
            // "2" and _iStream0Based 1.
            int iChannel = CameraUtils.getChannelAndStream(strCamInstance, pStream, 1, iDefaultStream) - 1;
            m_strChannel0Based = StringUtils.toString(Integer.valueOf(iChannel));
            _iStream0Based = pStream.get() - 1;
        } else {
            m_strChannel0Based = StringUtils.toString(Integer.valueOf(0));
            // The single Ch.# value is taken as the stream, with iDefaultStream as its default;
            // the channel stays 0.
            _iStream0Based = CameraUtils.getChannelAndStream(strCamInstance, null, iDefaultStream, 1) - 1;
        }
    }

    /**
     * Builds the login JSON body. The password is hashed, and EncryptType becomes "MD5", for every
     * make/model except the first DVR constant; for that one model only a password from the short
     * listed set is hashed, and any other password goes out as plain text.
     */
    static String createLoginData(CameraProviderInterface provider, String strUsername, String strPassword) {
        boolean bKnownPassword = "admin".equals(strPassword) ||
                "111111".equals(strPassword) ||
                "L33ch".equals(strPassword);
        String strOutput = LOGIN_DATA;
        String strMakeModel = provider.getCameraMakeModel();
        if (!CAMERA_HISUNG_DVR.equals(strMakeModel) || bKnownPassword) {
            // The replace runs before String.format, so only the template's "None" changes and
            // never text inside the user name or password.
            strOutput = strOutput.replace("None", "MD5");
            strPassword = PasswordUtils.encodeDahuaSmartPssMd5(strPassword);
        }
        return String.format(strOutput, strUsername, strPassword);
    }

    /**
     * Writes one header plus a CMD_DATA body and reads no reply; it returns true whenever no
     * IOException is thrown. buf must hold 20 bytes plus the body. The body length is stored as a
     * single byte at offset 16, and bytes 17–19 stay zero from the fill. Locking hostInfo keeps
     * these writes from interleaving with other writers that lock the same host.
     */
    public static boolean sendCmd(HostInfo hostInfo, InputStream is, OutputStream os, byte[] byteSessionId, String strSessionId, String strName, byte byteAt8, byte byteAt14, byte byteAt15, byte[] buf)
            throws IOException {
        synchronized (hostInfo) {
            String strCurData = String.format(CMD_DATA, strName, strSessionId);
            byte[] byteCurData = strCurData.getBytes();

            Arrays.fill(buf, 0, 20, (byte) 0);
            buf[0] = (byte) 0xff;
            System.arraycopy(byteSessionId, 0, buf, 4, byteSessionId.length);
            buf[8] = byteAt8;
            buf[14] = byteAt14;
            buf[15] = byteAt15;
            buf[16] = (byte) (byteCurData.length);
            System.arraycopy(byteCurData, 0, buf, 20, byteCurData.length);

            os.write(buf, 0, 20 + byteCurData.length);
            return true;
        }
    }

    /**
     * Sends one PTZ request, then reads a 20-byte reply header and up to 1024 bytes of the reply
     * body. It returns the byte count of that body read; internalPtz treats a result above 0 as
     * success.
     */
    public static int sendCmdPtz(HostInfo hostInfo, InputStream is, OutputStream os, byte[] byteSessionId, String strSessionId, int iChannel, String strCommand, int iPreset)
            throws IOException {
        synchronized (hostInfo) {
            byte[] buf = new byte[1024];
            String strCurData = String.format(CMD_DATA_PTZ, strCommand, iChannel, iPreset, strSessionId);
            byte[] byteCurData = strCurData.getBytes();

            Arrays.fill(buf, 0, 20, (byte) 0);
            buf[0] = (byte) 0xff;
            System.arraycopy(byteSessionId, 0, buf, 4, byteSessionId.length);
            buf[14] = (byte) 0x78;
            buf[15] = (byte) 0x05;
            // Unlike the other requests, the length here is written as a full 4-byte little-endian
            // value.
            ByteUtils.writeIntTo4BytesLittleEndian(byteCurData.length, buf, 16);
            System.arraycopy(byteCurData, 0, buf, 20, byteCurData.length);

            os.write(buf, 0, 20 + byteCurData.length);
            int iRead = is.read(buf, 0, 20);

            final int packetSizeOffset = 16;
            // Only the low 16 bits of the length are used; for example, byte 16 = 0x40 and byte 17
            // = 0x01 give 0x0140 = 320, which is then capped at the buffer size.
            int iReadBuf2 = buf[packetSizeOffset + 0] & 0xff | (buf[packetSizeOffset + 1] & 0xff) << 8;
            iRead = is.read(buf, 0, Math.min(iReadBuf2, buf.length));

            return iRead;
        }
    }

    /**
     * Reads one framed message and puts its body at bufSrc[0]. It returns the body byte count, -1
     * for a short header or a header whose byte 0 is not 0xff, and -9 when the length is negative
     * or larger than bufSrc. pType, when given, receives the first four header bytes as a
     * big-endian int.
     */
    static int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType)
            throws IOException {
        int iResult = -1;
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
        if (iRead >= 20 && buf[0] == (byte) 0xff) {
            if (pType != null) {
                int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
                pType.set(iType);
            }
            final int packetSizeOffset = 16;
            int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, packetSizeOffset);

            if (iLength < 0 || iLength > bufSrc.length)
                iResult = -9;
            else {
                iResult = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
            }
        }
        return iResult;
    }

    /**
     * Logs in and returns the connected control socket, or null on any failure. On success it
     * fills pByteSessionId from the reply header and pStrSessionId from the reply body. A refused
     * login also records HTTP 401 as the last URL response.
     */
    public static Socket openControlConnection(CameraProviderInterface provider,
                                               String strUrlRoot, int iDefaultPort,
                                               String strUsername, String strPassword,
                                               Ptr<byte[]> pByteSessionId,
                                               Ptr<String> pStrSessionId) {
        Socket sControl = null;
        try {
            sControl = WebCamUtils.createSocketAndConnect(strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream is = sControl.getInputStream();
            OutputStream os = sControl.getOutputStream();

            int iRead = -1;
            String strLoginData = createLoginData(provider, strUsername, strPassword);
            byte[] byteLoginData = strLoginData.getBytes();

            byte[] buf = ResourceUtils.getReadBuf();
            Arrays.fill(buf, 0, 20, (byte) 0);
            buf[0] = (byte) 0xff;
            buf[14] = (byte) 0xe8;
            buf[15] = (byte) 0x03;
            // Only the low byte of the body length is stored; bytes 17–19 stay zero from the fill.
            buf[16] = (byte) byteLoginData.length;
            System.arraycopy(byteLoginData, 0, buf, 20, byteLoginData.length);

            os.write(buf, 0, 20 + byteLoginData.length);

            // get reply -- contains session id
            iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
            // The reply is accepted only when its header holds at least 20 bytes and its length
            // byte is 112 or more; otherwise the socket is closed.
            if (iRead >= 20 && (buf[16] & 0xff) >= 112) {
                byte[] byteSessionId = new byte[]{buf[4], buf[5], buf[6], buf[7]};
                pByteSessionId.set(byteSessionId);

                // The body is read into the same buffer, overwriting the header that the session
                // id bytes were already copied from.
                iRead = ResourceUtils.readIntoBuffer(is, buf, 0, buf[16] & 0xff);
                String strBuf = new String(buf, 0, iRead);
                // A successful login reply contains the return code 100 in this form; any other
                // code counts as a failed login.
                if (!strBuf.contains(": 100,")) {
                    WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                    CloseUtils.close(sControl);
                    sControl = null;
                } else {
                    // Adding 14 skips the 9 letters of SessionID plus the 5 characters `" : "`,
                    // which lands on the first character of the quoted value; the next 10
                    // characters are kept.
                    int iStart = strBuf.indexOf("SessionID") + 14;
                    String strSessionId = strBuf.substring(iStart, iStart + 10);
                    pStrSessionId.set(strSessionId);
                }
            } else {
                CloseUtils.close(sControl);
                sControl = null;
            }
        } catch (IOException e) {
            CloseUtils.close(sControl);
            sControl = null;
        }
        return sControl;
    }

    /**
     * Appends outer packet bodies to bufSrc from iOffset onward until one of them contains
     * INNER_PACKET_MARKER, and returns the new total length. It returns -1 for a short header or a
     * header that is not 0xff 0x01, -3 when the body would not fit below maxLength, and -4 for a
     * short body. Any of these loses the count of data already appended. If the thread is
     * cancelled it returns the current offset without having found a marker.
     */
    int getOuterPacket(InputStream is, byte[] bufSrc, int iOffset, final int maxLength)
            throws IOException {
        int iResult = -1;
        byte[] buf = ResourceUtils.getReadBuf();
        while (!WebCamUtils.isThreadCancelled()) {
            int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
            if (iRead < 20)
                return iResult;
            if (buf[0] != (byte) 0xff || buf[1] != 0x01) // h264 and audio inner packet?
            {
                return iResult;
            }
            final int packetSizeOffset = 16;
            int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, packetSizeOffset);

            // Worked limit: with maxLength 307200 and iOffset 307000, any body longer than 200
            // bytes is refused.
            if (iLength < 0 || iLength > maxLength - iOffset) {
                return -3;
            }

            iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
            if (iRead < iLength)
                return -4;

            // The search starts 3 bytes before the new data, so a marker split across two packet
            // bodies is still found; for example, iOffset 100 searches from 97. When iOffset is 3
            // or less, the search starts at iOffset.
            int iSearchStart = iOffset;
            if (iSearchStart > INNER_PACKET_MARKER.length)
                iSearchStart -= INNER_PACKET_MARKER.length;

            int iIndexInnerFrame = ResourceUtils.findBytes(bufSrc, iSearchStart, iOffset + iRead, INNER_PACKET_MARKER);
            iOffset += iRead;
            // Packets with no marker stay in the buffer and another packet is appended, so one
            // inner record may span several outer packets.
            if (iIndexInnerFrame >= 0)
                break;
        }
        return iOffset;
    }

    /**
     * Sends a KeepAlive command on the given control socket. When bReadResponse is set it also
     * reads one reply through getPacket and fails only if the read fails; the reply content is not
     * checked.
     */
    public static boolean sendKeepAlive(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, boolean bReadResponse) throws IOException {

        byte[] buf = ResourceUtils.getReadBuf();
        InputStream isControl = s.getInputStream();
        OutputStream osControl = s.getOutputStream();
        boolean bOk = sendCmd(hostInfo, isControl, osControl, byteSessionId, strSessionId, "KeepAlive", (byte) 0, (byte) 0xee, (byte) 0x03, buf);
        if (!bOk)
            return false;
        if (bReadResponse) {
            int iRead = getPacket(isControl, buf, null);
            if (iRead < 0)
                return false;
        }
        return true;
    }

    /**
     * Discards whatever is buffered and reads fresh outer packets from offset 0 until one contains
     * the marker. It then moves the marker to bufSrc[0] and sets iInnerLength to the bytes from
     * the marker onward. It returns false when getOuterPacket fails or after more than 10 packets
     * without a marker.
     */
    boolean resyncPacket()
            throws IOException {
        boolean bResult = false;
        InputStream isData = _sData.getInputStream();
        byte[] bufSrc = bbSrc.array();

        int iNoMarkerCount = 0;
        while (!WebCamUtils.isThreadCancelled()) {
            // if outer packet does not follow previous immediately, only ignore 10
            int iLength = getOuterPacket(isData, bufSrc, 0, bufSrc.length);
            if (iLength < 0)
                return bResult;

            int iStart = ResourceUtils.findBytes(bufSrc, 0, iLength, INNER_PACKET_MARKER);
            if (iStart < 0) {
                iNoMarkerCount++;
                if (iNoMarkerCount > 10)
                    return bResult;
            } else {
                if (iStart > 0)
                    System.arraycopy(bufSrc, iStart, bufSrc, 0, iLength - iStart);
                iInnerLength = iLength - iStart;
                break;
            }
        }
        return true;
    }

    /**
     * Returns at most one decoded bitmap per call, or null. It first sets up the connection when
     * _sData is null, then consumes inner records until one decodes to a bitmap or 20 tries pass.
     * i1 is reset to 0 on 0xf9 and audio records, on partial records and on resyncs, so the limit
     * mostly counts complete video records that yield no bitmap.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Another user holds exclusive access to this host, so no frame is returned.
        if (hostInfo.startSynchronizedAccess() == null)
            return null;
        try {
            synchronized (hostInfo) {
                try {
                    // True for the whole call after a fresh setup; 0xfd records are not decoded
                    // while it is set.
                    boolean bNewConn = (_sData == null);
                    if (_sData == null) {
                        // This option forces older-model behaviour for the new connection,
                        // including a disconnect after every call.
                        if (isOptionSet(32L))
                            _bOlderModel = true;

                        if (bbSrc == null)
                            bbSrc = getVideoByteBuffer((_iStream0Based == 0 ? 500 : 300) * 1024);

                        iInnerLength = 0;
                        _bFrameReceived = false;

                        Ptr<byte[]> pByteSessionId = new Ptr<>();
                        Ptr<String> pStrSessionId = new Ptr<>();

                        // The login must come first, because Claim and Start both need the text
                        // and binary session ids it returns.
                        _sControl = openControlConnection(getProvider(), m_strUrlRoot, DEFAULT_PORT, getUsername(), getPassword(), pByteSessionId, pStrSessionId);
                        if (_sControl == null)
                            return null;
                        m_byteSessionId = pByteSessionId.get();
                        m_strSessionId = pStrSessionId.get();

                        InputStream is = _sControl.getInputStream();
                        OutputStream os = _sControl.getOutputStream();

                        byte[] buf = ResourceUtils.getReadBuf();

                        // start video stream
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream isData = _sData.getInputStream();
                        OutputStream osData = _sData.getOutputStream();

                        String strCurData = String.format(START_DATA, "Claim", m_strChannel0Based, m_strSessionId);
                        if (_iStream0Based == 1)
                            strCurData = strCurData.replaceFirst("\"Main\"", "\"Extra1\"");
                        byte[] byteCurData = strCurData.getBytes();

                        Arrays.fill(buf, 0, 20, (byte) 0);
                        buf[0] = (byte) 0xff;
                        System.arraycopy(m_byteSessionId, 0, buf, 4, m_byteSessionId.length);
                        buf[14] = (byte) 0x85;
                        buf[15] = (byte) 0x05;
                        // Only the low byte of the length is stored, as in the login request.
                        buf[16] = (byte) byteCurData.length;
                        System.arraycopy(byteCurData, 0, buf, 20, byteCurData.length);

                        osData.write(buf, 0, 20 + byteCurData.length);

                        strCurData = String.format(START_DATA, "Start", m_strChannel0Based, m_strSessionId);
                        if (_iStream0Based == 1)
                            strCurData = strCurData.replaceFirst("\"Main\"", "\"Extra1\"");
                        byteCurData = strCurData.getBytes();

                        // The header from Claim stays in buf, and only byte 14 and the body
                        // change. "Claim" and "Start" both have five letters, so the body length
                        // and buf[16] are unchanged.
                        System.arraycopy(byteCurData, 0, buf, 20, byteCurData.length);
                        buf[14] = (byte) 0x82;
                        // Start goes on the control socket, while Claim went on the data socket.
                        os.write(buf, 0, 20 + byteCurData.length);

                        // get reply on stream
                        int iRead = getPacket(isData, buf, null);
                        if (iRead < 0)
                            return null;
                        String strResult = StringUtils.toString(buf);
                        if (!StringUtils.contains(strResult, "\"Ret\" : 100,"))
                            return null;

                        iRead = getPacket(is, buf, null);
                        if (iRead < 0)
                            return null;

                        strResult = StringUtils.toString(buf);
                        if (!StringUtils.contains(strResult, "\"Ret\" : 100,"))
                            return null;

                        // Aligns bbSrc on the first inner record before the loop below reads the
                        // type byte at index 3.
                        if (!resyncPacket())
                            return null;

                        // Counting from setup, the first keepalive is due 15 seconds after the
                        // stream starts.
                        lLastKeepAlive = System.currentTimeMillis();
                    }

                    // once fully set up, do the main stream loop
                    if (_sData != null) {
                        InputStream is = _sData.getInputStream();
                        byte[] bufSrc = bbSrc.array();

                        boolean bFetchMore = false;
                        int iMaxTries = 20;

                        for (int i1 = 0; i1 < iMaxTries; i1++) {
                            if (WebCamUtils.isThreadCancelled())
                                break;

                            // An empty buffer always needs more data before a type byte can be
                            // read.
                            if (iInnerLength == 0)
                                bFetchMore = true;
                            if (bFetchMore) {
                                // New data is appended after the iInnerLength leftover bytes, so a
                                // record cut off at the end of a packet is completed in place.
                                iInnerLength = getOuterPacket(is, bufSrc, iInnerLength, bufSrc.length);
                                if (iInnerLength < 0 || WebCamUtils.isThreadCancelled())
                                    break;
                                bFetchMore = false;
                            }
                            int iInnerOffset = 0;
                            // The record type sits at index 3, right after the marker that
                            // resyncPacket and the trimming below keep at index 0.
                            switch (bufSrc[3]) {
                                // A fixed 24-byte record that is skipped without being used.
                                case (byte) 0xf9:
                                    i1 = 0;
                                    iInnerOffset += 24;
                                    break;

                                // Audio record: an 8-byte header with a 2-byte little-endian
                                // payload length at offset 6. The payload goes to the audio object
                                // only when that object is an AudioPushBlocks, and it is consumed
                                // either way.
                                case (byte) 0xfa: {
                                    i1 = 0;
                                    int iLength = ByteUtils.convert2BytesLittleEndianToInt(bufSrc, 6);
                                    iInnerOffset += 8;
                                    // Example: a length of 320 with only 200 bytes buffered means
                                    // 328 > 200, so another packet is appended before retrying.
                                    if (iLength + 8 > iInnerLength) {
                                        bFetchMore = true;
                                        // continue skips the trimming step, so the partial record
                                        // stays at offset 0 and grows with the next read.
                                        continue;
                                    }
                                    synchronized (_audioLock) {
                                        if (_audio != null && _audio instanceof AudioPushBlocks) {
                                            AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
                                            audioPushBlocks.addPlaybackBlock(bufSrc, iInnerOffset, iLength);
                                        }
                                    }
                                    iInnerOffset += iLength;
                                }
                                break;

                                // Video record with an 8-byte header and a 4-byte little-endian
                                // length at offset 4. It is decoded only when the codec is set up
                                // and the call neither connected nor resynced; on such calls only
                                // 0xfc records can produce the bitmap.
                                case (byte) 0xfd: {
                                    int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufSrc, 4);
                                    iInnerOffset += 8;
                                    // A negative length, meaning the top bit was set, ends the
                                    // call with null, and the finally block then disconnects.
                                    if (iLength < 0)
                                        return null;
                                    if (iLength > iInnerLength - 8) {
                                        bFetchMore = true;
                                        i1 = 0;
                                        continue;
                                    }
                                    if (!bNewConn && isCodecInited())
                                        output = decodeVideoFrame(bbSrc, iInnerOffset, iLength, iScreenWidth, iScreenHeight);
                                    iInnerOffset += iLength;
                                }
                                break;

                                // Video record with a 16-byte header and a 4-byte little-endian
                                // length at offset 12. When no codec is set up yet, byte 20 picks
                                // the codec arguments, and this record is then always decoded.
                                case (byte) 0xfc: {
                                    if (!isCodecInited()) {
                                        if (bufSrc[20] == 0x40)
                                            setCodec(4, 0);
                                        else
                                            setCodec(0, 0);
                                    }
                                    final int packetSizeOffset = 12;
                                    int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufSrc, packetSizeOffset);
                                    iInnerOffset += 16;
                                    if (iLength < 0)
                                        return null;
                                    // Example: a length of 5000 with 3000 bytes buffered needs
                                    // 5016 bytes in all, so more data is fetched first.
                                    if (iLength > iInnerLength - 16) {
                                        bFetchMore = true;
                                        i1 = 0;
                                        continue;
                                    }

                                    output = decodeVideoFrame(bbSrc, iInnerOffset, iLength, iScreenWidth, iScreenHeight);
                                    iInnerOffset += iLength;
                                }
                                break;

                                default:
                                    // unknown inner packet type, re-sync with the next packet start marker
                                    if (!resyncPacket())
                                        return null;
                                    // The resync may land inside a stream, so 0xfd records stay
                                    // undecoded for the rest of this call.
                                    bNewConn = true;
                                    i1 = 0;
                                    break;
                            }
                            // Drops the consumed record and moves the rest to the front. For
                            // example, a 0xfc record of length 800 consumes 816 bytes; with 1000
                            // buffered, 184 bytes move to index 0.
                            if (iInnerOffset > 0) {
                                iInnerLength -= iInnerOffset;
                                if (iInnerLength > 0)
                                    System.arraycopy(bufSrc, iInnerOffset, bufSrc, 0, iInnerLength);
                            }
                            // The first decoded bitmap ends the call, and the keepalive check runs
                            // only on calls that produce a frame.
                            if (output != null) {
                                _bFrameReceived = true;
                                if ((System.currentTimeMillis() - lLastKeepAlive) > 15 * 1000) {
                                    boolean bReadResponse = lLastKeepAlive != 0;
                                    boolean bOK = sendKeepAlive(hostInfo, _sControl, m_byteSessionId, m_strSessionId, bReadResponse);
                                    if (!bOK)
                                        return null;
                                    lLastKeepAlive = System.currentTimeMillis();
                                }
                                break;
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", e);
                } catch (Exception e) {
                    Log.d(TAG, "failed to get frame", e);
                } finally {
                    // Disconnects when no frame was produced, when the view is hidden, or always
                    // for older models, which therefore reconnect on every call.
                    if (output == null || (!bIsVisible || _bOlderModel))
                        disconnect();
                }
            }
        } finally {
            // Host access is released even on the early null returns inside the synchronized
            // block.
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }
        return output;
    }

    /**
     * Sends Stop on the control socket when a frame was received and the session is fully open,
     * ignoring write errors. It then closes both sockets and clears the text session id and the
     * buffer, so the next getBitmap runs the full setup again.
     */
    void disconnect() {
        if (_bFrameReceived && m_strSessionId != null && _sControl != null && _sData != null) {
            try {
                byte[] buf = ResourceUtils.getReadBuf();
                OutputStream os = _sControl.getOutputStream();
                String strCurData = String.format(START_DATA, "Stop", m_strChannel0Based, m_strSessionId);
                if (_iStream0Based == 1)
                    strCurData = strCurData.replaceFirst("\"Main\"", "\"Extra1\"");
                byte[] byteCurData = strCurData.getBytes();

                Arrays.fill(buf, 0, 20, (byte) 0);
                buf[0] = (byte) 0xff;
                System.arraycopy(m_byteSessionId, 0, buf, 4, m_byteSessionId.length);
                // Byte 14 is set below; bytes 14–15 match the Start request, and the body differs
                // only in its Action.
                buf[15] = (byte) 0x05;
                buf[16] = (byte) byteCurData.length;
                System.arraycopy(byteCurData, 0, buf, 20, byteCurData.length);
                buf[14] = (byte) 0x82;
                os.write(buf, 0, 20 + byteCurData.length);
            } catch (IOException e) {
            }
        }
        CloseUtils.close(_sData);
        _sData = null;

        CloseUtils.close(_sControl);
        _sControl = null;

        m_strSessionId = null;
        bbSrc = null;
    }


    /**
     * Closes the stream and session before the base class handles the focus loss.
     */
    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    /**
     * Sends one PTZ command on the given socket and returns true only if a reply body of at least
     * one byte was read; an IOException returns false.
     */
    static boolean internalPtz(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, String strCommand, int iPreset) {
        boolean output;
        try {
            InputStream isControl = s.getInputStream();
            OutputStream osControl = s.getOutputStream();
            int iRead = sendCmdPtz(hostInfo, isControl, osControl, byteSessionId, strSessionId, iChannel, strCommand, iPreset);
            if (iRead > 0)
                output = true;
            else
                output = false;
        } catch (IOException e) {
            output = false;
        }
        return output;
    }

    public static boolean internalGotoPreset(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, int iPreset) {
        boolean output;
        String strCommand = "GotoPreset";
        output = internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, iPreset);
        return output;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // Older models get no PTZ commands, and the call reports failure.
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // The channel string holds a decimal number set by setCamInstance, so it parses back to
        // the same zero-based int.
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalGotoPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, iPreset);
    }

    public static boolean internalSetPreset(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, int iPreset) {
        boolean output;
        String strCommand = "SetPreset";
        output = internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, iPreset);
        return output;
    }

    @Override
    public boolean setPreset(int iPreset) {
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalSetPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, iPreset);
    }

    /**
     * Maps the four pan directions to command names and sends them with preset 0xffff.
     */
    public static boolean internalPanKeyDown(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, PanDirection pan) {
        String strCommand = null;
        switch (pan) {
            case Left:
                strCommand = "DirectionLeft";
                break;
            case Right:
                strCommand = "DirectionRight";
                break;
            case Up:
                strCommand = "DirectionUp";
                break;
            case Down:
                strCommand = "DirectionDown";
                break;
        }
        return internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, 0xffff);
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalPanKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, pan);
    }

    /**
     * Sends "DirectionLeft" with preset 0xffffffff (-1) whatever pan is given.
     */
    public static boolean internalPanKeyUp(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, PanDirection pan) {
        boolean output;
        String strCommand = "DirectionLeft";
        output = internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, 0xffffffff);
        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalPanKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, pan);
    }

    /**
     * Maps IN to "ZoomTile" and OUT to "ZoomWide" and sends the command with preset 0xffff.
     */
    public static boolean internalZoomKeyDown(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, CameraInterface.ZOOM dir) {
        String strCommand = null;
        switch (dir) {
            case IN:
                strCommand = "ZoomTile";
                break;

            case OUT:
                strCommand = "ZoomWide";
                break;
        }
        return internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, 0xffff);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalZoomKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
    }

    /**
     * Sends "ZoomTile" with preset 0xffffffff (-1) whatever direction is given.
     */
    public static boolean internalZoomKeyUp(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId, int iChannel, CameraInterface.ZOOM dir) {
        boolean output;
        String strCommand = "ZoomTile";
        output = internalPtz(hostInfo, s, byteSessionId, strSessionId, iChannel, strCommand, 0xffffffff);
        return output;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        if (_bOlderModel)
            return false;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        int iChannel = StringUtils.toint(m_strChannel0Based);
        return internalZoomKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel, dir);
    }

    @Override
    public AudioStub createAudio() {
        // Older models get no audio; for the others, the 0xfa records handled in getBitmap are
        // pushed into this G.711 block player.
        return _bOlderModel ? null : new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes the fixed port 34567, the same value as DEFAULT_PORT.
        return canConnectPort(tcpProbeInfo, 34567, false, false, true);
    }

    @Override
    public boolean needsPossibleDeinterlace() {
        String strMakeModel = getProvider().getCameraMakeModel();
        // Only the first DVR make/model constant asks for deinterlacing.
        boolean output = CAMERA_HISUNG_DVR.equals(strMakeModel);
        return output;
    }
}
