/*
 * Fetches still frames from Fuho HA-1648-type DVRs over a raw TCP control connection on port 8670.
 * Each connection writes HEADER_BLOCK with byte 17 set to 2, then an 80-byte zero block whose byte
 * 1 is the zero-based channel, and expects a reply whose first byte is 0x00. getBitmap keeps a
 * socket in _sData and decodes length-prefixed packets with the MPEG4 stub's decodeVideoFrame. The
 * socket stays open only while a visible view keeps getting frames. getBitmapOld opens a socket
 * per call under the host's synchronized access and converts an H.264 fragment through temp files
 * and native code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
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

public class CameraFuhoHa1648 extends CameraStubMpeg4 {
    public static final String CAMERA_FUHO_HA1648 = "Fuho HA-1648";
    public static final String CAMERA_UNKNOWN_HD128S = "HD-128S";
    static final int CAPABILITIES = 17;
    
    static final String TAG = CameraFuhoHa1648.class.getSimpleName();
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
           return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("SHENZHEN HAWELL", "SHENZHEN HAWELL HW-SVR7300", CAMERA_FUHO_HA1648),
        		   new CameraProviderInterface.CompatibleMakeModel("Elro", "Elro DVR 504", CAMERA_FUHO_HA1648),
        		   new CameraProviderInterface.CompatibleMakeModel("Android", "TMeye", CAMERA_FUHO_HA1648),
        		   new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "R3116W", CAMERA_FUHO_HA1648),
        		   new CameraProviderInterface.CompatibleMakeModel("Fisotech", "Fisotech KR-xx", CAMERA_FUHO_HA1648)
        		   };
    }
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment()
		{
			return "Will not work if already logged in using IE Active-X interface. " +
					"Default Control Port 1 is 8670";
		}
		/**
		 * Reports a custom-port protocol whose port field is labelled "Control Port 1" and
		 * defaults to DEFAULT_PORT.
		 */
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "Control Port 1";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	};
    
    public CameraFuhoHa1648(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);	
        setCodec(0, 0);
    }
	static final int DEFAULT_PORT = 8670;
    // Handshake header written at the start of each control connection.
    static final byte[] HEADER_BLOCK = {
        (byte)0x61, (byte)0x78, (byte)0xda, (byte)0xb5,
        (byte)0xd3, (byte)0x8e, (byte)0x43, (byte)0xdb, 
        (byte)0x9e, (byte)0xd7, (byte)0xf2, (byte)0x20, 
        (byte)0x78, (byte)0x36, (byte)0x18, (byte)0x79,
        (byte)0x01, (byte)0x02, (byte)0x00, (byte)0x00,
    };
    /**
     * Older one-shot path: it connects, does the handshake, saves up to 100000 bytes of H.264 to a
     * .raw temp file, has the native library turn it into a .bmp, and decodes that file. Every
     * failure returns null.
     */
    Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bitmap = null;
        String strTempBmpFilename = null;
        Socket sData = null;
        
        FileOutputStream fos = null;
        try {
	        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// If access to the host cannot be started, it returns at once; the outer finally still
			// runs, closing nothing because nothing was opened yet.
			if (hostInfo.startSynchronizedAccess() == null) {
				return null;
			}
			try {
				synchronized (hostInfo)
				{
		            sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            InputStream isData = sData.getInputStream();
		            OutputStream osData = sData.getOutputStream();
		            byte[] buf = ResourceUtils.getReadBuf();
		            System.arraycopy(HEADER_BLOCK, 0, buf, 0, HEADER_BLOCK.length);
		            // Byte 17 is changed in the copy held in the shared read buffer, so the static
		            // HEADER_BLOCK itself is never modified.
		            buf[17] = 2;
		            osData.write(buf, 0, HEADER_BLOCK.length);
		            // The Ch.# field is 1-based and defaults to 1, so an empty field sends 0 and
		            // "3" sends 2.
		            final int iCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;
		            Arrays.fill(buf, 0, 80, (byte)0);
		            buf[1] = (byte)iCamNum;
		            osData.write(buf, 0, 80);
		            int iRead;
		            // Two 8-byte replies are required before video, the first starting with 0x00
		            // and the second with 0x62; a short read or other first byte returns null.
		            if (((iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8)) < 0) || buf[0] != 0x00) {
		                return null;
		            }
		            if (((iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8)) < 0) || buf[0] != 0x62) {
		                return null;
		            }
		            // The borrowed temp name is the base of both the .raw and .bmp files and is
		            // returned in the outer finally on every path.
		            strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
		            final String strRawFilepath = strTempBmpFilename + ".raw";
		            fos = new FileOutputStream(strRawFilepath);
		            final int MAX_FRAME_SIZE = 100000;
		            if (!H264Utils.readAndWriteH264StillFragment(isData, fos, MAX_FRAME_SIZE, 0)) {
		                return null;
		            }
		            final String strBitmapFilepath = strTempBmpFilename + ".bmp";
		            File fOutBitmap = new File(strBitmapFilepath);
		            // Any .bmp left from an earlier call is removed, so the exists() check below
		            // only sees output from this conversion.
		            fOutBitmap.delete();
		            {
			            BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
		                // Native conversion is serialized on WebCamUtils.class. A bitmap is
		                // decoded, with the current scale-down options, only when the call returns
		                // 0 and the file exists.
		                synchronized (WebCamUtils.class) {
		                    NativeLib nativeLib = NativeLib.getNativeLib();
		                	int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
		                    if (iResult == 0 && fOutBitmap.exists()) {
		                        bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
		                    }
						}
		            }
				}
	        } catch (Exception e) {
	        	Log.d(TAG, "failed to get h264", e);
	        } finally {
	        	// Ends the host's synchronized access after success and after any caught exception
	        	// alike.
	        	hostInfo.endSynchronizedAccessViaUrlRoot();
	        }
        } finally {
        	CloseUtils.close(fos);
            CloseUtils.close(sData);
            if (strTempBmpFilename != null) {
                H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
            }
        }
        
        return bitmap;
    }
    /**
     * Reads one packet. A 23-byte header goes into the shared read buffer and must start with
     * 0x62, and the payload length is the big-endian int at offset 11. For example, bytes 00 00 10
     * 00 there read 4096 bytes into bufSrc from index 0. Returns -1 for a short or wrong header,
     * -9 if the payload exceeds bufSrc, and otherwise the count from readIntoBuffer.
     */
    int getPacket(InputStream is, byte[] bufSrc) throws IOException {
    	final byte[] buf = ResourceUtils.getReadBuf();
        final int iLen0 = 23;
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLen0);
        if (iRead < iLen0 || buf[0] != 0x62) {
            return -1;
        }
        final int iLen1 = ByteUtils.convert4BytesBigEndianToInt(buf, 11);
        if (iLen1 > bufSrc.length) {
        	return -9;
        }
        return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLen1);
    }
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		// Falls back to the per-call path when the newer code is disabled globally or option bit
		// 32 is set.
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32L)) {
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
        Bitmap bitmap = null;
        try {
            // Recorded before connecting, so the packet loop knows whether this call performed the
            // handshake.
            boolean bNewConn = (_sData == null);
            if (_sData == null) {
                _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	            InputStream isData = _sData.getInputStream();
	            OutputStream osData = _sData.getOutputStream();
	            byte[] buf = ResourceUtils.getReadBuf();
	            System.arraycopy(HEADER_BLOCK, 0, buf, 0, HEADER_BLOCK.length);
	            buf[17] = 2;
	            osData.write(buf, 0, HEADER_BLOCK.length);
	            final int iCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;
	            Arrays.fill(buf, 0, 80, (byte)0);
	            buf[1] = (byte)iCamNum;
	            osData.write(buf, 0, 80);
	            int iRead;
	            // On this path only the first 8-byte reply is read. A bad one returns null, and
	            // the finally then closes the socket because no bitmap was made.
	            if (((iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8)) < 0) || buf[0] != 0x00) {
	                return null;
	            }
            }
            if (_sData != null) {
                InputStream isData = _sData.getInputStream();
            	// The 100 KiB buffer comes from the stub. A packet larger than that makes
            	// getPacket return -9, which ends the loop.
            	ByteBuffer bbSrc = getVideoByteBuffer(1024 * 100);
            	byte[] bufSrc = bbSrc.array();
	            // Reads at most 100 packets, stopping early on thread cancellation, a read error
	            // or the first frame that decodes to a bitmap.
	            for (int i = 0; i < 100 && !WebCamUtils.isThreadCancelled(); ++i) {
	            	final int iPacketLen = getPacket(isData, bufSrc);
	            	if (iPacketLen < 0) {
	            		break;
	            	}
	            	// On a fresh connection, packets whose byte 4 is 0x61 are skipped without
	            	// decoding.
	            	if (bNewConn && bufSrc[4] == 0x61) {
	            		continue;
	            	}
	            	bitmap = decodeVideoFrame(bbSrc, 0, iPacketLen, iScreenWidth, iScreenHeight);
	            	if (bitmap != null) {
	            		break;
	            	}
	            }
            }
        } catch (OutOfMemoryError e) {
        	// After running out of memory, the bitmap cache is cleared and a collection requested;
        	// the socket is then closed in the finally because bitmap stays null.
        	LastBitmapCache.clearCache();
        	System.gc();
        	Log.e(TAG, "OutOfMemoryError", e);	
        } catch (Exception e) {
        	Log.d(TAG, "failed to get frame", e);	
        } finally {
        	// The connection is kept only for a visible view that got a frame, so the next visible
        	// call reads on without a new handshake; every other outcome disconnects.
        	if (bitmap == null || !bIsVisible) {
        		disconnect();
        	}
        }
     
        return bitmap;
    }
    /**
     * The open control connection shared by getBitmap and disconnect; null means none is open and
     * the next getBitmap call reconnects.
     */
    Socket _sData;
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpInfo) {
		return super.canConnectPort(tpInfo, DEFAULT_PORT, false, false, true);
	}
}
