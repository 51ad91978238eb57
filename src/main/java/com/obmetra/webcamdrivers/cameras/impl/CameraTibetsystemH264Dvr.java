/*
 * Fetches one still image from a DVR over two TCP connections: a control socket that does a binary
 * handshake and login, and a data socket that takes null-terminated text commands (login,
 * subsession_setup, streaming_realtime, streaming_stop). One H.264 fragment is copied to a temp
 * .raw file, and the native library converts it to a BMP that is decoded into the returned Bitmap.
 * Network work for a host runs inside HostInfo's synchronized access, while the native conversion
 * is serialized on WebCamUtils.class. The nested provider reports control port 9091 and one port
 * override named "Data".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraTibetsystemH264Dvr extends CameraInterface.Stub {
	
	public static final String CAMERA_HR_DVR = "Tibetsystem H.264 DVR";
	public static final String CAMERA_LG_LE1004 = "LG LE1004";
	public static final String CAMERA_EYEMAX_HX16 = "EYEMAX HX-16 DVR";
	public static final String CAMERA_SWANN_DVR16_8900 = "Swann DVR16-8900";
	
	static final int CAPABILITIES = 17;
	
	static final String TAG = CameraTibetsystemH264Dvr.class.getSimpleName();

	static final int DEFAULT_PORT = 9091;
	
	/**
	 * Hex form of the camera instance, used as the video flag in the streaming_realtime command;
	 * it stays null until setCamInstance runs.
	 */
	String _hexCamInstance;

    public CameraTibetsystemH264Dvr(
    		CameraProviderInterface provider,
    		String strUrlRoot, String strUsername, String strPassword ) {
        super( provider, strUrlRoot, strUsername, strPassword );
        getScaleState().setInitialScaleDown(1, 1);
    }

    @Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converted once here, so getBitmap only reads the cached hex string.
		_hexCamInstance = CameraHr04Dvr2.getCamInstanceHex(strCamInstance);
    }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		// Declared outside the try so the outer finally can close or return whatever was acquired;
		// null means not acquired or already released.
		Bitmap bitmap = null;
		Socket sockControl = null;
		Socket sockData = null;
		OutputStream osTemp = null;
        String strTempBmpFilename = null;


		try {
			
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>();
			Ptr<Boolean> pSsl = new Ptr<Boolean>();

			int iDefaultPort = getProvider().getDefaultPort();
			// Fills host, port and SSL flag from the URL root, using the provider's default port
			// when the URL gives none.
			WebCamUtils.getHostAndPortFromUrl( m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl );

			HostInfo hostInfo = HostInfo.getHostInfo( m_strUrlRoot, getClass() );
			// Returning here, before the inner try, means endSynchronizedAccessViaUrlRoot runs
			// only after access was actually started.
			if ( hostInfo.startSynchronizedAccess() == null )
				return null;
	
			try {
				synchronized( hostInfo ) {
		            sockControl = WebCamUtils.createSocketAndConnect( 
		            		pHost.get(), pPort.get().intValue(), pSsl.get().booleanValue(), 
		            		WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT );
		            
		            InputStream isControl = sockControl.getInputStream();
		            OutputStream osControl = sockControl.getOutputStream();
		            
		            byte[] readBuf = ResourceUtils.getReadBuf();
		            int iBytesRead = isControl.read(readBuf);
		            
		            // The control greeting must be at least 8 bytes.
		            if ( iBytesRead < 8 )
		            	return null;
		            
		            // Answers with an 8-byte packet that is zero except for bytes 3 and 6.
		            Arrays.fill(readBuf, 0, 8, (byte)0);
		            readBuf[3] = 0x02;
		            readBuf[6] = 0x01;
		            
		            osControl.write(readBuf, 0, 8);

		            // Zeroing first keeps the three padding bytes after each length byte at zero.
		            // For user "admin" and password "1234": buf[0]=5, "admin" at 4..8, buf[9]=4,
		            // "1234" at 13..16, and 17 bytes are sent.
		            Arrays.fill(readBuf, 0, 64, (byte)0);
		            
		            // control login: each field is a length byte, 3 padding bytes, then the text
		            byte[] bytes = getUsername().getBytes();
		            readBuf[0] = (byte) bytes.length;
		            System.arraycopy(bytes, 0, readBuf, 4, bytes.length);
		            
		            int iDestOffset = 4 + bytes.length;
		            
		            bytes = getPassword().getBytes();
		            readBuf[iDestOffset] = (byte) bytes.length;
		            System.arraycopy(bytes, 0, readBuf, iDestOffset + 4, bytes.length);
		            
		            iDestOffset += 4 + bytes.length;

		            osControl.write(readBuf, 0, iDestOffset);
			        
			        iBytesRead = isControl.read(readBuf);

			        if ( iBytesRead <= 0 )
		            	return null;
		            
		            // Sends a single zero byte; the reply is read but not checked.
		            readBuf[0] = 0;
		            osControl.write(readBuf, 0, 1);
		            iBytesRead = isControl.read(readBuf);
	            
		            // The data port defaults to control port + 1 (9091 gives 9092), unless the
		            // "Data" override parses as an int; getRealPort may then adjust it using the
		            // SSL flag.
		            int iDataPort = pPort.get() + 1;
		            iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
		            
		            iDataPort = WebCamUtils.getRealPort(iDataPort, pSsl);
		            
		            sockData = WebCamUtils.createSocketAndConnect( 
		            		pHost.get(), iDataPort, pSsl.get().booleanValue(), 
		            		WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT );
		            
		            InputStream isData = sockData.getInputStream();
		            OutputStream osData = sockData.getOutputStream();
		            
		            iBytesRead = isData.read(readBuf);
	            
		            // The data greeting must be at least 8 bytes and start with 'N'.
		            if ( iBytesRead < 8 || readBuf[0] != 'N' )
		            	return null;
		            
		            Arrays.fill(readBuf, 0, 64, (byte)0);
		            
		            // data channel commands are null-terminated text
		            String strCommand = "login\nid=" + getUsername() + "\npw=" + getPassword();
		            bytes = strCommand.getBytes();
		            System.arraycopy(bytes, 0, readBuf, 0, bytes.length);
		            
		            // The extra byte sends the terminating zero, which is present because the
		            // buffer was zeroed above.
		            osData.write(readBuf, 0, bytes.length + 1);
		            
		            iBytesRead = isData.read(readBuf);
		            
		            // Each data-channel reply carries its status at offset 8, and '0' is required
		            // to continue.
		            if ( iBytesRead <= 0 || readBuf[8] != '0' )
		            	return null;
		            
		            String strResponse = new String(readBuf, 0, iBytesRead);
		            // The session key starts at offset 14 and runs to the next newline; with no
		            // newline, indexOf gives -1, substring throws, and the generic catch leaves
		            // the result null.
		            int iKeyEndIndex = strResponse.indexOf('\n', 14);
		            strResponse = strResponse.substring(14, iKeyEndIndex);

		            // a key of "0" means the login was rejected
		            if ( strResponse.equals("0") ) {
		                // Records a 401 status in the last URL response before giving up.
		                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
		            	return null;
		            }
		            
		            Arrays.fill(readBuf, 0, 64, (byte)0);

		            strCommand = "subsession_setup\nkey=" + strResponse;

		            System.arraycopy(strCommand.getBytes(), 0, readBuf, 0, strCommand.length());
		            
		            osData.write(readBuf, 0, strCommand.length() + 1);
		            
		            iBytesRead = isData.read(readBuf);
		            
		            if ( iBytesRead <= 0 || readBuf[8] != '0' )
		            	return null;

		            Arrays.fill(readBuf, 0, 64, (byte)0);
		            
		            int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		            int iChannel = 1 << iCamInstance;
		            
		            // Only the video flag varies with the camera instance; the audio and remaining
		            // flags are fixed text.
		            strCommand = "streaming_realtime\nchflags=v0x" + _hexCamInstance + ",a0x0,t0xffffffff,";

		            System.arraycopy(strCommand.getBytes(), 0, readBuf, 0, strCommand.length());
		            
		            osData.write(readBuf, 0, strCommand.length() + 1);
		            
		            iBytesRead = isData.read(readBuf);
		            if ( iBytesRead <= 0 || readBuf[8] != '0' )
		            	return null;
		            
		            // The borrowed base name yields both the .raw and .bmp paths and is handed
		            // back in the outer finally.
		            strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();

		            String strRawH264Filepath = strTempBmpFilename + ".raw";
		            
		            osTemp = new FileOutputStream(strRawH264Filepath);
		            
	        		// Copies one H.264 still fragment from the data stream into the .raw file; a
	        		// false result aborts with no bitmap.
	        		if (!H264Utils.readAndWriteH264StillFragment(isData, osTemp))
	        			return null;
	        		
	        		// Closed here so the file is complete before the native converter reads it.
	        		CloseUtils.close(osTemp);
	        		osTemp = null;
		            
		            Arrays.fill(readBuf, 0, 64, (byte)0);
		            
		            // The stop command is sent without reading a reply, and both sockets are
		            // closed while the host lock is still held.
		            strCommand = "streaming_stop";

		            System.arraycopy(strCommand.getBytes(), 0, readBuf, 0, strCommand.length());
		            
		            osData.write(readBuf, 0, strCommand.length() + 1);
		            
		            CloseUtils.close(sockData);
		            sockData = null;
		            CloseUtils.close(sockControl);
		            sockControl = null;
				} // synchronized( hostInfo )
				
			} finally {
				// Releases host access on normal exit, early return or exception alike.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
			
	        String strBmpFilename = strTempBmpFilename + ".bmp";

	        File fBMP = new File(strBmpFilename);
            // Removing any leftover BMP means the exists() check below reflects only this
            // conversion.
            fBMP.delete();

            int iScaleDownAmount = getScaleState().getScaleDown(bIsVisible);
            BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDownAmount);

            synchronized(WebCamUtils.class) {
	        	NativeLib nativeLib = NativeLib.getNativeLib();
	        	int iRetCode = nativeLib.extractRawH264StillToBmp(strTempBmpFilename+".raw", strBmpFilename, 0);
            
	        	// Decoding needs both a zero return code and an existing BMP; otherwise the method
	        	// returns null.
	        	if ( iRetCode == 0 && fBMP.exists() ) {
	        		bitmap = BitmapFactory.decodeFile(strBmpFilename, options);
	        	}
			}

		}
		catch( OutOfMemoryError e ) {
			// On memory exhaustion the bitmap cache is cleared and a collection requested, and
			// null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e( TAG, "OutOfMemoryError", e );
		}
		catch( Exception e ) {
			Log.d( TAG, "failed to get tibetsystem dvr image", e );
		} finally {
			// Covers the early returns inside the synchronized block, which skip the explicit
			// closes.
			CloseUtils.close(sockControl);
			CloseUtils.close(sockData);
			CloseUtils.close(osTemp);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}

		return bitmap;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		// Returns true for every frame from this driver.
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider( String strCompanyBrand, String strCompanyModel ) {
			super( strCompanyBrand, strCompanyModel, CAPABILITIES );
		}

		@Override
		public String getComment() {
			return "The default Control Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public int getPortOverrideCount() {
			// The single override is the data port, which getBitmap reads by the name "Data".
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			// The index is ignored because there is only one override.
			return "Data";
		}
		
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the default control port 9091.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
