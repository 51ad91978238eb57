/*
 * Fetches one frame per call from a DVR over a socket login protocol, choosing between two paths.
 * The old path opens a new connection each time, writes an H.264 still fragment to a temporary
 * .raw file, converts it to BMP with the native library and decodes that file. The newer path
 * keeps `_sData`, `_bufSrc` and `_decoder` alive across calls. It reads framed packets through
 * `getVideoPacket` and decodes them in memory. Both paths serialize access per host through
 * `HostInfo` start/end calls plus `synchronized(info)`, and trim frames 480 rows or taller with
 * `removeBottomHalfOfFrame`. `lostFocus` drops the persistent socket and `discard` releases the
 * decoder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Avermedia SEB DVR, video over the GET_VIDEO_OPEN socket protocol.
 *
 */
public class CameraAvermediaSebDvr extends CameraAvermediaEbEhSeries
{        
    final static String TAG = CameraAvermediaSebDvr.class.getSimpleName();
    
    /**
     * Model name that `getCompatibleMakeModels` maps both listed devices to.
     */
    public final static String CAMERA_AVERMEDIA_SEB_DVR = "Avermedia SEB DVR";
    
    static final int CAPABILITIES = 17;
    
    Socket _sData;    
    /**
     * Zero-based channel taken from the 1-based camera instance; it stays 0 until `setCamInstance`
     * receives a non-empty value.
     */
    int m_iChannel;
    /**
     * Payload buffer of 102400 bytes, allocated once and reused; `getVideoPacket` rejects larger
     * payloads with -9 instead of reading them.
     */
    ByteBuffer _bufSrc;    
    /**
     * Created lazily by the first decodable packet, whose start code fixes the mode (0 or 1) for
     * the life of the object.
     */
    Mpeg4Utils.VideoDecoderWrapper _decoder;    
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("Avermedia",
                                    "Avermedia EB3004NET",
                                    CAMERA_AVERMEDIA_SEB_DVR),
            new CameraProviderInterface.CompatibleMakeModel("Avermedia",
                                    "Avermedia EB1004",
                                    CAMERA_AVERMEDIA_SEB_DVR),
        };
    }    
    
    public CameraAvermediaSebDvr(CameraProviderInterface provider, String strUrlRoot,
                             String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);

        // Null or empty instances keep the previous channel; a non-numeric value falls back to 1,
        // giving channel 0, and "3" gives channel 2.
        if (strCamInstance != null && strCamInstance.length() > 0)
            m_iChannel = StringUtils.toint(strCamInstance, 1)-1;
    }
    
    /**
     * Single-shot path: connect, log in, capture one still fragment to a file, release the host,
     * then decode outside the host lock.
     */
    Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bm = null;
        Socket s = null;
        String strTempBmpFilename = null;

         OutputStream tempFile = null;
         try
         {
             HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
             // A null from `startSynchronizedAccess` means no access to the host, so nothing is
             // connected.
             if (info.startSynchronizedAccess() == null)
                 return null;

             String strRawFilepath = null;
             try
             {
                 synchronized(info) 
                 {
                     s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                     InputStream is = s.getInputStream();
                     OutputStream os = s.getOutputStream();

                     String strBase64Password = EncodingUtils.base64Encode(getPassword().getBytes());

                     // Trailing '=' padding is stripped, e.g. password "abcd" encodes to
                     // "YWJjZA==" and is sent as "YWJjZA"; the length check stops the loop on an
                     // empty encoding.
                     while (strBase64Password.length() > 0 && strBase64Password.charAt(strBase64Password.length()-1) == '=')
                         strBase64Password = strBase64Password.substring(0, strBase64Password.length()-1);

                     byte[] buf = ResourceUtils.getReadBuf();
                     // The read buffer is shared, so its first 128 bytes are zeroed; the command
                     // is sent null-padded to exactly 128 bytes.
                     Arrays.fill(buf, 0, 128, (byte)0);

                     // login command, the wanted channel is flagged at offset 64 + channel
                     String strCmd = "GET_VIDEO_OPEN " + getUsername() + " " +  strBase64Password;
                     System.arraycopy(strCmd.getBytes(), 0, buf, 0, strCmd.length());
                     // The flag byte falls inside the 128 bytes sent only for channels 0 to 63.
                     buf[64+m_iChannel] = 1;
                     os.write(buf, 0, 128);

                     // second byte of the reply is 'K' on success
                     int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 5);

                     // Fewer than 2 bytes, or no 'K', ends the call with null; the outer finally
                     // still closes the socket.
                     if (iLen >= 2)
                     {
                         if (buf[1] == 'K')
                         {
                             // The borrowed name is returned in the outer finally on every path
                             // once it is set.
                             strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
                             strRawFilepath = strTempBmpFilename+".raw";
                             FileOutputStream fw = new FileOutputStream(strRawFilepath);
                             tempFile = fw;

                             // On a failed fragment read the method returns null, and the outer
                             // finally closes both the file and the socket.
                             if (!H264Utils.readAndWriteH264StillFragment(is, fw))
                                 return null;

                             // Closing here flushes the .raw file before the native converter
                             // reads it; nulling the references stops the finally from closing
                             // them again.
                             CloseUtils.close(fw);
                             tempFile = null;
                             CloseUtils.close(s);
                             s = null;
                         }
                         else
                             return null;
                     }
                     else
                         return null;
                 }
             }
             finally {
                 info.endSynchronizedAccessViaUrlRoot();
             }

             // decoding happens after the host access has been released
             if (strTempBmpFilename != null)
             {
                 String strBitmapFilepath = strTempBmpFilename+".bmp";
                 File fBitmap = new File(strBitmapFilepath);

                 // The old .bmp is deleted so `fBitmap.exists()` only reflects this conversion.
                 fBitmap.delete();

                 int iFilterResult = 0;

                 BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

                 // The lock on `WebCamUtils.class` serializes native conversions across all camera
                 // instances, not just this host.
                 synchronized (WebCamUtils.class)
                 {
                     NativeLib natLib = NativeLib.getNativeLib();
                     iFilterResult = natLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
                     // The BMP is decoded only when the converter returned 0 and actually produced
                     // the file.
                     if (iFilterResult == 0 && fBitmap.exists()) 
                         bm = BitmapFactory.decodeFile(strBitmapFilepath, opts);
                 }

                 if (bm != null)
                 {
                     if (bm.getHeight() >= 480) {
                         bm = WebCamUtils.removeBottomHalfOfFrame(bm, true); 
                     }
                 }
             }  
        }
        catch (OutOfMemoryError e)
        {
            // On memory exhaustion the shared bitmap cache is cleared before logging, and the
            // method returns whatever `bm` already holds.
            LastBitmapCache.clearCache();             	
            System.gc();            
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get avermedia seb image", e);
        }
        finally
        {   
            // Closes whatever the try left open and gives back the temp filename.
            CloseUtils.close(s);
            CloseUtils.close(tempFile);
            if (strTempBmpFilename != null)
                H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
        }
        
        return bm;
    }    
    
    /**
     * Reads a 132-byte header that must start with "DA". Bytes 4 to 9 hold an ASCII decimal length
     * that includes the header, and byte 16 holds the channel; the payload goes into `bufSrc`. It
     * returns the payload length, -1 for a short or foreign header, -2 for an unparseable length
     * and -9 when the payload exceeds `bufSrc`. For example, a length of " 5132" gives 5000, while
     * a declared length below 132 also comes out negative.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pChannel) throws IOException
    {
        int iLength = -1;
        byte[] buf = ResourceUtils.getReadBuf();

        // packet header starts with "DA"
        int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 132);
        if (iLen >= 132 && buf[0] == 'D' && buf[1] == 'A')
        {
            String strLength = new String(buf, 4, 6).trim();
            iLength = StringUtils.toint(strLength, -1);

            if (iLength < 0)
            {
                iLength = -2;
            }
            else
            {
                iLength -= 132;

                int iChannel = buf[16];                
                pChannel.set(iChannel);

                if (iLength > bufSrc.length)
                    iLength = -9;
                else
                    ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
            }
        }
        
	    return iLength;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bm = null;
        // The newer path runs only when the global flag is on and option bit 32 is not set;
        // otherwise the per-call path is used.
        boolean bUseNewerQseeCode = (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L));
        if (!bUseNewerQseeCode)
        {
            return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
        }
        
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (info.startSynchronizedAccess() == null)
            return null;

        try
        {
            // synchronize on info object
            // so only 1 connection is ever used to this instance of DVR
            synchronized (info)
            {
	            try
	            {
	                if (_sData != null)
	                {
	                    // must keep using the same channel on a connection, reconnect when it changed
	                    if (!StringUtils.equals(info._strLastChannel, m_strCamInstance))
	                        lostFocus();
	                }
	                
	                // A new connection gets more read attempts and skips its first frames; see
	                // below.
	                boolean bNewConn = (_sData == null);
	                
	                if (_sData == null) 
	                {
	                    // The channel is stored on the shared `HostInfo`, so another instance on
	                    // the same host sees the mismatch and reconnects.
	                    info._strLastChannel = m_strCamInstance;
	
	                    _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	                    
	                    InputStream is = _sData.getInputStream();
	                    OutputStream os = _sData.getOutputStream();
	
	                    String strBase64Password = EncodingUtils.base64Encode(getPassword().getBytes());
	                    while (strBase64Password.length() > 0 && strBase64Password.charAt(strBase64Password.length()-1) == '=')
	                        strBase64Password = strBase64Password.substring(0, strBase64Password.length()-1);
	
	                    byte[] bufSendBuf = ResourceUtils.getReadBuf();
	                    Arrays.fill(bufSendBuf, 0, 128, (byte)0);
	
	                    // login command, the wanted channel is flagged at offset 64 + channel
	                    String strCmd = "GET_VIDEO_OPEN " + getUsername() + " " +  strBase64Password;
	                    System.arraycopy(strCmd.getBytes(), 0, bufSendBuf, 0, strCmd.length());
	                    bufSendBuf[64+m_iChannel] = 1;
	                    os.write(bufSendBuf, 0, 128);
	                    
	                    // reply is 128 bytes, second byte is 'K' on success
	                    int iLen = ResourceUtils.readIntoBuffer(is, bufSendBuf, 0, 128);
	                    
	                    // A short or rejected login returns null, and the finally below then
	                    // closes `_sData` because `bm` is null.
	                    if (iLen < 128 || bufSendBuf[1] != 'K')
	                        return null;
	                }
	
	                if (_sData != null)
	                {
	                    InputStream is = _sData.getInputStream();
	                    _sData.getOutputStream();
	
	                    if (_bufSrc == null)
	                        _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(102400);
	                    
	                    byte[] bufSrc = _bufSrc.array();
	                    
	                    Ptr<Integer> pChannel = new Ptr<Integer>();
	
	                    // The post-decrement means the first five iterations with a non-null `bm`
	                    // are skipped and the sixth is returned; reused connections return the
	                    // first.
	                    int iFrameSkip = (bNewConn ? 5 : 0);
	                    
	                    // assume stream from here on and read up to iMaxTries packets
	                    int iMaxTries = 0;
	                    if (bNewConn) {
	                        iMaxTries = 50;
	                    }
	                    else {
	                        iMaxTries = 20;
	                    }
	
	                    // The loop also ends on cancellation or on any negative result from
	                    // `getVideoPacket`, which leaves `bm` from earlier packets as the result.
	                    while (iMaxTries-- > 0 && !WebCamUtils.isThreadCancelled())
	                    {
	                        int iMbiPacketSize = getVideoPacket(is, bufSrc, pChannel);
	                        if (iMbiPacketSize < 0)
	                            break;
	
	                        // Packets with a four-byte start code are decoded without checking
	                        // their channel.
	                        if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 0 && bufSrc[3] == 1)
	                        {
	                            if (_decoder == null)
	                                _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
	              
	                            bm = _decoder.decodeVideoFrame(_bufSrc, 0, iMbiPacketSize, iScreenWidth, iScreenHeight);
	                        }
	                        else if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 1)
	                        {
	                            // Packets with a three-byte start code from other channels are
	                            // skipped, but each skip still uses up one attempt.
	                            if (pChannel.get().intValue() != m_iChannel)
	                                continue;
	
	                            if (_decoder == null)
	                                _decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
	
	                            bm = _decoder.decodeVideoFrame(_bufSrc, 0, iMbiPacketSize, iScreenWidth, iScreenHeight);
	                        }
	
	                        // `bm` is not reset between packets, so once a frame is decoded the
	                        // skip counter also advances on packets that decode nothing.
	                        if (bm != null && iFrameSkip-- <= 0)
	                        {
	                            if (bm.getHeight() >= 480) {
	                                bm = WebCamUtils.removeBottomHalfOfFrame(bm, true); 
	                            }
	                            break;
	                        }
	                    }
	                }
	
	            }
	            catch (Exception e)
	            {
	                Log.d(TAG, "failed to get frame", e);
	            }
	            finally
	            {   
	                // The connection is kept for the next call only after a successful frame for a
	                // visible, uninterrupted view; any other outcome forces a fresh login next
	                // time.
	                if (bm == null || !bIsVisible || Thread.currentThread().isInterrupted())
	                {
	                    lostFocus();
	                }                
	            }
            }
        }
        finally {
            // Host access is released even when the login check returns early.
            info.endSynchronizedAccessViaUrlRoot();
        }

        return bm;    	
    }
    
    @Override
    public void lostFocus()
    {
        CloseUtils.close(_sData);
        _sData = null;    
        
        super.lostFocus();
    }

    @Override
    public void discard()
    {
        if (_decoder != null)
            _decoder.discard();
        
        super.discard();
    }
}
