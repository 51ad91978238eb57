/*
 * Streams live video and two-way audio from an IP camera or recorder over one persistent socket.
 * It sends a GET to /SDK/play whose body is a 44-byte binary command, then reads length-prefixed
 * binary packets from the same connection. getBitmap opens and authenticates the connection: Basic
 * first, then on a Digest challenge either ISAPI session login or a digest header. getPacket then
 * reads framed packets, and getVideoPacket rebuilds H.264 or H.265 NAL units with start codes for
 * the decoder, while audio packets on the same stream feed an AudioPushBlocks player. The socket,
 * the learned header bytes and the detected audio codec are fields kept across getBitmap calls;
 * RecordPart pushes microphone audio through the ISAPI two-way audio open, audioData and close
 * requests, and PTZ, preset and extra-button calls go to a second driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hikvision Ipcamera and NVR (through active-x)
 *
 */
public class CameraHikvisionSdkPlay extends CameraStubMpeg4 implements AudioPushBlocks.SetupCallback {

    public static final String CAMERA_HIKVISION_SDKPLAY_CAM = "Hikvision IP Camera (active-x)";
    public static final String CAMERA_HIKVISION_SDKPLAY_NVR = "Hikvision NVR (active-x)";

    /**
     * Maps each listed make and model to a driver name. Most entries point at one of the two
     * driver names above; two name the CAMERA_LTS_LTD8516 model string instead, which getBitmap
     * also compares to pick the recorder byte layout and default stream.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { 
        return new CameraProviderInterface.CompatibleMakeModel[] { 
                new CameraProviderInterface.CompatibleMakeModel("Alibi", "Alibi ALI-IPV3030R", CAMERA_HIKVISION_SDKPLAY_CAM), 
                new CameraProviderInterface.CompatibleMakeModel("Security Camera Warehouse", "SCW NWP5816P16", CAMERA_HIKVISION_SDKPLAY_NVR),
                new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7616", CAMERA_HIKVISION_SDKPLAY_NVR),
                
                new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTD8308T", "LTS LTD8516"), 
                
                new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD4665F", CAMERA_HIKVISION_SDKPLAY_CAM),
                
                new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-9016", "LTS LTD8516")};}
    
    /**
     * Provider for single cameras. isDvr returns false, so getBitmap reads Ch.# as a bare stream
     * number and writes it into byte 39 of the play command.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        public boolean isDvr() {
            return false;
        }

        public String getComment(){
            return "Enter stream number in Ch.# field. Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";
        }
    }
    /**
     * Provider for recorders. It does not override isDvr, and its comment asks for a channel and
     * stream pair such as 3,2, which the recorder branch of getBitmap parses.
     */
    public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
        
        public CameraProviderDvr(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        public String getComment(){
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2. Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";
        }
    }
    
    /**
     * Path of the streaming request; getBitmap also uses this path when it builds the digest
     * header.
     */
    static final String URL_PATH_VIDEO = "/SDK/play"; 
    
    static final int CAPABILITIES = 53535;
    
    /**
     * First two bytes of the first valid packet header, learned by getPacket. The value -1 means
     * not learned yet; until they are learned, getPacket cannot resynchronise after a bad header.
     */
    byte _bHeader1 = -1;
    byte _bHeader2 = -1;
    /**
     * Root URL after following any HTTP 302 redirect. It is resolved on the first successful
     * getBitmap call and reused for streaming, login and two-way audio URLs.
     */
    String _strRealUrlRoot;
    /**
     * Selects the H.265 depacketising and NAL-type rules instead of the H.264 ones, in both
     * getVideoPacket and getBitmap.
     */
    boolean _bH265; 
    
    /**
     * Open streaming socket kept between getBitmap calls; null means the next call must redo the
     * play request and authentication.
     */
    Socket _s = null;
    /**
     * Frames returned on the current connection. It is reset on each new connection and drives a
     * keep-alive every 50 frames.
     */
    int iFrameCount;
    
    /**
     * Second driver built with the same URL root and credentials, to which every PTZ, preset and
     * extra-button call is forwarded.
     */
    CameraHikvisionDs2Cd8153Fe _ptzDriver;
    public CameraHikvisionSdkPlay(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) { 
        super(provider, strUrlRoot, strUsername, strPassword);
        
        // The PTZ provider is looked up by model name in the factory registry, not taken from this
        // driver's own provider.
        CameraProviderInterface ptzProvider = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
        _ptzDriver = new CameraHikvisionDs2Cd8153Fe(ptzProvider, strUrlRoot, strUsername, strPassword);
        setCodec(0, 0);
    }
    
    // Each packet starts with a 16-byte header ending with the marker 55 66 77 88.
    int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException { 
        // Reads one framed packet. The header goes to a shared scratch buffer, and only the
        // payload is written to bufSrc at iOffset. The return is the payload length or an error
        // code: -1 no resync possible, -2 header after resync bad, -9 payload would overflow
        // bufSrc, -10 stream ended mid-payload.
        int iLength = -1;
        byte[] buf = ResourceUtils.getReadBuf();
        if (ResourceUtils.readIntoBuffer(is, buf, 0, 16) < 16
                || buf[12] != (byte)0x55 || buf[13] != (byte)0x66 
                || buf[14] != (byte)0x77 || buf[15] != (byte)0x88) {
            
            // Resynchronising needs the two leading header bytes seen on an earlier good packet.
            // It scans at most 50000 bytes for them and otherwise gives up with -1.
            if (_bHeader1 != -1) { 
                if (!ResourceUtils.skipUntilMarker(is, 50000, _bHeader1, _bHeader2))
                    return iLength;
            } else
                return iLength;
            
            // The two marker bytes were consumed by the scan, so they are put back at the front
            // and only the remaining 14 header bytes are read.
            buf[0] = _bHeader1;
            buf[1] = _bHeader2;
            
            if (ResourceUtils.readIntoBuffer(is, buf, 2, 14) < 14 || 
                        buf[12] != (byte)0x55 || buf[13] != (byte)0x66 
                        || buf[14] != (byte)0x77 || buf[15] != (byte)0x88)
                return -2;
        }
        
        if (_bHeader1 == -1) { 
            _bHeader1 = buf[0];
            _bHeader2 = buf[1];
        }
        // The length field is little-endian and includes the 16 header bytes, so a field of 0x05DC
        // (1500) gives a 1484-byte payload.
        int iLength1 = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
        iLength = iLength1 - 16;

        // Unlike the length, the type field is big-endian. getVideoPacket and getBitmap use it to
        // tell stream headers and audio from video.
        int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 4);
        pType.set(iType);
        
