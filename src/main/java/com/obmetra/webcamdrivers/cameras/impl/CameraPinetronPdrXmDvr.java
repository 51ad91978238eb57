/*
 * Gets a still frame from a Pinetron-style DVR by reading a live H.264 stream for one channel and
 * converting a fragment of it into a bitmap. setCamInstance must run first, because it builds the
 * hex channel mask used in the stream URL. getBitmap reads from the network only while it holds
 * exclusive access to the host and the HostInfo lock. It writes the fragment to a borrowed
 * temporary ".raw" file and releases the host. It then converts the file to a ".bmp" with the
 * native library and decodes that file into the result. Any failure returns null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class CameraPinetronPdrXmDvr extends CameraInterface.Stub {

	public static final String CAMERA_NUVICO_EVL400N = "Nuvico EVL-400N";
	public static final String CAMERA_PINETRON_PDR_XM_DVR = "Pinetron PDR-XM DVR";
	public static final String CAMERA_TELVIEW_SWB1612 = "TelView SWB1612";
	public static final String CAMERA_DIGIMERGE_DH200 = "Digimerge DH200 DVR";

	static final String TAG = CameraPinetronPdrXmDvr.class.getSimpleName();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider (String strCategory, String strModel){
			super(strCategory, strModel, CAPABILITIES);
		}
		

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol(){
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel(){
			return "Web Port";
		}

		@Override
		public String getComment() {
			return "The default Port is " + DEFAULT_PORT;
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EVL-800", CAMERA_NUVICO_EVL400N),
			new CameraProviderInterface.CompatibleMakeModel("True-H", "True-H SSA-0812H", CAMERA_PINETRON_PDR_XM_DVR)
		};
	}


	final static int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 7000;
	/**
	 * The placeholder receives m_strChannelHex, the one-bit channel mask.
	 */
	final static String URL_PATH_H264 = "/monitor.cgi?Channel=%1$s&Audio=0000&Live=1";


	public CameraPinetronPdrXmDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	String m_strChannelHex;
	int MAX_BYTES_BEFORE_NAL_START = 10000;

	@Override
	public void setCamInstance(String strCamInstance){
		super.setCamInstance(strCamInstance);

		// the channel is passed as a hex bit mask
		final int iChannel1Based = StringUtils.toint(getCamInstance());
		// Example: instance "3" gives bit 2, so the mask is 4 and the hex is "4"; instance "5"
		// gives 16, or "10".
		final int iChannel0Based = iChannel1Based - 1;
		final int iValue = (1 << iChannel0Based);
		m_strChannelHex = Integer.toHexString(iValue);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		WebCamUtils.CreateSocketResponse socketResponse = null;
		InputStream is = null;
		String strTempBmpFilename = null;
		OutputStream osWantBmp = null;
		try {
	        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
	        if (hostInfo.startSynchronizedAccess() == null) {
	        	return null;
	        }
			try {
				synchronized (hostInfo){
					
					URL url = new URL(m_strUrlRoot);
					String strHost = url.getHost();
					int iPort = url.getPort();
					// If the root URL has no explicit port, DEFAULT_PORT is used.
					if (iPort < 0)
						iPort = DEFAULT_PORT;
					// The scheme is always http, and any path in the root URL is dropped; only the
					// host and port are kept.
					String strHostPort = "http://" + strHost + ":" + iPort;
				
					String strUrl = strHostPort + String.format(URL_PATH_H264, m_strChannelHex);
					socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					is = socketResponse.getInputStream();
		
					// get the raw h264 into a file
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					final String strRawFilepath = strTempBmpFilename + ".raw";
					osWantBmp = new FileOutputStream(strRawFilepath);
					// On success, the stream, file and socket are closed right away and nulled, so
					// the outer finally does not close them again. The host is freed as soon as
					// the fragment is on disk.
					if (H264Utils.readAndWriteH264StillFragment(is, osWantBmp)){
						// input stream no longer needed
						CloseUtils.close(osWantBmp);
						osWantBmp = null;
						CloseUtils.close(is);
						is = null;
		
						WebCamUtils.close(socketResponse);
						socketResponse = null;
					} else {
						// This early return still runs both finally blocks: the host access is
						// released, resources are closed and the temp filename is returned.
						return null;
					}
					
				}
			} finally {
				// Ends host access before the slow native conversion, so other cameras on this
				// host can start fetching.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		
			// only one dvr image can process at a time
			final String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removes any leftover bitmap, so the exists() check below reflects only this
			// conversion.
			fBitmap.delete();

			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

			final String strRawFilepath = strTempBmpFilename + ".raw";
			// The conversion is serialized on WebCamUtils.class across all instances, not per
			// host.
			synchronized (WebCamUtils.class) {
				// The file is decoded only if the native call returns 0 and the bitmap file was
				// actually written.
				if (NativeLib.getNativeLib().extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0 && fBitmap.exists()) {
					output = BitmapFactory.decodeFile(strBitmapFilepath, options);
				}
			}
		} catch (OutOfMemoryError e) {
			// On out-of-memory, clears the shared bitmap cache and requests a collection; the
			// result stays null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get pinetron dvr image", e);
		} finally {
			CloseUtils.close(is);
			CloseUtils.close(osWantBmp);
			WebCamUtils.close(socketResponse);
			// The temp filename is returned only if one was borrowed, since the method can exit
			// before borrowing.
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
        
		return output;
	}

	@Override
	public boolean needsPossibleDeinterlace(){
		return true;
	}
}
