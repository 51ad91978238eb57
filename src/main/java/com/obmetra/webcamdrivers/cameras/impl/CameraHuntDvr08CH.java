/*
 * Fetches one still frame from a multi-channel DVR over HTTP and decodes it into a Bitmap.
 * setCamInstance must run first: it stores the zero-based channel used in the GetStream.cgi query
 * and prebuilds a channel-enable URL with that channel's digit set. getBitmap opens the stream and
 * reads a 10-byte session key from it, puts that key into the prebuilt URL and sends it. It then
 * skips a fixed run of bytes and copies the H.264 fragment into a borrowed temporary .raw file.
 * After the per-host access window closes, the native library converts the file to .bmp,
 * BitmapFactory decodes it, and frames 480 or more rows tall go through removeBottomHalfOfFrame.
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

public class CameraHuntDvr08CH extends CameraInterface.Stub {	
	static final String TAG = CameraHuntDvr08CH.class.getSimpleName();
	public static final String CAMERA_HUNT_DVR08CH = "Hunt DVR-08CH";
	public static final String CAMERA_APOSONIC_DVR = "Aposonic H.264 DVR";
	public static final String CAMERA_MERIT_LILIN_DVR204 = "Merit Lilin DVR204";
	public static final String CAMERA_SVAT_CV500 = "SVAT CV500";
	public static final String CAMERA_DEFENDER_SN500_old = "Defender SN500 DVR (old)";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Driver does not switch channels reliably. Leave Ch.# blank to rotate channels.";
		}
	};	

	/**
	 * Lists other makes and models offered under the SVAT CV500 entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Astak", "Astak CM-818DVR4V", CAMERA_SVAT_CV500),
				new CameraProviderInterface.CompatibleMakeModel("Active Vision", "Active Vision SX-1200", CAMERA_SVAT_CV500),
		};
	}

	static final int CAPABILITIES = 17;
	/**
	 * Formatted with the zero-based channel, so channel 1 requests Video=0.
	 */
	static final String URL_PATH_IMAGE = "/GetStream.cgi?Video=%1$d";

	int _iCamInstance;
	String m_strSetChannelUrl;

	/**
	 * Channel-enable request template: the session placeholder 0123456789 is replaced on each
	 * fetch, and the sixteen zeros after CH_ENABLE= start at byte offset 46.
	 */
	static final byte[] SET_CHANNEL = "/SetCHEnable.cgi?session=0123456789&CH_ENABLE=0000000000000000&&AUDIO_ENABLE=0".getBytes();
	public CameraHuntDvr08CH(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Uses the fallback 1 passed to StringUtils.toint, then shifts to zero-based.
		_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;

		// Copies the template into the read buffer so one digit can be set. Channel 3 gives index
		// 2 and writes '1' at offset 48, the third enable digit. Only channels 1 to 16 stay inside
		// the sixteen digits.
		byte[] buf = ResourceUtils.getReadBuf();
		System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
		buf[46 + _iCamInstance] = (byte)'1';		
		m_strSetChannelUrl = m_strUrlRoot + new String(buf, 0, SET_CHANNEL.length);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		WebCamUtils.CreateSocketResponse createSocketResponse = null;
		OutputStream rawOutputStream = null;
		String strTempBmpFilename = null;
		HostInfo hostInfo = null;

		try {
			hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (hostInfo.startSynchronizedAccess() == null)
				return null;

			String strRawFilepath;
			try {
				String strUrl;
				synchronized(hostInfo) {
					strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
					createSocketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					InputStream is = createSocketResponse.getInputStream();
					// A 401 status ends the attempt with null; the response is closed in the outer
					// finally.
					if (createSocketResponse.getStatusCode() == 401)
						return null;
					byte[] buf = ResourceUtils.getReadBuf();

					// first 10 bytes are the session key for the channel-enable request
					if (ResourceUtils.readIntoBuffer(is, buf, 0, 10) >= 0) {
						String strKey = new String(buf, 0, 10);					
						if (m_strSetChannelUrl != null) {
							// Puts the key read from the stream in place of the placeholder and
							// sends the channel-enable request with a 15000 timeout while the
							// image stream stays open; its reply is not checked.
							String strSetChannelUrl = m_strSetChannelUrl.replace("0123456789", strKey);
							WebCamUtils.loadWebCamTextManual(strSetChannelUrl, getUsername(), getPassword(), 15000);
						}
					} else
						return null;					
					// Skips 288 more bytes so the H.264 fragment search starts after them.
					ResourceUtils.skipBytes(is, 288);

					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilepath = strTempBmpFilename + ".raw";
					rawOutputStream = new FileOutputStream(strRawFilepath);
					if (!H264Utils.readAndWriteH264StillFragment(is, rawOutputStream))
						return null;

					// Closed before the access window ends and before the native decoder reads the
					// file; nulling both keeps the outer finally from closing them twice.
					CloseUtils.close(rawOutputStream);
					rawOutputStream = null;
					WebCamUtils.close(createSocketResponse);
					createSocketResponse = null;
				}
			} finally {
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}

			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removes any .bmp left from an earlier use of the same temporary name, so the exists
			// check reflects only this decode.
			fBitmap.delete();

			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
			// Native decoding is serialized on WebCamUtils.class; a nonzero result or a missing
			// output file leaves bitmap null.
			synchronized (WebCamUtils.class) {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				if (iResult == 0 && fBitmap.exists())
					bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);				
			}
			
			// A 480-row frame qualifies for removeBottomHalfOfFrame, while a 288-row frame is
			// returned as decoded.
			if (bitmap != null && bitmap.getHeight() >= 480)
				bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, true);

			return bitmap;
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError", e);

		} catch (Exception e) {
			Log.d(TAG, "failed to get hunt dvr image", e);
		} finally {			
			WebCamUtils.close(createSocketResponse);
			CloseUtils.close(rawOutputStream);
			if (strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);			
		}

		return bitmap;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, -1, true, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}	
}