        // The payload must fit from iOffset to the buffer end. A 1484-byte payload at offset
        // 357000 in a 358400-byte buffer gives -9, and the payload is left unread on the stream.
        if (iOffset + iLength > bufSrc.length) {
            iLength = -9;
        } else if (ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength) < iLength) {
            iLength = -10;
        }
        return iLength;
    }
    
    /**
     * Appends one complete unit to bufSrc at iBufOffset and returns its length. Non-video packets
     * are copied as they are. Video payloads get a 00 00 00 01 start code, and fragmented NAL
     * units are joined until the end fragment arrives. A negative return comes from getPacket or
     * is -9 on overflow; a cancelled thread ends the loop with whatever was assembled.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc, int iBufOffset, Ptr<Integer> pType) throws IOException { 
        int iStartOffset = iBufOffset;
        while (!WebCamUtils.isThreadCancelled()) {
            int iRead = getPacket(is, bufSrc, iBufOffset, pType);
            if (iRead < 0)
                return iRead;
            int iType = pType.get();
            // Stream headers (any type with a bit of 0x1010 set), the three audio types and 0x801A
            // are returned raw, with no start code added.
            if ((iType & 0x1010) != 0) {
                iBufOffset += iRead;
                break;
            } else if (iType == 0x8080 || iType == 0x8088 || iType == 0x80E6) {
                iBufOffset += iRead;
                break;
            } else if (iType == 0x801A) {
                iBufOffset += iRead;
                break;
            } else if (_bH265) { 
                int iNalIndex = iBufOffset;
                iBufOffset += iRead;

                byte bNal = (byte)((bufSrc[iNalIndex] >> 1) & 0x3f);
                if (bNal == 48) { 
                    // Aggregation packet: ignored
                }
                else if (bNal == 49) { 
                    // FU
                    int iRawDataOffset = iNalIndex;
                    
                    // The third byte is the FU header: bit 7 marks the first fragment, bit 6 the
                    // last, and the low six bits hold the type of the NAL unit being rebuilt.
                    byte start_bit = (byte) (bufSrc[iRawDataOffset+2] & 0x80);
                    byte end_bit = (byte) (bufSrc[iRawDataOffset+2] & 0x40);
                    int fu_type = (0x3f & bufSrc[iRawDataOffset + 2]);
                    
                    int donl_field_size = 2;
                    // Bytes stripped from each fragment: two payload-header bytes plus one FU
                    // header byte.
                    int iSkip = 3; 
                    
                    boolean using_donl_field = false;
                    if(using_donl_field) { 
                        iSkip += donl_field_size;
                    }
                    
                    // A start fragment may only open a unit. If it arrives after other data, the
                    // reset makes the next packet overwrite from iStartOffset, so both the partial
                    // unit and this fragment are dropped.
                    if (start_bit != 0) { 
                        if (iRawDataOffset > iStartOffset) { 
                            // If not at start the we need to ignore this frame.
                            iBufOffset = iStartOffset;
                            continue;
                        } else { 
                            // The rebuilt header keeps the F bit and the top LayerID bit (mask
                            // 0x81) of the first byte and puts the FU type in bits 1 to 6. For
                            // first byte 0x62 and fu_type 19 this gives 0x00 | 0x26 = 0x26. Both
                            // bytes are saved before bytes 0 to 5 are overwritten.
                            byte new_hdr[] = new byte[2];
                            /* First byte consists of F bit from payload header,
                            * type field and LayerID msb from the fu header. */
                            new_hdr[0] = (byte) ((bufSrc[iRawDataOffset+0]&0x81) | (fu_type << 1));
                            /* Second byte - Payload header LayerID lsbs and 
                            * TID field. */
                            new_hdr[1] = bufSrc[iRawDataOffset+1];
                            // The payload moves from offset 3 to offset 6, making room for the
                            // start code and the two-byte header, so the unit grows by 3 bytes: a
                            // 1000-byte fragment becomes 1003 bytes.
                            System.arraycopy(bufSrc, iRawDataOffset + iSkip, bufSrc, iRawDataOffset + 6, iRead - iSkip);
                            iBufOffset += 6-iSkip;
                            bufSrc[iRawDataOffset+0] = 0;
                            bufSrc[iRawDataOffset+1] = 0;
                            bufSrc[iRawDataOffset+2] = 0;
                            bufSrc[iRawDataOffset+3] = 1;
                            bufSrc[iRawDataOffset+4] = new_hdr[0];
                            bufSrc[iRawDataOffset+5] = new_hdr[1];
                        }
                    } else { 
                        if (iRawDataOffset == iStartOffset) {
                            // Continuation without a start fragment: drop it.
                            iBufOffset = iStartOffset;
                            continue;
                        }
                        // Middle and end fragments lose their three header bytes by shifting the
                        // payload left onto them, so each payload follows the previous one
                        // directly.
                        System.arraycopy(bufSrc, iRawDataOffset + iSkip, bufSrc, iRawDataOffset, iRead - iSkip);
                        iBufOffset -= iSkip;
                    }

                    // Only the end fragment completes the unit. Its real type is read back from
                    // the rebuilt header at iStartOffset + 4; until then the loop keeps reading
                    // fragments.
                    if (end_bit != 0) {
                        bNal = (byte)((bufSrc[iStartOffset + 4] >> 1) & 0x3f);
                    }
                    else
                        continue;
                }
                else if (bNal == 50) { 
                    // PACI
                }
                else {
                    // Single NAL unit: after checking that the grown unit still fits, the payload
                    // is shifted right by four bytes to make room for the start code.
                    if (iNalIndex + 4 + iRead > bufSrc.length)
                        return -9;
                    System.arraycopy(bufSrc, iNalIndex + 0, bufSrc, iNalIndex + 4, iRead);
                    iBufOffset += 4;
                    
                    bufSrc[iNalIndex + 0] = 0;
                    bufSrc[iNalIndex + 1] = 0;
                    bufSrc[iNalIndex + 2] = 0;
                    bufSrc[iNalIndex + 3] = 1;
                }
            } else { 
                int iNalIndex = iBufOffset;
                iBufOffset += iRead;
    
                // H.264 path. The NAL type is the low five bits of the first byte; type 28 is
                // FU-A, whose second byte is the FU header.
                byte bNal = (byte)(bufSrc[iNalIndex] & 0x1F);
                if (bNal == 28) { 
                    //FU-A
                    byte indicator = bufSrc[iNalIndex];
                    byte fu_header = bufSrc[iNalIndex + 1];
                    
                    // fu_header is signed, so shifting right by 7 gives -1 rather than 1 when the
                    // start bit is set; only zero versus non-zero is tested.
                    byte start_bit = (byte)(fu_header >> 7);
                    byte end_bit = (byte)((fu_header & 0x40) >> 6);
                    
                    if (start_bit != 0) { 
                        if (iNalIndex > iStartOffset) { 
                            // If not at start the we need to reset to beginning of buffer
                            // and ignore this packet.
                            iBufOffset = iStartOffset;
                            continue;
                        } else { 
                            // The payload moves from offset 2 to offset 5, leaving room for the
                            // four-byte start code and a one-byte NAL header, so a 1000-byte
                            // fragment becomes 1003 bytes.
                            System.arraycopy(bufSrc, iNalIndex + 2, bufSrc, iNalIndex + 5, iRead - 2);
                            iBufOffset += 3;
                            
                            bufSrc[iNalIndex + 0] = 0;
                            bufSrc[iNalIndex + 1] = 0;
                            bufSrc[iNalIndex + 2] = 0;
                            bufSrc[iNalIndex + 3] = 1;
                            
                            byte nal_type    =  (byte) (fu_header & 0x1f); 
                            byte reconstructed_nal;
                            
                            // The rebuilt header takes the F and NRI bits (0xE0) from the FU
                            // indicator and the type from the FU header. Indicator 0x7C with FU
                            // header 0x85 gives 0x60 | 0x05 = 0x65, an IDR slice.
                            reconstructed_nal = (byte) (indicator & 0xe0);     
                            reconstructed_nal |= (nal_type);     
                            bufSrc[iNalIndex + 4] = reconstructed_nal;
                        }
                    } else { 
                        if (iNalIndex == iStartOffset) {
                            // Continuation without a start fragment: drop it.
                            iBufOffset = iStartOffset;
                            continue;
                        }
                        // Continuation fragments lose their two header bytes, so consecutive
                        // payloads join into one NAL unit after the rebuilt header.
                        System.arraycopy(bufSrc, iNalIndex + 2, bufSrc, iNalIndex, iRead - 2);
                        iBufOffset -= 2;
                    }

                    if (end_bit != 0) {
                        // The completed unit's type is read from the header that the start
                        // fragment wrote at iStartOffset + 4.
                        bNal = (byte)(bufSrc[iStartOffset + 4] & 0x1F);
                    }
                    else
                        continue;
                }
                else {
                    if (iNalIndex + 4 + iRead > bufSrc.length)
                        return -9;
                    System.arraycopy(bufSrc, iNalIndex + 0, bufSrc, iNalIndex + 4, iRead);
                    iBufOffset += 4;
                    
                    bufSrc[iNalIndex + 0] = 0;
                    bufSrc[iNalIndex + 1] = 0;
                    bufSrc[iNalIndex + 2] = 0;
                    bufSrc[iNalIndex + 3] = 1;
                }
            }
            // Reached for complete units and for packets passed through untouched; unfinished
            // fragments loop back through the continue statements above.
            break;
        }
        return iBufOffset - iStartOffset;
    }
    
    /**
     * Audio codec learned from the first audio packet type on the stream. Once set it is not
     * changed, and createAudio uses it to initialise playback right away.
     */
    AudioPushBlocks.ENCODING _audioEncoding;
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Returns one decoded frame, or null. The stream socket survives between calls only while
        // frames keep arriving and the view is visible; otherwise finally closes it, and the next
        // call redoes the full play request and login.
        Bitmap output = null;
        
        // The redirect lookup is retried on later calls until it succeeds; a null result means no
        // frame can be requested this time.
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot == null)
            return null;
        
        try { 
            // bNewConn stays fixed for the whole call. On a fresh connection every P slice read in
            // this call is dropped, so the first frame shown starts from a key frame or parameter
            // sets.
            boolean bNewConn = _s == null;
            if (_s == null) { 
                iFrameCount = 0;
                
                // Build the 44-byte play command
                byte[] buf = ResourceUtils.getReadBuf();
                // The 44-byte command is sent after the HTTP headers as the request body, matching
                // Content-Length: 44. Byte 3 carries that length, just as byte 3 of the 32-byte
                // keep-alive carries 32.
                Arrays.fill(buf, 0, 44, (byte)0);
                buf[3] = 44;
                buf[13] = 3;
    
                if (!getProvider().isDvr()) { 
                    // Cameras: Ch.# is a 1-based stream number, so entering 2 writes stream index
                    // 1 into byte 39.
                    int iStream = StringUtils.toint(m_strCamInstance, 2) - 1;
                    buf[35] = 1;
                    buf[39] = (byte)iStream; // stream index
                } else { 
                    // Recorders: Ch.# is split into channel and stream, so 3,2 gives channel 3 and
                    // stream 2, and byte 39 gets the stream minus one. Most recorders get 0x20 +
                    // channel in byte 35 (0x23 for channel 3); the CAMERA_KTC_OMNI960 and
                    // CAMERA_LTS_LTD8516 models get the bare channel.
                    String strMakeModel = getProvider().getCameraMakeModel();
                    Ptr<Integer> pStream = new Ptr<Integer>();
                    int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1,
                                                StringUtils.equals(CAMERA_LTS_LTD8516, strMakeModel) ? 2 : 1);
                    if (StringUtils.equals(CAMERA_KTC_OMNI960, strMakeModel) ||
                            StringUtils.equals(CAMERA_LTS_LTD8516, strMakeModel)) { 
                        buf[35] = (byte)iCamInstance;
                    } else { 
                        buf[35] = (byte)(0x20 + iCamInstance);
                    }
                    buf[39] = (byte) (pStream.get() - 1); // stream index
                }
                buf[42] = 4; 
                
                StringBuilder bufRequestWithoutAuth = new StringBuilder();
                bufRequestWithoutAuth.append("GET "+URL_PATH_VIDEO+" HTTP/1.1\r\n");
                bufRequestWithoutAuth.append("HOST: 10.1.1.2\r\n");
                bufRequestWithoutAuth.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
                bufRequestWithoutAuth.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*.*;q=0.8\r\n");
                bufRequestWithoutAuth.append("Accept-Language: ZH-cn;zh;q=0.5\r\n");
                bufRequestWithoutAuth.append("Accept-Charset: gb2312,utf8;q=0.7,*;q=0.7\r\n");
                // The [AUTH_HEADER] placeholder lets one header block be reused with Basic, digest
                // or session-cookie credentials by string replacement; an empty replacement sends
                // no credentials line.
                bufRequestWithoutAuth.append("[AUTH_HEADER]");
                bufRequestWithoutAuth.append("Connection: keep-alive\r\n");
                bufRequestWithoutAuth.append("Content-Type: application/octet-stream\r\n");
                bufRequestWithoutAuth.append("Content-Length: 44\r\n");
                
                String strAuthHeaderToAdd = "";
                bufRequestWithoutAuth.append("\r\n");
                String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                if (encoding != null)
                    strAuthHeaderToAdd = String.format("Authorization: Basic %1$s\r\n", encoding);
                String strRequestWithAuth = bufRequestWithoutAuth.toString().replace(
                        "[AUTH_HEADER]", strAuthHeaderToAdd);
    
                // A raw socket is used because the reply is an HTTP header followed by a
                // continuing binary packet stream on the same connection.
                _s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
                InputStream is = _s.getInputStream();
                OutputStream os = _s.getOutputStream();
                os.write(strRequestWithAuth.getBytes());
                os.write(buf, 0, 44);
                
                int iStatusCode = WebCamUtils.readStatusCode(is);
                // Only a 401 whose headers offer Digest triggers the fallback. The first socket is
                // closed, and a second one is opened below with the new credentials.
                if (iStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !WebCamUtils.isThreadCancelled()) { 
                    // try digest authentication    
                    String strDigestResponseHeaders = WebCamUtils.readResponseHeaders(is);
                    if (StringUtils.contains(strDigestResponseHeaders, "WWW-Authenticate: Digest")) {
                        CloseUtils.close(_s);
                        _s = null;
                        
                        // Session login: fetch the login capabilities first
                        String strUrl = _strRealUrlRoot + "/ISAPI/Security/sessionLogin/capabilities?username="+getUsernameUrlEncoded();
                        String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, null, null, "GET"); 

                        DigestAuthUtils.clearDigestCacheKeyAndRoot(strDigestCacheKey);
                        
                        // The capabilities reply supplies sessionID, challenge, iterations, salt
                        // and isIrreversible. With no challenge, or with iterations missing and so
                        // parsed as -1, the digest branch below is taken instead.
                        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                        String strSessionId = StringUtils.getValueBetween(strHtml, "<sessionID>", "<");
                        String strChallenge = StringUtils.getValueBetween(strHtml, "<challenge>", "<");
                        int iIterations = StringUtils.toint(StringUtils.getValueBetween(strHtml, "<iterations>", "<"), -1);
                        if (!StringUtils.isEmpty(strChallenge) && iIterations >= 0 && !WebCamUtils.isThreadCancelled()) {
                            String strIsIrreversible = StringUtils.getValueBetween(strHtml, "<isIrreversible>", "<");
                            String strSalt = StringUtils.getValueBetween(strHtml, "<salt>", "<");
                            String strPass;
                            // Irreversible mode hashes username + salt + password with SHA-256,
                            // then that hex + challenge, then iterations - 2 further rounds;
                            // iterations 100 gives 2 + 98 = 100 hashes. Each result is carried on
                            // as lowercase hex.
                            if (StringUtils.equals(strIsIrreversible, "true")) {
                                // Salted password
                                byte[] hash = EncodingUtils.sha256Encode(getUsername() + strSalt + getPassword());
                                strPass = HexUtils.bytesToHexStr(hash, 0, hash.length, false).toLowerCase();
                                
                                hash = EncodingUtils.sha256Encode(strPass + strChallenge);
                                strPass = HexUtils.bytesToHexStr(hash, 0, hash.length, false).toLowerCase();
                                for (int iRound = 2; iRound < iIterations; iRound++) { 
                                    hash = EncodingUtils.sha256Encode(strPass);
                                    strPass = HexUtils.bytesToHexStr(hash, 0, hash.length, false).toLowerCase();
                                }
                            } else { 
                                // Plain mode hashes the password with SHA-256, appends the
                                // challenge to its hex, then runs iterations - 1 rounds;
                                // iterations 100 also gives 1 + 99 = 100 hashes.
                                byte[] hash = EncodingUtils.sha256Encode(getPassword());
                                strPass = HexUtils.bytesToHexStr(hash, 0, hash.length, false).toLowerCase();
                                    
                                strPass += strChallenge;
                                for (int iRound = 1; iRound < iIterations; iRound++) { 
                                    hash = EncodingUtils.sha256Encode(strPass);
                                    strPass = HexUtils.bytesToHexStr(hash, 0, hash.length, false).toLowerCase();
                                }
                            }
                            
                            // The login body carries the username, the derived hash and the
                            // session id from the capabilities reply.
                            String strData = String.format("<SessionLogin><userName>%1$s</userName><password>%2$s</password><sessionID>%3$s</sessionID></SessionLogin>", getUsername(), strPass, strSessionId);
                            strUrl = _strRealUrlRoot + "/ISAPI/Security/sessionLogin?timeStamp="+System.currentTimeMillis();
                            
                            ArrayList<Header> requestHeaders = new ArrayList<Header>();
                            requestHeaders.add(new Header("If-Modified-Since", "0"));
                            requestHeaders.add(new Header("X-Requested-With", "XMLHttpRequest"));
                            strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, requestHeaders, 15000, strData);
                            // Login counts only with statusValue 200 and a returned sessionID.
                            // Otherwise the call records HTTP 500 as the last response and returns
                            // null.
                            int iStatusValue = StringUtils.toint(StringUtils.getValueBetween(strHtml, "<statusValue>", "<"), -1);
                            strSessionId = StringUtils.getValueBetween(strHtml, "<sessionID>", "<");
                            if (iStatusValue != 200 || strSessionId == null) {
                                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_INTERNAL_ERROR, -1, null);
                                return null;
                            }

                            // The session id is sent as a WebSession cookie in place of an
                            // Authorization header.
                            strAuthHeaderToAdd = String.format("Cookie: WebSession=%1$s\r\n", strSessionId);
                    
                        } else if (!WebCamUtils.isThreadCancelled()) {
                            // Digest authentication
                            String strUrl1 = _strRealUrlRoot + "/ISAPI/Security/userCheck?timeStamp="+System.currentTimeMillis(); 
                            strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl1, null, null, "GET"); 
                            DigestAuthUtils.clearDigestCacheKeyAndRoot(strDigestCacheKey);
                            WebCamUtils.loadWebCamTextManual(strUrl1, null, null, 15000);
                                    
                            String strResponseHeaders = WebCamUtils.getLastUrlResponse().getResponseHeaders();
                                    
                            // Creates the digest auth header for the video request
                            strUrl1 = _strRealUrlRoot + "/SDK/play"; 
                            String strDigestHeaderValue = DigestAuthUtils.getDigestCache(
                                        DigestAuthUtils.storeDigestCacheForResponse(strUrl1, getUsername(), getPassword(), "GET", strResponseHeaders));
                                
                            strAuthHeaderToAdd = String.format("Authorization: Digest %1$s\r\n", strDigestHeaderValue);
                        }
    
                        // The same header template and 44-byte command are sent again on a new
                        // socket. The status read here replaces the 401 for the check below.
                        if (strAuthHeaderToAdd != null && !WebCamUtils.isThreadCancelled()) { 
                            strRequestWithAuth = bufRequestWithoutAuth.toString().replace(
                                    "[AUTH_HEADER]", strAuthHeaderToAdd);
    
                            _s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
                            is = _s.getInputStream();
                            os = _s.getOutputStream();
                            os.write(strRequestWithAuth.getBytes());
                            os.write(buf, 0, 44);
                            
                            iStatusCode = WebCamUtils.readStatusCode(is);
                        }
                    }
                }
                // Any status other than 200, including a 401 without a Digest offer, ends the
                // attempt, and finally closes the socket.
                if(iStatusCode != HttpURLConnection.HTTP_OK)
                    return null;
                String strResponseHeaders = WebCamUtils.readResponseHeaders(is);
                if(strResponseHeaders == null)
                    return null;
                
                String strValue = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
                int iLength = StringUtils.toint(strValue, -1);
                // With no Content-Length and a binary content type, the body starts with a 4-byte
                // big-endian length that includes itself, so a prefix of 20 means 16 more bytes
                // follow.
                if (iLength < 0 && 
                        (StringUtils.contains(strResponseHeaders, "Opaque/data") ||
                                StringUtils.contains(strResponseHeaders, "application/octet-stream"))) {
                    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
                        if (iRead == 4) {
                            iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0) - 4;
                        }
                }
                if(iLength < 0){ 
                	return null;
                } else { 
                    // The reply body is read and discarded in chunks of the scratch-buffer size,
                    // so that reading starts at a packet header.
                    int iRemaining = iLength;
                    while (iRemaining > 0) {
                        int iChunk = Math.min(iRemaining, buf.length);
                        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iChunk);
                        if (iRead < iChunk)
                            return null;
                        iRemaining -= iChunk;
                    }
                }
            }
    
            if (_s != null) { 
                InputStream is = _s.getInputStream();
                
                // One 358400-byte buffer holds the unit being accumulated, which always starts at
                // offset 0 when it is passed to processFrame.
                ByteBuffer bbSrc = getVideoByteBuffer(358400);
                byte[] bufSrc = bbSrc.array();
                Ptr<Integer> pType = new Ptr<Integer>();
                
                // Read packets until a frame is decoded; send a keep-alive every 50 frames
                int iTries = 0;
                int iMaxTries = 75;
                for (int iLength1 = 0, iOffset = 0, iSkipPFrames = 0; 
                        iTries++ < iMaxTries && !Thread.currentThread().isInterrupted(); ) { 
                    
                    int iRead = getVideoPacket(is, bufSrc, iOffset, pType);
                    if (iRead < 0) {
                        return null;
                    }
                    iLength1 += iRead;
                    int iType = pType.get();
                    
                    // A stream header restarts accumulation, and its bytes are never decoded.
                    if (((iType & 0x1010) != 0)) {
                    // Stream header
                        iOffset = 0;
                        iLength1 = 0;
                        
                        continue;
                    } else if (iType == 0x8080 || iType == 0x8088 || iType == 0x80E6) {
                        // Audio packets
                        if (_audioEncoding == null) {
                            // 0x8080 maps to G.711 mu-law, 0x8088 to A-law and 0x80E6 to G.726.
                            _audioEncoding = (iType == 0x8080) ? AudioPushBlocks.ENCODING.G711 : (
                                            iType == 0x8088 ? AudioPushBlocks.ENCODING.G711a : AudioPushBlocks.ENCODING.G726_16K_LEFT); 
                        }
                        if (_audio != null) { 
                            // Audio blocks reach the player only when _audio, checked again while
                            // holding _audioLock, is an AudioPushBlocks; otherwise they are
                            // dropped.
                            synchronized(_audioLock) {
                                if (_audio != null && _audio instanceof AudioPushBlocks) {
                                    AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
                                    audioPushBlocks.addPlaybackBlock(bufSrc, 0, iLength1);
                                }
                            }
                        }
                        
                        if (output == null) {
                            iOffset = 0;
                            iLength1 = 0;
                            continue;
                        }
                    } else if (_bH265) { 
                        // The type of the unit just read sits at iOffset + 4, right after its
                        // start code, even when earlier parameter sets are held in front of it.
                        byte bNal = (byte) ((bufSrc[iOffset + 4] >> 1) & 0x3f);
        
                        // On a new connection skip P frames until a key frame arrives
                        if (bNewConn && bNal == 1) {
                            iOffset = 0;
                            iLength1 = 0;
                            continue;
                        } else if (!bNewConn && bNal == 1) {
                            iSkipPFrames--;
                            if (iSkipPFrames > 0) {
                                processFrame(bbSrc, 0, iLength1, iScreenWidth, iScreenHeight);
                                iOffset = 0;
                                iLength1 = 0;
                                continue;
                            }
                        }
                        
                        // Small parameter-set packets: keep accumulating
                        if ((bNal == 32 || bNal == 33 || bNal == 34 || bNal == 39) && iLength1 < 500) {
                            iOffset += iRead;
                            continue;
                        }
        
                        // VPS, IDR (19) and TRAIL_R (1) units are sent to the decoder as the whole
                        // buffer from 0 to iLength1. A VPS gets here only once the held parameter
                        // sets reach 500 bytes.
                        if (bNal == 32 || bNal == 19 || bNal == 1) { 
                            boolean bGrabFrame = processFrame(bbSrc, 0, iLength1, iScreenWidth, iScreenHeight);
                            if (bGrabFrame) { 
                                if (isVideoStale()) { 
                                    iOffset = 0;
                                    iLength1 = 0;
                                    continue;
                                }
                                    
                                output = grabCurrentFrame();
                            }
                            
                            if (output != null) { 
                                iFrameCount++;
                                // Every 50th frame returned on this connection sends a 32-byte
                                // keep-alive on the stream socket.
                                if (iFrameCount % 50 == 0) {
                                    byte[] bufKeepAlive = ResourceUtils.getReadBuf();
                                    Arrays.fill(bufKeepAlive, 0, 32, (byte)0);
                                    bufKeepAlive[3] = 32;
                                    bufKeepAlive[13] = 3;
                                    bufKeepAlive[15] = 0x06;
                                    _s.getOutputStream().write(bufKeepAlive, 0, 32);
                                }
                            }
                        }
                    } else { 
                        // H.264 types used below: 1 non-IDR slice, 5 IDR slice, 6 SEI, 7 SPS, 8
                        // PPS.
                        byte bNal = (byte) (bufSrc[iOffset + 4] & 0x1F);
                    
                        // On a new connection skip P frames until a key frame arrives
                        if (bNewConn && bNal == 1) {
                            iOffset = 0;
                            iLength1 = 0;
                            continue;
                        } else if (!bNewConn && bNal == 1) {
                            iSkipPFrames--;
                            if (iSkipPFrames > 0) {
                                processFrame(bbSrc, 0, iLength1, iScreenWidth, iScreenHeight);
                                iOffset = 0;
                                iLength1 = 0;
                                continue;
                            }
                        }
                        
                        // Small parameter-set packets: keep accumulating
                        if ((bNal == 7 || bNal == 8 || bNal == 6) && iLength1 < 200) {
                            iOffset += iRead;
                            continue;
                        }
        
                        // An SPS reaches the decoder only once the held units reach 200 bytes; IDR
                        // and non-IDR slices always do.
                        if (bNal == 7 || bNal == 5 || bNal == 1) { 
                            boolean bGrabFrame = processFrame(bbSrc, 0, iLength1, iScreenWidth, iScreenHeight);
                            if (bGrabFrame) {
                                // A frame that isVideoStale rejects is discarded, and reading
                                // continues within the same try budget.
                                if (isVideoStale()) { 
                                    iOffset = 0;
                                    iLength1 = 0;
                                    continue;
                                }
                                output = grabCurrentFrame();
                            }
                            
                            if (output != null) { 
                                iFrameCount++;
                                if (iFrameCount % 50 == 0) {
                                    byte[] bufKeepAlive = ResourceUtils.getReadBuf();
                                    Arrays.fill(bufKeepAlive, 0, 32, (byte)0);
                                    bufKeepAlive[3] = 32;
                                    bufKeepAlive[13] = 3;
                                    bufKeepAlive[15] = 0x06;
                                    _s.getOutputStream().write(bufKeepAlive, 0, 32);
                                }
                            }
                        } 
                    } 
                    // Without a frame the buffer restarts at 0; a returned frame ends the loop.
                    if (output == null) { 
                        iOffset = 0;
                        iLength1 = 0;
                        continue;
                    } 
                    break;
                }
                
                // This is true only when all 75 tries passed without a frame, in which case the
                // decoder is restarted.
                if (iTries > iMaxTries) { 
                    restartDecoder();
                }
            }
    
        }  catch (OutOfMemoryError e) {
            // Couldn't decode the frame, clear caches and return null
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // Hidden views and failed reads release the socket, so only a visible stream that
            // yields frames stays connected between calls.
            if (output == null || !bIsVisible) { 
                disconnect();
            } 
        }
        
        return output;
    } 

    /**
     * Closing and nulling _s makes the next getBitmap reconnect and authenticate again.
     */
    void disconnect() { 
        CloseUtils.close(_s);
        _s = null;
    }
    
    @Override
    public void lostFocus() {
        // Both the stream socket and the PTZ driver are released before the base class handles the
        // loss of focus.
        disconnect();
        _ptzDriver.lostFocus();
        super.lostFocus();
    }
    
    @Override
    public void logout() {
        // logout is passed on to the PTZ driver; unlike lostFocus, it does not close the stream
        // socket here.
        _ptzDriver.logout();
        super.logout();
    }
    
    @Override
    public boolean gotoHomePosition() { 
        // This and the other PTZ, preset and extra-button calls below are forwarded unchanged to
        // _ptzDriver, and its result is returned.
        return _ptzDriver.gotoHomePosition();
    }

    @Override
    public boolean gotoPreset(int iPreset) { 
        return _ptzDriver.gotoPreset(iPreset);
    }
    
    @Override
    public boolean setPreset(int iPreset) { 
        return _ptzDriver.setPreset(iPreset);
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan) { 
        return _ptzDriver.panKeyDown(pan); 
    }
    @Override
    public boolean panKeyUp(PanDirection pan) { 
        return _ptzDriver.panKeyUp(pan); 
    }
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) { 
        return _ptzDriver.zoomKeyDown(dir); 
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) { 
        return _ptzDriver.zoomKeyUp(dir); 
    }
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { 
        return _ptzDriver.getExtraButtonLabel(buttonIndex);
    }
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) { 
        return _ptzDriver.getExtraButtonList(strLabel);
    }
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) { 
        return _ptzDriver.extraButtonKeyDown(extra); 
    }
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) { 
        return _ptzDriver.extraButtonKeyUp(extra); 
    }
    
    /**
     * Model names compared in getBitmap to choose the recorder byte layout and the default stream.
     */
    public static final String CAMERA_LTS_LTD8516 = "LTS LTD8516";
    public static final String CAMERA_KTC_OMNI960 = "KT&C OMNI960";
    
    public static final String CAMERA_CELIUS_IN1_SERIES = "Celius CEL-iN Series A";
    public static final String CAMERA_ABUS_IPCB72500 = "ABUS IPCB7250";
    public static final String CAMERA_ABUS_TVIP61560 = "ABUS TVIP61560";
    public static final String CAMERA_ABUS_TVIP82900 = "ABUS TVIP82900";
    public static final String CAMERA_ANNKE_DU_L81A = "Annke DU-L81A";
    public static final String CAMERA_TRENDNET_TVIP410PI = "TRENDnet TV-IP410PI";

    /**
     * Sends microphone audio to the device over its two-way audio channel. recordSocketPlay opens
     * the channel on first use and then pushes one encoded block per call; recordSocketStop closes
     * the channel, and recordAudioDispose frees the microphone. The encoding comes from the parent
     * AudioPushBlocks and the channel id from setAudioId.
     */
    public static class RecordPart implements AudioStub.RecordOnlyDelegate {
        
        /**
         * Holds whichever socket doRequest opened last. After the audioData request it stays open,
         * and _recordOutputStream carries the encoded audio.
         */
        Socket _recordSocket = null;
        OutputStream _recordOutputStream = null;
        AudioRecord _record = null;
        NativeLib _recordNativeLib;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        int _iSampleSize;
        String _strUrlRoot, _strUsername, _strPassword;
        AudioPushBlocks _parent;
        /**
         * Channel id used in the two-way audio paths; it is 1 until setupAudioPushBlocks supplies
         * the device's id.
         */
        String _strAudioId;
        
        public RecordPart(String strUrlRoot, String strUsername, String strPassword, AudioPushBlocks parent) {
            _strUrlRoot = strUrlRoot;
            _strUsername = strUsername;
            _strPassword = strPassword;
            _parent = parent;
            _strAudioId = "1";
        }
        
        public void setAudioId(String strAudioId) { 
            _strAudioId = strAudioId;
        }
        
        /**
         * Opens a new connection, sends a PUT with Content-Length 0, and returns the status code.
         * The socket and its output stream stay in the fields for the caller to close. When
         * bufResponse is given, its contents are replaced by the response headers.
         */
        int doRequest(String strPath, String strContentType, StringBuilder bufResponse) throws Exception { 
            
            _recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
            InputStream is = _recordSocket.getInputStream();
            _recordOutputStream = _recordSocket.getOutputStream();
           
            StringBuilder str = new StringBuilder();
            str.append("PUT " + strPath + " HTTP/1.1\r\n");
            str.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
            String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if (encoding != null)
                str.append("Authorization: Basic " + encoding + "\r\n");
            str.append("Connection: keep-alive\r\n");

            // If has content type then data will be written to socket after headers
            str.append("Content-Length: 0\r\n");
            
            if (strContentType != null)
                str.append("Content-Type: " + strContentType + "\r\n");
            
            str.append("\r\n");
            _recordOutputStream.write(str.toString().getBytes());
            
            int iStatusCode = WebCamUtils.readStatusCode(is);
            String strResponseHeaders = WebCamUtils.readResponseHeaders(is);
            if (bufResponse != null) { 
                bufResponse.setLength(0);
                bufResponse.append(strResponseHeaders);
            }
            return iStatusCode;
        }
        
        @Override
        public void recordAudioInitialize(AudioStub audio) {
        }
        
        @Override
        public boolean recordSocketPlay() throws Exception {
            // The native codec library is fetched once and reused for every block.
            if (_recordNativeLib == null)
                _recordNativeLib = NativeLib.getNativeLib();
            
            // Channel setup runs only while no socket is open; later calls go straight to reading
            // and sending one block.
            if (_recordSocket == null) { 
                if (_record == null) { 
                    AudioPushBlocks.ENCODING encoding = _parent.getEncoding();
                    if (encoding == null || _strAudioId == null)
                        return false;
                    
                    // Capture is 8 kHz mono 16-bit PCM. The platform's minimum buffer size serves
                    // both as the AudioRecord buffer and as the samples read per call.
                    _iSampleSize = AudioRecord.getMinBufferSize(8000, 
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                            AudioFormat.ENCODING_PCM_16BIT);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(_iSampleSize); 
                    // G.711 writes one byte per sample, so its output buffer matches the sample
                    // count. G.726 at 16 kbit/s uses 2 bits per 8 kHz sample, four samples per
                    // byte, so a quarter suffices.
                    switch(encoding) {
                    case G711:
                    case G711a: 
                        _record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize);
                        break;
                    case G726_16K_LEFT:
                        _record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize / 4);
                        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 1);
                        break;
                    default:
                        return false;
                    }
    
                    _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                            AudioFormat.ENCODING_PCM_16BIT, _iSampleSize);
                    // A microphone that fails to initialise is released at once and the call
                    // fails, so a later call starts over.
                    if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                        _record.release();
                        _record = null;
                        return false;
                    }
                    _record.startRecording();
                }
                StringBuilder bufResponse = new StringBuilder();
                // The open request must return 200 and a positive Content-Length, and its body
                // must hold a sessionId, or the call fails.
                int iStatusCode = doRequest("/ISAPI/System/TwoWayAudio/channels/" + 
                                _strAudioId + "/open", null, bufResponse); 
                if (iStatusCode != HttpURLConnection.HTTP_OK)
                    return false;
                int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(
                                bufResponse.toString(), "Content-Length"), 0);
                if (iContentLength <= 0)
                    return false;
                
                // Response body carries <sessionId>...</sessionId>
                String strHtml = ResourceUtils.readAsStringFromInputStream(
                        _recordSocket.getInputStream(), iContentLength, iContentLength);
                String strSessionId = StringUtils.getValueBetween(strHtml, "<sessionId>", "<");
                if (strSessionId == null)
                    return false;

                // The open connection is closed before the data connection is made, because
                // _recordSocket holds one socket at a time.
                CloseUtils.close(_recordSocket);
                _recordSocket = null;
                
                // Open the audio data channel; encoded audio is written to it afterwards
                iStatusCode = doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioId + "/audioData", 
                        "application/octet-stream", bufResponse); 
                // From here the audioData socket stays open, and every later call writes raw
                // encoded bytes to it.
                if (iStatusCode != HttpURLConnection.HTTP_OK)
                    return false;
            }
            
            // iSamples counts the 16-bit samples read. For G.711 each sample becomes one output
            // byte; for G.726 the encoder returns the byte count.
            int iSamples = AudioStub.audioRecordReadShort(_record,  
                    _parent, _record_in_buf, _iSampleSize);
            if (iSamples > 0) { 
                int iBytes = 0;
                switch (_parent.getEncoding()) {
                case G711:
                    _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, 
                            _record_out_buf);
                    iBytes = iSamples;
                    break;
                case G711a:
                    _recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iSamples, 
                            _record_out_buf);
                    iBytes = iSamples;
                    break;
                case G726_16K_LEFT:
                    iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, 
                            _record_out_buf, _record_in_buf, 0, iSamples);
                    break;
                default:
                    break;
                }
                
                if (iBytes > 0) { 
                    _recordOutputStream.write(_record_out_buf, 0, iBytes);
                }
            }
            return true;
        }
        
        @Override
        public void recordSocketStop() {
            // Runs only if a channel was open. The local streams are closed first, and the close
            // request then goes out on its own connection.
            if (_recordOutputStream != null || _recordSocket != null) { 
                CloseUtils.close(_recordOutputStream);
                _recordOutputStream = null;
                CloseUtils.close(_recordSocket);
                _recordSocket = null;
                
                // Send the close request for the audio channel
                try { 
                    // Thread-cancel handling in WebCamUtils is switched for the close request and
                    // always switched back in finally. Failures of the close request are ignored.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    
                    StringBuilder bufResponse = new StringBuilder();
                    doRequest("/ISAPI/System/TwoWayAudio/channels/" + 
                                    _strAudioId + "/close", null, bufResponse); 
                } catch (Exception e) {
                } finally { 
                    // Releases the socket that the close request opened.
                    CloseUtils.close(_recordSocket);
                    _recordSocket = null;
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        
        @Override
        public void recordAudioDispose() {
            // Failures from stop and release are ignored, so the field is cleared in every case.
            if (_record != null) {
                try {
                    _record.stop();
                    _record.release();
                } catch (Exception e) {}
                _record = null;
            }
        }
    }
    
    
    // Creates push-block audio with a two-way audio record delegate
    @Override
    public AudioStub createAudio() { 
        // If video already showed the audio codec, the player is initialised at once with the same
        // block setting as setupAudioPushBlocks; otherwise that callback initialises it later. The
        // record delegate gets _strRealUrlRoot, which getBitmap sets, so this expects getBitmap to
        // have run first.
        AudioPushBlocks output; 
        if (_audioEncoding != null)
            output = new AudioPushBlocks(_audioEncoding, 1024);
        else
            output = new AudioPushBlocks();
        output.setSetupCallback(this);
        output.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), output));
        return output;
    }
    
    // AudioPushBlocks.SetupCallback: reads the two-way audio channel id and encoding
    @Override
    public boolean setupAudioPushBlocks() {
        // _audio is cast to AudioPushBlocks, the type createAudio returns. Setup runs only while
        // the player is uninitialised; the first <id> and audioCompressionType in the channel list
        // give the channel id and codec.
        AudioPushBlocks pushBlocks = (AudioPushBlocks)_audio;
        if (!pushBlocks.isInitialized()) { 
            String strUrl = _strRealUrlRoot + "/ISAPI/System/TwoWayAudio/channels";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            String strId = StringUtils.getValueBetween(strHtml, "<id>", "<");
            String strEncoding = StringUtils.getValueBetween(strHtml, "audioCompressionType>", "<");
            if (strId != null && strEncoding != null) {
                AudioPushBlocks.ENCODING encoding = null;
                // G.711ulaw, G.711alaw and G.726 map to the three encodings; any other codec name,
                // or a missing id, makes setup fail.
                if (strEncoding.equals("G.711ulaw"))
                    encoding = AudioPushBlocks.ENCODING.G711;
                else if (strEncoding.equals("G.711alaw"))
                    encoding = AudioPushBlocks.ENCODING.G711a;
                else if (strEncoding.equals("G.726"))
                    encoding = AudioPushBlocks.ENCODING.G726_16K_LEFT;
                if (encoding != null) { 
                    pushBlocks.initialize(encoding, 1024);
                    RecordPart recordPart = ((RecordPart)pushBlocks.getRecordOnlyDelegate());
                    recordPart.setAudioId(strId);
                } else {
                    return false;
                }
            } else { 
                return false;
            }
        }
        
        // This means thread will continue and audio will playback/record
        return true;
    }
}
