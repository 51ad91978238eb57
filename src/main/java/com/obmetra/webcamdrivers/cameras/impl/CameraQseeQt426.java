/*
 * Fetches one still frame from a networked recorder over a raw TCP protocol and turns it into an
 * Android Bitmap. getBitmap holds the host's synchronized access while it reads a 64-byte
 * greeting, sends a fixed-layout login block, sends a start-video request carrying the channel
 * bitmask that setCamInstance stores in four byte fields, and copies one H.264 fragment into a
 * temporary .raw file. After releasing the host it has the native library convert that file to a
 * .bmp and decodes it at the scale chosen by the scale state.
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
import java.net.Socket;
import java.util.Arrays;

public class CameraQseeQt426 extends CameraInterface.Stub {
	final static String TAG = CameraQseeQt426.class.getSimpleName();
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 6036;
	public static final String CAMERA_QSEE_QT426 = "Q-See QT426 DVR";
	public static final String CAMERA_QSEE_QT528 = "Q-See QT528 DVR";
	public static final String CAMERA_QSEE_QT504 = "Q-See QT504 DVR";
	public static final String CAMERA_LTS_LTD2516 = "LTS LTD2516";
	public static final String CAMERA_LTS_LTD2308 = "LTS LTD2308";
	public static final String CAMERA_TVT_TD2500HE = "TVT TD-2500HE";
	public static final String CAMERA_ACTIVE_VISION_SX414 = "Active Vision SX-414";
	public static final String CAMERA_ACTIVE_VISION_SX461_471 = "Active Vision SX-461/471";
	public static final String CAMERA_APPRO_DVR_8116M = "Appro DVR-8116M";
	public static final String CAMERA_DVR_C264_16ME = "COP-USA DVR C264-16ME";

	/**
	 * Fixed first 32 bytes of the login request; getBitmap copies it to offset 0 of the 144-byte
	 * block, and every offset not set below stays zero.
	 */
	static final byte[] LOGIN_BLOCK_START = new byte[32];
	static {
		LOGIN_BLOCK_START[0] = '1';
		LOGIN_BLOCK_START[1] = '1';
		LOGIN_BLOCK_START[2] = '1';
		LOGIN_BLOCK_START[3] = '1';
		LOGIN_BLOCK_START[4] = -120; // 0x88
		LOGIN_BLOCK_START[8] = 1;
		LOGIN_BLOCK_START[9] = 1;
		LOGIN_BLOCK_START[12] = -1; // 0xFF
		LOGIN_BLOCK_START[13] = -1; // 0xFF
		LOGIN_BLOCK_START[14] = -1; // 0xFF
		LOGIN_BLOCK_START[15] = -1; // 0xFF
		LOGIN_BLOCK_START[16] = 4;
		LOGIN_BLOCK_START[20] = 120;
		LOGIN_BLOCK_START[24] = 3;
	}

	/**
	 * Sixteen bytes copied to offsets 128 through 143, so they close the 144-byte login block
	 * exactly.
	 */
	static final byte[] LOGIN_BLOCK_END = new byte[] {
			0,
			0,
			0,
			0,
			0,
			37,
			-45,
			-120,
			-81,
			-126,
			0,
			0,
			4,
			0,
			0,
			0,
	};

	/**
	 * Sixteen-byte header placed at the start of the 60-byte start-video request, before offset 20
	 * and the channel masks are filled in.
	 */
	static final byte[] START_VIDEO_START = new byte[] {
			'1',
			'1',
			'1',
			'1',
			'4',
			0,
			0,
			0,
			1,
			2,
			0,
			0,
			0,
			0,
			0,
			0,
	};

	/**
	 * Maps further makes and models onto the model-name constants above, so several listed devices
	 * share the settings of one entry; a new array is built on each call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTD2316", CAMERA_LTS_LTD2308),
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT428", CAMERA_QSEE_QT426), 
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT526", CAMERA_QSEE_QT528),
				new CameraProviderInterface.CompatibleMakeModel("TVT Digital", "TVT Digital TD-2308ME", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("TVG", "TD-23xxSE", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("CP Plus", "CP Plus CP-0804H-T", CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("CNM", "CNM SEC D8SERVO-WB", CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("SEC", "SEC D8SERVO-WB", CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("CCTV Outlet", "CCTV Outlet MAX-PLEX8S", CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("TechSon", "TechSon SS30xx/MM30xx Series", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Supercam", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("Android", "SuperLivePro", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("TecVoz", "TECVOZ TV-TD2316SS", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("TechSon", "TechSon MN3024", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("Visar", "Visar VSD 804H", CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("Elvox", "Elvox 46840", CAMERA_QSEE_QT528),
				};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		/**
		 * Built from the two getters below, so it reads "The default Server Port is 6036".
		 */
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		public String getPortLabel() {
			return "Server Port";
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	byte m_iCamInstance1,m_iCamInstance2,m_iCamInstance3,m_iCamInstance4;

	public CameraQseeQt426(CameraProviderInterface iCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(iCameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Turns a 1-based channel number into a one-bit mask, for example "3" gives 2 and then 1 << 2
	 * = 4, while "17" gives 16 and a mask of 0x10000.
	 */
	public void setCamInstance(String strInstance) {
		super.setCamInstance(strInstance);

		int iCamInstance1 = StringUtils.toint(strInstance, 1);
		iCamInstance1--;

		// The camera instance ends up being a bit.  So, 16 means camera 17, and then we shift over.

		int iCamInstance = 1 << iCamInstance1;

		// Splits the mask little-endian: for 0x10000 only m_iCamInstance3 becomes 1 and the other
		// three bytes are 0.
		m_iCamInstance1 = (byte)((iCamInstance >> 0));
		m_iCamInstance2 = (byte)((iCamInstance >> 8));
		m_iCamInstance3 = (byte)((iCamInstance >> 16));
		m_iCamInstance4 = (byte)((iCamInstance >> 24));
	}
	
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmResult = null;

		Socket s = null;
		InputStream in = null;
		OutputStream out = null;
		String strBmpFilepath = null;
		String strH264RawFilepath = null;
		String strBitmapFilepath = null;
		FileOutputStream fos = null;
		boolean bBorrowedH264BmpFilename = false;

		try {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Thread hThread = hostInfo.startSynchronizedAccess();
			// A null thread means access was not granted, so the call returns null without opening
			// a socket.
			if (hThread == null) {
				return bmResult;
			}

			try {
				// Holding the HostInfo monitor serializes this whole exchange with other code
				// synchronized on the same HostInfo object.
				synchronized (hostInfo) {
					s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					in = s.getInputStream();
					out = s.getOutputStream();

					// One shared buffer is reused for the greeting, both requests and both
					// replies, so each step overwrites the previous one; it must hold at least 144
					// bytes.
					byte[] buf = ResourceUtils.getReadBuf();

					// server greeting must be 64 bytes starting with "he"
					if (ResourceUtils.readIntoBuffer(in, buf, 0, 64) < 64 || buf[0] != 'h' || buf[1] != 'e') {
						return bmResult;
					}

					// login
					{
						// Layout: header at 0 to 31, user name from 32, password from 68, 'r' at
						// 104, trailer at 128 to 143; zero-filling first leaves every unused byte
						// and string end as zero.
						int iLoginBlockLen = 144;
						Arrays.fill(buf, 0, iLoginBlockLen, (byte)0);

						// the initialization bytes
						System.arraycopy(LOGIN_BLOCK_START, 0, buf, 0, LOGIN_BLOCK_START.length);

						// the user name
						byte[] tempBuf = getUsername().getBytes();
						// getBytes uses the platform default charset, so non-ASCII names are sent
						// in that encoding.
						System.arraycopy(tempBuf, 0, buf, 32, tempBuf.length);

						// the password
						tempBuf = getPassword().getBytes();
						System.arraycopy(tempBuf, 0, buf, 68, tempBuf.length);
						buf[104] = 'r';

						// trailing bytes of the login block
						System.arraycopy(LOGIN_BLOCK_END, 0, buf, 128, LOGIN_BLOCK_END.length);

						out.write(buf, 0, iLoginBlockLen);
					}

					// Only 8 reply bytes are read; a result of zero or less ends the call with
					// null.
					if (ResourceUtils.readIntoBuffer(in, buf, 0, 8) <= 0) {
						return bmResult;
					}

					// login reply not accepted
					if (buf[4] < 32)
						return bmResult;

					// start video request
					{
						int iStartVideoLen = 60;
						Arrays.fill(buf, 0, iStartVideoLen, (byte)0);

						System.arraycopy(START_VIDEO_START, 0, buf, 0, START_VIDEO_START.length);
						// With the zero fill, 36 at offset 20 is the only nonzero byte between
						// offsets 16 and 35.
						buf[16+4] = 36;

						// camera masks
						buf[32+4] = buf[48+4] = m_iCamInstance1;
						buf[33+4] = buf[49+4] = m_iCamInstance2;
						buf[34+4] = m_iCamInstance3;
						buf[35+4] = m_iCamInstance4;

						out.write(buf, 0, iStartVideoLen);
					}

					// The 124-byte reply is read and discarded without checking the count, leaving
					// the stream at the start of the video data.
					ResourceUtils.readIntoBuffer(in, buf, 0, 124);

					final int H264_READ_TIMEOUT = 10000;
					final int iBaudRate_SetAndDefaultToZero = 0;
					final byte iInitH264WithValue = 49; // '1'
					final byte iH264Prefix1 = 36;

					strBmpFilepath = H264Utils.borrowTempCacheBitmapFilename();
					// Set right after borrowing so the outer finally returns the name even if
					// opening the raw file throws.
					bBorrowedH264BmpFilename = true;

					strH264RawFilepath = strBmpFilepath + ".raw";
					fos = new FileOutputStream(strH264RawFilepath);
					// A false result returns null; the open file and socket are then closed by the
					// outer finally.
					if (!H264Utils.readAndWriteH264StillFragment(in, fos, H264_READ_TIMEOUT, iBaudRate_SetAndDefaultToZero, iInitH264WithValue, iInitH264WithValue, iInitH264WithValue, iInitH264WithValue, iH264Prefix1)) {
						return bmResult;
					}

					// Closing the file and socket here releases them before host access ends, and
					// nulling them stops the outer finally from closing them a second time.
					CloseUtils.close(fos);
					fos = null;

					CloseUtils.close(s);
					s = null;
					in = null;
					out = null;
				}
			} finally {
				// Runs on every exit from the inner try, including the early returns above.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}

			strBitmapFilepath = strBmpFilepath + ".bmp";
			File f = new File(strBitmapFilepath);
			// Removing any leftover .bmp for this borrowed name makes the exists check below
			// reflect only this conversion.
			f.delete();

			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(iScaleDown);

				// The native conversion runs under the WebCamUtils class lock, so only one thread
				// at a time executes this block.
				synchronized (WebCamUtils.class) {
					int iResult;
					NativeLib p = NativeLib.getNativeLib();
					// A Bitmap is decoded only when the native call returns 0 and the .bmp file
					// exists; any other outcome leaves the result null.
					if ((iResult = p.extractRawH264StillToBmp(strH264RawFilepath, strBitmapFilepath, 0)) == 0) {
						if (f.exists()) {
							bmResult = BitmapFactory.decodeFile(strBitmapFilepath, opts);
						}
					}
				}
			}
		} catch (OutOfMemoryError ex) {
			// Drops cached bitmaps and requests a collection so later frames have room; this call
			// still returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get frame", ex);
		} finally {
			// Closes whatever an early return or exception left open and hands the borrowed
			// temporary name back.
			CloseUtils.close(s);
			CloseUtils.close(fos);
			if (bBorrowedH264BmpFilename && strBmpFilepath != null) {
				H264Utils.returnTempCacheBitmapFilename(strBmpFilepath);
			}
		}
		return bmResult;
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the same fixed port that getBitmap connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

}
