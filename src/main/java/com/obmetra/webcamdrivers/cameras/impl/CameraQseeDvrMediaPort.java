/*
 * Fetches frames from DVRs that stream H.264 over a custom TCP media port, and sends pan, zoom and
 * preset commands to them. Each session begins with a fixed 500-byte request that carries a
 * channel bit and the password, and the 8-byte reply is checked before any frame data is read.
 * getBitmap takes one of two paths. The older path opens a socket per call, writes one still
 * fragment to a temporary raw file and converts it natively to a BMP. The newer path keeps the
 * socket in _sData between calls and decodes the first video packet that getDataPacket returns.
 * Both paths serialize per host through HostInfo's synchronized access plus a lock on that
 * HostInfo object. Each PTZ call opens its own short-lived socket through sendPtz.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvrMediaPort extends CameraStubMpeg4 
{
    /**
     * Passed unchanged to the provider superclass constructor.
     */
    static final int CAPABILITIES = 285;
    
    /**
     * Provider entry that exposes this driver as a custom-port protocol, with the port field
     * labelled "Media Port" and pre-filled with DEFAULT_PORT (9000).
     */
    static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {return "The default Media Port is either 9000 or 7000.";}
		public CameraProviderInterface.PROTOCOL getProtocol() {return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		public String getPortLabel() { return "Media Port";}
		public int getDefaultPort() {return DEFAULT_PORT;}
    }
    
    static final String TAG = CameraQseeDvrMediaPort.class.getSimpleName();
    
	public static final String	CAMERA_QSEE_DVR_MEDIA		            = "Q-See DVR w/ Media Port";
	public static final String	CAMERA_GADSPOT_GS2101_MEDIA		        = "Gadspot GS2101";
	public static final String	CAMERA_MONACOR_DMR180SET_MEDIA		    = "Monacor DMR-180SET";
	public static final String	CAMERA_GADSPOT_DVR_MEDIA				= "Gadspot GS2002 DVR";
    public static final String CAMERA_LTS_HS04CH_MEDIA    = "LTS HS04CH";
    public static final String CAMERA_LTS_LTD_MEDIA    = "LTS LTD2294HM";
    public static final String CAMERA_FUHO_HA842_MEDIA    = "FUHO HA-842";
    public static final String CAMERA_SWANN_DVR_MEDIA    = "Swann DVR w/ Media Port";
    public static final String CAMERA_SVAT_DVR_MEDIA    = "SVAT DVR w/ Media Port";
    public static final String CAMERA_CCTVHOTDEALS_9008_MEDIA    = "CCTVHotDeals H9008";	 
    public static final String CAMERA_RAYSHARP_DVR_MEDIA    = "RaySharp H264 DVR";
    public static final String CAMERA_IKONIC_IKE_D9004_MEDIA = "IKONIC IKE-D9004";
    public static final String CAMERA_NIGHTOWL_DVR_MEDIA    = "Night Owl FS DVR";
    public static final String CAMERA_KGUARD_KG_MEDIA    = "KGuard KG-SHA108";
    public static final String CAMERA_DEFENDER_DVR_MEDIA    = "Defender SN301-8CH";
    public static final String CAMERA_DEFENDER_SN502_MEDIA    = "Defender SN502 w/ Media Port";
    public static final String CAMERA_ZMODO_DVR_MEDIA  = "Zmodo DVR w/ Media Port";
    public static final String CAMERA_UNKNOWN_DVR5068B_MEDIA = "DVR5068B";
    
	/**
	 * Extra make/model names, each mapped onto one of the model constants above so that device is
	 * served by this driver under that model string.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] aCompatibleMakeModels = 
        {
            new CameraProviderInterface.CompatibleMakeModel("Night Owl","Night Owl 8500",CAMERA_NIGHTOWL_DVR_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Night Owl","Night Owl Scorpion-168500",CAMERA_NIGHTOWL_DVR_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Night Owl","Night Owl Lion",CAMERA_NIGHTOWL_DVR_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("KGuard","KGuard KG-SHA104",CAMERA_KGUARD_KG_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Zmodo","Zmodo DVR-H9104V",CAMERA_ZMODO_DVR_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("VideoSecu","VideoSecu 4 Channel H.264",CAMERA_FUHO_HA842_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Sky","Sky-8004AP",CAMERA_FUHO_HA842_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Rosewill","Rosewill RSVA-1101 w/Media Port",CAMERA_FUHO_HA842_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Bunker Hill","Bunker Hill 68332 w/Media Port",CAMERA_FUHO_HA842_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Eminent","Eminent EM6015 w/Media Port",CAMERA_DEFENDER_SN502_MEDIA),
            new CameraProviderInterface.CompatibleMakeModel("Android","Meye",CAMERA_FUHO_HA842_MEDIA),
        };
		
		return aCompatibleMakeModels;
	} 
	
	/**
	 * Port used by every socket this class opens, for still, stream, PTZ and probe alike. It
	 * starts at DEFAULT_PORT.
	 */
	int _iDefaultPort = DEFAULT_PORT;

	
	public CameraQseeDvrMediaPort(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setCodec(0, 0);
	}
	
	
	/**
	 * Zero-based channel index. setCamInstance subtracts one from the parsed instance string, with
	 * 1 as the fallback, so "3" gives 2, which later becomes the channel bit 1<<2 = 4.
	 */
	int m_iCamInstance;
	/**
	 * Selects the PTZ framing in sendPtz, gotoPreset and panKeyDown. Value 1 sends a shifted
	 * 507-byte packet without waiting for a reply; any other value sends 500 bytes and expects an
	 * 8-byte answer.
	 */
	int _iPtzType;
	@Override
	public void setCamInstance(String strInstance)
	{
	    super.setCamInstance(strInstance);
	    m_iCamInstance = StringUtils.toint(strInstance,1)-1;
	}
	
	/**
	 * Persistent stream socket for the newer getBitmap path. Null means no logged-in session, so
	 * the next getBitmap call sends the login request first; disconnect resets it to null.
	 */
	Socket _sData = null;
	

	final static int DEFAULT_PORT = 9000;
	/**
	 * Copied to offset 48 of the 500-byte request. The password written at offset 72 then
	 * overwrites the block's last eight bytes (72-79), which are zero anyway.
	 */
	final static byte[] LOGIN_BLOCK = {
        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
        
        (byte) 0x01,(byte) 0x00,(byte) 0x00,(byte) 0x00,
        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
        
        (byte) 0x13,(byte) 0x32,(byte) 0x46,(byte) 0x77,
        (byte) 0x06,(byte) 0x61,(byte) 0x48,(byte) 0x77,
        (byte) 0xfa,(byte) 0x31,(byte) 0x46,(byte) 0x77,
        
        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
	};
	
	
	/**
	 * One-shot frame grab: connect, send the request, save one H.264 still fragment to disk, then
	 * convert and decode it. Every failure yields null, and the finally block releases the socket,
	 * the file stream and the borrowed temp name.
	 */
	@SuppressWarnings("resource")
    Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output = null;
		
		String strTempBmpFilename = null;
		boolean bTempUsed = false;
		
		Socket sData = null;
        OutputStream fos = null;
		
		try 
		{
	    	HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
	    	
	    	// A null result means host access was not granted, so the method returns before
	    	// connecting; the matching end call sits in the finally below, which covers only the
	    	// acquired case.
	    	if (hi.startSynchronizedAccess() == null)
	    	{
	    	    return null;
	    	}
	    	
	    	String strTempFilenameRaw;
	    	
	    	try 
	    	{
	        	synchronized(hi)
	        	{
	            	InputStream is = null;
	            	OutputStream os = null;

	            	sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,_iDefaultPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
	            	is = sData.getInputStream();
	            	os = sData.getOutputStream();
    	
	            	byte[] data = ResourceUtils.getReadBuf();
    	    	
	            	// The request is built in the shared read buffer, so its first 500 bytes are
	            	// cleared to keep earlier reads out of the bytes sent.
	            	Arrays.fill(data, 0, 500, (byte)0);
	            	data[3] = 1;
	            	data[7] = 3;
	            	data[19] = 'h';
	            	data[23] = (byte) 0x01;
	            	
	            	// Channels 0-7 set one bit in byte 31 and channels 8-15 one bit in byte 30;
	            	// for example, channel 9 writes 1<<1 = 2 into byte 30.
	            	if (m_iCamInstance > 7)
	            	{
	            	    data[30] = (byte) (1 << (m_iCamInstance-8));
	            	}
	            	else
	            	{
	            	    data[31] = (byte) (1 << (m_iCamInstance));
	            	}
	            	
	            	data[35] = 1;
	            	data[41] = (byte)0x10;
	            	data[44] = 4;
	            	
	            	
	            	System.arraycopy(LOGIN_BLOCK, 0, data, 48, 32);
	            	
	            	// getBytes uses the platform default charset, and the bytes start at offset
	            	// 72, inside the 500 bytes written.
	            	byte[] buf = getPassword().getBytes();
	            	System.arraycopy(buf, 0, data, 72, buf.length);

	            	os.write(data,0,500);

	            	int nRead = ResourceUtils.readIntoBuffer(is, data,0,8);
	            	
	            	// Only an 8-byte reply starting with 0x10 and with zero at index 4 counts as
	            	// accepted; anything else gives null with no file work done.
	            	if ((nRead != 8) || (data[0] != (byte)0x10) || (data[4] != (byte)0x00))
	            	{
	            	    return null;
	            	}
	            	
	            	
	                // bTempUsed is set on the same line, so the finally block returns the borrowed
	                // name even if opening the raw file throws.
	                strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();bTempUsed = true;
	                
	                boolean bGotStill = false;
	        
	                strTempFilenameRaw = strTempBmpFilename + ".raw";
	                
	                fos = new FileOutputStream(strTempFilenameRaw);

	                
	                bGotStill = H264Utils.readAndWriteH264StillFragment(is, fos);
	                
	                if (bGotStill == false) {return null;}
	
	                // The file stream is closed before conversion so the native extractor reads a
	                // complete file. The socket is closed while the host lock is still held, and
	                // nulling both fields keeps the outer finally from closing them again.
	                CloseUtils.close(fos); fos = null;
	                CloseUtils.close(sData); sData = null;
	        	}
	    	}
	    	finally
	    	{
	    	    hi.endSynchronizedAccessViaUrlRoot();
	    	}
	                
	        String strTempFilenameBmp = strTempBmpFilename + ".bmp";
	        // Any earlier BMP is deleted first, so the exists check below reflects only this
	        // conversion.
	        File fBmp = new File(strTempFilenameBmp);fBmp.delete();

	        BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
	        
	        // Native extraction and decoding run under the WebCamUtils class lock, which
	        // serializes them with any other code that locks that class.
	        synchronized (WebCamUtils.class)
	        {
    	        NativeLib nlib = NativeLib.getNativeLib();
    	        // A zero return is taken as success; on any other value output stays null.
    	        if (nlib.extractRawH264StillToBmp(strTempFilenameRaw, strTempFilenameBmp,0) == 0)
    	        {
    			    if (fBmp.exists() == false) {return null;}             
    			    output = BitmapFactory.decodeFile(strTempFilenameBmp, options);
    	        }
            }
		} 
	    catch (final OutOfMemoryError e) 
		{
	        // On memory exhaustion the bitmap cache is cleared and a collection requested; the
	        // method then returns null.
	        LastBitmapCache.clearCache();
	        System.gc();
	        Log.e(TAG,"OutOfMemoryError",e);
		} 
	    catch (final Exception e) 
		{
	        Log.d(TAG,"failed to get frame", e);
		}
	    finally
	    {
            CloseUtils.close(sData);
            CloseUtils.close(fos);
	    	
	    	if (bTempUsed)
	    	{
	    		H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
	    	}
	    }

		return output;
	}


	/**
	 * Reads one audio or video packet into data at nOffset and stores its type byte ('H' or 'w')
	 * in ptrFrameType. It returns the payload length, or -1 if no header is found, -9 if the
	 * payload would not fit and -10 on a short read. Headers are scanned 16 bytes at a time, with
	 * at most 34 reads (iTries 0 through 33), so up to 544 non-matching bytes are dropped before
	 * giving up.
	 */
	int getDataPacket(InputStream is, byte[] data, int nOffset, Ptr<Byte> ptrFrameType) throws IOException
	{
	    int iReturn = -1;
	    
        // Headers go into the shared read buffer, separate from the caller's destination array.
        byte[] _aBuf = ResourceUtils.getReadBuf();
        
        boolean bGotSomething = false;
        int iTries = 0;

        while (true)
        {
            int iRead = ResourceUtils.readIntoBuffer(is, _aBuf,0,16);
            
            if (iRead < 16)
            {
                break;
            }
            
            // Looking for the audio or video packet stamp
            if (((_aBuf[4] == 'H') && (_aBuf[5] == '2')) || ((_aBuf[2] == 'w') && (_aBuf[3] == 'b')))
            {
                bGotSomething = true;break;
            }               
            
            if (iTries > 32)
            {
                break;
            }
            
            iTries++;

        }

     
        // If we found the packet header...
        if (bGotSomething)
        {
            int nAdjust = 0;
            
            // Initialize numbers based on if we are reading a regular video packet or a key frame
            
            int iTotalPacketFragmentLength = 0;
            
            if ((_aBuf[4] == 'H') && (_aBuf[5] == '2'))
            {
                ptrFrameType.set(_aBuf[4]);
                // Video payload length is a little-endian 16-bit value at bytes 8-9; bytes 0x10,
                // 0x27 give 0x2710 = 10000.
                iTotalPacketFragmentLength = (((int)_aBuf[8]) & 0xff) | ((((int)_aBuf[9]) & 0xff) << 8);
                
                // Byte 12 decides how many extra header bytes follow the 16 already read: 0x08
                // skips 16, 0x10 skips 24 and any other value skips 8.
                boolean bSkip = ((_aBuf[12] == 0x08) || (_aBuf[12] == 0x10))?true:false;
                
                if (bSkip)
                {
                    if (_aBuf[12] == 0x08)
                    {
                        nAdjust = 16;
                    }
                    else
                    {
                        nAdjust = 24;
                    }
                }
                else
                {
                    nAdjust = 8;
                }
            }
            else 
            if ((_aBuf[2] == 'w') && (_aBuf[3] == 'b'))
            {
                ptrFrameType.set(_aBuf[2]);
                int iAudioPacketLength = (((int)_aBuf[6]) & 0xff) | ((((int)_aBuf[7]) & 0xff) << 8);
                // The audio length field at bytes 6-7 is reduced by 8, and no extra header bytes
                // are skipped; a field of 328 yields a 320-byte payload.
                iTotalPacketFragmentLength = iAudioPacketLength-8;
            }
            else
            {
                // No valid header, so return.
                return -1;
            }
                
            if (nAdjust > 0)
            {
                ResourceUtils.skipBytes(is, nAdjust);
            }
        
            // The bounds check comes before the read, so an oversized packet returns -9 and leaves
            // its payload unread in the stream.
            if (nOffset+iTotalPacketFragmentLength > data.length)
            {
                iReturn = -9;
            }
            else if (ResourceUtils.readIntoBuffer(is, data, nOffset,iTotalPacketFragmentLength)  < iTotalPacketFragmentLength)
            {
                iReturn = -10;
            }
            else
            {
                // Skip padding up to the next 8-byte boundary
                int iDif = (iTotalPacketFragmentLength % 8);
                // For a 1001-byte payload, 1001 % 8 = 1, so 7 padding bytes are skipped; a
                // multiple of 8 skips nothing.
                if (iDif > 0)
                {
                    iDif = 8-iDif;
                    
                    ResourceUtils.skipBytes(is, iDif);
                }
                
                // The return value counts payload bytes only, excluding header and padding.
                iReturn = iTotalPacketFragmentLength;
            } 
        } 
        
        return iReturn;
	}
	
    
	/**
	 * Uses the one-shot path when H264Utils.g_bUseNewerQseeCode is false or option 32 is set.
	 * Otherwise it reuses the logged-in socket and returns the first decodable video frame,
	 * logging in first when _sData is null.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
	    Bitmap output = null;
	    
	    if (H264Utils.g_bUseNewerQseeCode == false || isOptionSet(32L))
	    {
	        return getBitmapOld(iScreenWidth,iScreenHeight,bIsVisible);
	    }
	    
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());

        if (hi.startSynchronizedAccess() == null)
        {
            return null;
        }

        try
        {
            synchronized (hi)
            {
                boolean bHasFrame = false;
            
                try
                {
                    // If this is our first time then send the login packets
                    if (_sData == null)
                    {
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,_iDefaultPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
                        
                        InputStream is = _sData.getInputStream();
                        OutputStream os = _sData.getOutputStream();
                
                        byte[] data = ResourceUtils.getReadBuf();
                
                        Arrays.fill(data, 0, 500, (byte)0);
                        data[3] = 1;
                        data[7] = 3;
                        data[19] = 'h';
                        data[23] = (byte) 0x01;
                        
                        if (m_iCamInstance > 7)
                        {
                            data[30] = (byte) (1 << (m_iCamInstance-8));
                        }
                        else
                        {
                            data[31] = (byte) (1 << (m_iCamInstance));
                        }
                        
                        data[35] = 1;
                        data[41] = (byte)0x10;
                        data[44] = 4;
                        
                        
                        System.arraycopy(LOGIN_BLOCK, 0, data, 48, 32);

                        byte[] buf = getPassword().getBytes();
                        System.arraycopy(buf, 0, data, 72, buf.length);

                        os.write(data,0,500);
    
                        // An accepted reply is followed by 8 more bytes that are skipped before
                        // packets begin. Every early return here still runs the inner finally,
                        // which closes the socket because no frame was obtained.
                        int nRead = ResourceUtils.readIntoBuffer(is, data,0,8);
                        
                        if ((nRead == 8) && (data[0] == (byte)0x10) && (data[4] == (byte)0x00))
                        {
                            int iAudioLen = ResourceUtils.skipBytes(is,8);
                            if (iAudioLen < 8) 
                            {
                                return null;
                            }
                        }
                        else
                        {
                            // An 8-byte reply whose first byte is not 8 is recorded as HTTP 401 in
                            // the last URL response. A short reply, or one starting with 8, just
                            // returns null.
                            if ((nRead == 8) && (data[0] != 8))
                            {
                                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED,-1,null);
                            }
                            
                            return null;
                        }
                    }
                    
                    if (_sData != null)
                    {
                        InputStream is = _sData.getInputStream();

                        // Read data from network with maximum packet length
                        ByteBuffer bbSrc = getVideoByteBuffer(102400);
                        
                        byte[] bSrc = bbSrc.array();
    
                        Ptr<Byte> ptrFrameType = new Ptr<Byte>(); 
                        // At most 20 packets are examined per call, and audio packets count too.
                        // The loop also stops on thread cancellation or any negative packet
                        // result.
                        int iWatchDog = 0;final int WATCH_DOG_MAX = 20; 
                        while (iWatchDog < WATCH_DOG_MAX && (WebCamUtils.isThreadCancelled() == false))
                        {
                            int iPacketLen = getDataPacket(is,bSrc,0,ptrFrameType);
                            
                            if (iPacketLen < 0) 
                            {
                                break;
                            }
                            
                            if (ptrFrameType.get().byteValue() == 'H')
                            {
                                // Only 'H' packets are decoded; decodeVideoFrame may return null
                                // for data it cannot yet turn into a picture, and reading then
                                // continues.
                                output = decodeVideoFrame(bbSrc, 0, iPacketLen, iScreenWidth, iScreenHeight);
                                
                                if (output != null)
                                {
                                    bHasFrame = true;break;
                                }
                            }
                            
                            iWatchDog++;
                        }
                    }
                }
                catch (final OutOfMemoryError e) 
                {
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG,"OutOfMemoryError",e);
                } 
                catch (final Exception e) 
                {
                    Log.d(TAG,"failed to get frame", e);
                }
                finally
                {
                    // The socket stays open only after a successful frame while visible. A frame
                    // obtained while not visible is followed by a one-second sleep, unless the
                    // thread is interrupted, which slows background refresh.
                    if (bHasFrame == false || bIsVisible == false) {disconnect();}
                    if (bHasFrame && (bIsVisible == false) && Thread.currentThread().isInterrupted() == false) {ThreadUtils.sleep(1000);}
                    
                }
            }
        }
        finally
        {
            hi.endSynchronizedAccessViaUrlRoot();
        }
                
	    
	    return output;
	}
	
	
	
	

	/**
	 * Nulling the field forces a fresh login on the next getBitmap call.
	 */
	void disconnect()
	{
        CloseUtils.close(_sData); _sData = null;
	}
	
	@Override
	public void lostFocus() 
	{
        // The stream socket is dropped before the base class handles focus loss.
        disconnect();
		super.lostFocus();
	}

	   
	/**
	 * Sends one PTZ command on a new socket and returns whether it was delivered; any exception
	 * yields false. The frame holds byte 3 = 1, byte 7 = 24, byte 19 = 0x34, the channel mask as
	 * 32-bit little-endian at 20, the command at 24 and the parameter at 28.
	 */
	boolean sendPtz(byte bCmd, byte bParam1) 
	{
	    boolean bReturn = false;
	    
	    // Commands: 1 up, 2 down, 3 left, 4 right, 7 zoom in, 8 zoom out, 0x14 stop, 0x0F/0x1F preset
        Socket sCmd = null;
        
        try
        {
            sCmd = WebCamUtils.createSocketAndConnect(m_strUrlRoot,_iDefaultPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);

            InputStream isCmd = sCmd.getInputStream();
            OutputStream osCmd = sCmd.getOutputStream();
            
            // Sized 507 so the type-1 framing can shift the 500-byte frame right by 7.
            byte[] data = new byte[507];                
            
            
            Arrays.fill(data, 0, 500, (byte)0);
            data[3] = 1;
            
            data[7] = 24;

            // Channel 2 gives 4, stored at bytes 20-23 as 04 00 00 00.
            int iStuff = (1 << m_iCamInstance);

            data[19] = 0x34;
            
            ByteUtils.writeIntTo4BytesLittleEndian(iStuff,data,20);
            
            data[24] = bCmd;
            
            data[28] = bParam1;
                       
            if (_iPtzType == 1)
            {
                // System.arraycopy handles the overlap as if through a temporary copy. After byte
                // 3 is cleared, the 7 leading bytes are all zero, followed by the original frame.
                System.arraycopy(data, 0, data, 7, 500);
                data[3] = 0;
                
                osCmd.write(data,0,507);
                bReturn = true;
            }
            else
            {
                osCmd.write(data,0,500);
                
                int nRead = ResourceUtils.readIntoBuffer(isCmd, data,0,8);
                // Success for the other framing means a full 8-byte reply was read; its contents
                // are not checked.
                bReturn = (nRead == 8);
            }
            
        }
        catch (Exception e)
        {
            
        }
        finally
        {
            CloseUtils.close(sCmd);
        }
        
        return bReturn;
	}
	
	@Override
	public boolean gotoPreset(int iDestID) 
	{
	    // The preset id is cast to a byte, so only its low 8 bits are sent; id 300 goes out as 44.
	    // The command is 0x1F for PTZ type 1 and 0x0F otherwise.
	    boolean bReturn = false;

	    if (_iPtzType == 1)
	    {
	        
	        bReturn = sendPtz((byte)0x1F,(byte)iDestID);
	    }
	    else
	    {
	        bReturn = sendPtz((byte)0x0F,(byte)iDestID);
	    }
        
	    
	    return bReturn;
	}


	@Override
	public boolean panKeyDown(PanDirection panDirection) 
	{
	    boolean bReturn = false;
	    
        byte bCmd = 0;
	    
	    switch (panDirection)
	    {
	    	case Left:
	    	{
	    		bCmd = 3;
	    		break;
    	    }
    	    case Right:
    	    {
                bCmd = 4;
                break;
            }		    	
    	    case Up:
    	    {
                bCmd = 1;
                break;
            }		    	
    	    case Down:
    	    {
                bCmd = 2;
                break;
            }
            default:
                break;
	    }
	    
	    // Directions without a mapping leave bCmd at 0, so nothing is sent and false is returned.
	    // PTZ type 1 also sends 0x1F as the parameter.
	    if (bCmd>0)
	    {
	        bReturn = sendPtz(bCmd, (byte)((_iPtzType == 1)?0x1F:0));	        
	    }
	    
        return bReturn;
	}


	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
	    boolean bReturn = false;
	    
	    // Every direction is stopped with the same 0x14 command.
	    bReturn = sendPtz((byte)0x14,(byte)0x00);
	    
	    
        return bReturn;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
	    boolean bReturn = false;
        byte bCmd = 0;
	    
	    switch (zoom)
	    {
    	    case IN:
    	    {
    	        bCmd = 0x07;
                break;
            }
    	    case OUT:
    	    {
                bCmd = 0x08;
                break;
            }   
            default:
                break;
	    }
	    
        // Unmapped zoom values send nothing and return false.
        if (bCmd>0)
        {
            bReturn = sendPtz(bCmd, (byte)0);            
        }
	    
        return bReturn;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) 
	{
        boolean bReturn = false;
        
        // Zoom release uses the same 0x14 stop command as pan release.
        bReturn = sendPtz((byte)0x14,(byte)0x00);
        
        
        return bReturn;
	}

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) 
    {
        // The probe targets the same media port that is used for streaming and PTZ.
        return canConnectPort(tcpProbeInfo,_iDefaultPort,false,false,true);
    }

    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() 
    {
        return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
    }	    
}
