/*
 * Fetches one still frame from a camera channel over a binary TCP protocol and returns it as an
 * Android Bitmap. The constructor turns the password into a SHA-256 hex string. setCamInstance
 * turns the instance number into a zero-based channel index and a channel count. getBitmap uses
 * these to send a welcome packet, a login packet and a channel selection through the
 * CameraWebguard helpers. It then saves the H.264 data to a borrowed temp file, converts it to BMP
 * with the native library and decodes it; the nested provider describes the data port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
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

public class CameraWebguard2 extends CameraInterface.Stub {

	/**
	 * Advertises a custom data port and builds its comment from the label and default, e.g.
	 * "Default Data Port is 8016".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		public String getPortLabel() {
			return "Data Port";
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	
	static final String TAG = CameraWebguard2.class.getSimpleName();

    final static int DEFAULT_PORT = 8016;
	final static int CAPABILITIES = 17;

	public final static String CAMERA_SYSCOM_EDCDHDNC = "SYSCOM ED/CD/HD/NC";

	/**
	 * Sent unchanged as the first write; the reply is only checked for a negative read result
	 * before login starts.
	 */
	final static byte[] WELCOME_PACKET_1 = new byte[] {
		10,   16,    0,    0,
		 0,   20, -116, -116,
		25,    6,    0,    0,
		-40,  89,    0,    0,
		48,   49,   48,   48,
	};
    
    /*
     * Login packet template:
     * 8-23     username (0-filled)
     * 24-87    64 bytes sha256 ascii hex password
     */
	final static byte[] LOGIN_PACKET = new byte[] {
		40,   54,    1,    0,
		80,    0,    0,    0,
		 0,    0,    0,    0,
		 0,    0,    0,    0,
		 0,    0,    0,    0,
		 0,    0,    0,    0,
		70,   69,   50,   53,
		57,   50,   66,   52,
		50,   65,   55,   50,
		55,   69,   57,   55,
		55,   70,   48,   53,
		53,   57,   52,   55,
		51,   56,   53,   66,
		55,   48,   57,   67,
		67,   56,   50,   66,
		49,   54,   66,   57,
		65,   56,   55,   70,
		56,   56,   67,   54,
		65,   66,   70,   51,
		57,   48,   48,   68,
		54,   53,   68,   48,
		67,   68,   67,   51,
	};
    
    
	
	/**
	 * The hash is computed once here, so each getBitmap call only copies the hex text into the
	 * login packet from offset 24; a 32-byte SHA-256 digest gives the 64 hex characters that field
	 * holds.
	 */
	public CameraWebguard2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		byte[] m_hashBytes = EncodingUtils.sha256Encode(strPassword);
		
		m_hashPassword = HexUtils.bytesToHexStr(m_hashBytes, 0, m_hashBytes.length, false);
	}

	
	/**
	 * Hex text of the password hash, set only by the constructor.
	 */
	String m_hashPassword;
	
	
	int _iCamInstance;
	int _iNumberOfChannels;
	/**
	 * Turns the 1-based instance text (1 if it is not a number) into a zero-based index and picks
	 * the channel count from it. For example, "3" gives index 2 and 4 channels, "6" gives 5 and 8,
	 * and "20" gives 19, clamped to 15, with 16 channels; both values go to
	 * CameraWebguard.setChannel.
	 */
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;

		if (_iCamInstance > 7) {
			_iCamInstance = Math.min(_iCamInstance, 15);
			_iNumberOfChannels = 16;
		}
		else if (_iCamInstance > 3) {
			_iNumberOfChannels = 8;
		}
		else {
			_iNumberOfChannels = 4;
		}
	}
	
	
	
	/**
	 * Frames from this source are always reported as possibly interlaced.
	 */
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

    
	
	/**
	 * Synchronize on host info.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		String strBitmapFilepath = null;
		Socket socket = null;
		String strTempCacheBmpFilenameMinusExtension = null;
		OutputStream os = null;
		try {
			byte [] abBuf = ResourceUtils.getReadBuf();
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			
			// When the host info grants no access, nothing is fetched and null is returned.
			if (hostInfo.startSynchronizedAccess() != null) {
				String strRawFilepath = null;
				boolean bStillFound = false;
				try {
					synchronized (hostInfo) {
						// Each failed step breaks out of this labeled block at once; any socket or
						// file stream still open is closed in the outer finally.
						capture: {
							// setup connection and authentication
							socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					        InputStream in = socket.getInputStream();
							OutputStream out = socket.getOutputStream();
							
							out.write(WELCOME_PACKET_1);

		        			int iRead = CameraWebguard.readResponse(in, abBuf);
		        			if (iRead < 0) {
		        				break capture;
		        			}
							
							// The template is copied into the shared read buffer so the username
							// and hash overwrite its fields without touching the static array;
							// bytes past the copied text keep their template values.
							System.arraycopy(LOGIN_PACKET, 0, abBuf, 0, LOGIN_PACKET.length);
							
							byte abField[] = getUsername().getBytes();
		        			System.arraycopy(abField, 0, abBuf, 8, abField.length);
		        			abField = m_hashPassword.getBytes();
		        			System.arraycopy(abField, 0, abBuf, 24, abField.length);
		        			
		        			out.write(abBuf, 0, LOGIN_PACKET.length);
		        			
		        			iRead = CameraWebguard.readResponse(in, abBuf);
		        			// A login reply shorter than 12 bytes ends the capture with no image.
		        			if (iRead < 4 + 8) {
		        				break capture;
		        			}
		        			
		        			// byte 8 of the response is non-zero when login succeeded
		        			if (abBuf[8] == 0) {
		        				break capture;
		        			}

							CameraWebguard.setChannel(out, abBuf, _iNumberOfChannels, _iCamInstance);


							// capture data
							strTempCacheBmpFilenameMinusExtension = H264Utils.borrowTempCacheBitmapFilename();
							strRawFilepath = strTempCacheBmpFilenameMinusExtension + ".raw";
							
							os = new FileOutputStream(strRawFilepath);
							
							// False when no still fragment was found, which leaves bStillFound
							// false so no conversion is tried.
							bStillFound = H264Utils.readAndWriteH264StillFragment(in, os);
							if (!bStillFound) {
								break capture;
							}
		        			// Closing the file and socket while still inside the host lock frees
		        			// the connection before the conversion.
		        			CloseUtils.close(os);
		        			os = null;
		        			
		        			CloseUtils.close(socket);
		        			socket = null;
						}
					}
				} finally {
					// Runs in finally so an exception during the exchange still ends host access;
					// the slower conversion below runs after release.
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}

				// Convert raw h264 file to bitmap
				if (bStillFound) {
					strBitmapFilepath = strTempCacheBmpFilenameMinusExtension + ".bmp";
					File file = new File(strBitmapFilepath);
					// Removing any old BMP first means file.exists() after conversion reflects
					// only this call's output.
					file.delete();
    				
    				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
    				
    				// Locking on WebCamUtils.class lets only one thread use the native decoder at
    				// a time.
    				synchronized (WebCamUtils.class) {
	    				NativeLib nativeLib = NativeLib.getNativeLib();
	    				
		    			int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
		    			// Decodes only when the native call returns 0 and the file exists;
		    			// otherwise bmp stays null.
		    			if (iResult == 0 && file.exists()) {
		    				bmp = BitmapFactory.decodeFile(strBitmapFilepath, options);
		    			}
    				}
				}
			}
		} catch (OutOfMemoryError e) {
			// On low memory, the cached bitmap is dropped, a collection is requested and null is
			// returned for this frame.
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get h264 image", e);
		}
		finally {
			CloseUtils.close(os);

			CloseUtils.close(socket);
			// A temp filename is handed back only if one was borrowed, which happens only once
			// login has reached the capture step.
			if (strTempCacheBmpFilenameMinusExtension != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempCacheBmpFilenameMinusExtension);
			}
		}

		return bmp;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the same fixed DEFAULT_PORT that getBitmap connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}


}
