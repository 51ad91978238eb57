/*
 * Drives cameras whose live video arrives as framed MPEG-4 or H.264 packets over an HTTP
 * livestream connection, with JPEG snapshots, PTZ, presets, relays and extra buttons delegated to
 * an embedded CameraVstarcamH6837V2FoscamClone. getBitmap first resolves the real root URL through
 * any HTTP 302 redirect and tries a snapshot for non-icon requests. It then adjusts the camera
 * framerate once, reads one packet with getPacket and decodes it. The stream socket is shared
 * state: it persists between icon calls, is closed by disconnect and lostFocus, and is passed to
 * the audio object from createAudio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraVstarcamH6837VcH264 extends CameraStubMpeg4 {
	static final String TAG = "CameraVstarcamH6837VcH264";

	static final int CAPABILITIES = 54031;

	public static final String CAMERA_VSTARCAM_C7816 = "Vstarcam C7816";
	public static final String CAMERA_VSTARCAM_C7837 = "Vstarcam C7837";
	public static final String CAMERA_VSTARCAM_C33 = "Vstarcam C3x";
	public static final String CAMERA_ZILINK_DH43S = "ZiLink DH43S";
	public static final String CAMERA_SPY_CAMERAS_WF_100PCX_720P = "Spy Cameras WF-100PCX 720P";	
	public static final String CAMERA_SUNEYES_T_SERIES_HD = "SunEyes T Series (hd)";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C7824", CAMERA_VSTARCAM_C7816),
				new CameraProviderInterface.CompatibleMakeModel("VESKYS", "VESKYS 720P", CAMERA_VSTARCAM_C7837),
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C2x/CS2x", CAMERA_VSTARCAM_C33),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strCameraModel) {
			super(strMake, strCameraModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "talk-to-camera may be poor.";
		}

	}

	
	/**
	 * Two query forms of the same credentials: strPostfix1 for the live video and audio streams,
	 * strPostfix2 for the parameter and control CGIs.
	 */
	String strPostfix1;
	String strPostfix2;
	
	static final String URL_PATH_VIDEO = "/livestream.cgi?%1$s&streamid=0&audio=0";

	/**
	 * Root URL after following any HTTP 302 redirect; resolved in getBitmap and reused, including
	 * by createAudio.
	 */
	String _strRealUrlRoot;
	/**
	 * Open live-stream socket; kept between calls only after a decoded icon frame, and handed to
	 * the audio talk channel.
	 */
	Socket _sData;
	/**
	 * Codec latched from the first valid-signature packet: -1 unknown, 0 MPEG-4, 1 H.264; nothing
	 * in this class resets it.
	 */
	int _iVideoType = -1;

	/**
	 * Companion driver that supplies JPEG snapshots and carries out every PTZ, preset, relay and
	 * extra-button call of this class.
	 */
	CameraVstarcamH6837V2FoscamClone _ptzDriver;
	
	/**
	 * Reads one framed packet: a 32-byte header, then a payload whose little-endian length sits at
	 * header offset 16, read into pData. Returns -1 for a short header or wrong signature, -2 for
	 * unexpected header flags, -3 when the payload won't fit, otherwise the read count.
	 */
	int getPacket(InputStream in, byte[] pData, int dataLen) throws IOException {
		int headerLen = 32;
		byte[] pHeader = ResourceUtils.getReadBuf();

		if (ResourceUtils.readIntoBuffer(in, pHeader, 0, headerLen) < headerLen) {
			return -1;
		}

		// check signature
		if ( ( pHeader[0] != (byte) 0x55) || ( pHeader[1] != (byte) 0xaa)) {
			return -1;
		}
		
		if (_iVideoType < 0) {
			int type = pHeader[4] & 0x10;
			if (type == 0x10) {
				// H.264
				_iVideoType = 1;
				setCodec(4, 0);

			} else {
				// MPEG-4
				_iVideoType = 0;
				setCodec(0, 0);
			}
		}
		
		// Only bits 0x10 and 0x01 of byte 4 may be set, and byte 5 must be zero: 0x10 or 0x11
		// pass, while 0x02 returns -2.
		int type = pHeader[4] & 0xee;
		if ((type != 0) || (pHeader[5] != (byte) 0)) {
			return -2;
		}

		// Example: bytes 00 10 00 00 at offset 16 give a length of 4096.
		int mpeglen = ByteUtils.convert4BytesLittleEndianToInt(pHeader, 16);

		if (mpeglen > pData.length) {
			return -3;
		}

		return ResourceUtils.readIntoBuffer(in, pData, 0, mpeglen);
	}

	/**
	 * _bUseJpegSnapshot enables a snapshot fallback after a failed stream frame; _bAvoidJpegMjpeg
	 * sends non-icon requests straight to the stream; _bCheckedFramerate marks the framerate
	 * adjustment as done.
	 */
	boolean _bUseJpegSnapshot;
	boolean _bAvoidJpegMjpeg;
	boolean _bCheckedFramerate;	
	
	public CameraVstarcamH6837VcH264(CameraProviderInterface cameraProvider, String strCamInstance, String strCamUsername, String strCamPassword) {
		super(cameraProvider, strCamInstance, strCamUsername, strCamPassword);
		
		strPostfix1 = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		

		_ptzDriver = new CameraVstarcamH6837V2FoscamClone(cameraProvider, strCamInstance, strCamUsername, strCamPassword);

		String strCameraMakeModel = cameraProvider.getCameraMakeModel();
		// C7816 and C7837 get the snapshot fallback; C7837 also starts out skipping snapshots.
		_bUseJpegSnapshot = CAMERA_VSTARCAM_C7816.equals(strCameraMakeModel) || CAMERA_VSTARCAM_C7837.equals(strCameraMakeModel);
		// Zoom type on the companion driver is set by model; other models keep the companion's own
		// value.
		if (CAMERA_ZILINK_DH43S.equals(strCameraMakeModel)) {
			_ptzDriver._iZoomType = 2;
		} else if (CAMERA_VSTARCAM_C33.equals(strCameraMakeModel)) {
			_ptzDriver._iZoomType = 3;
		}
		
		_bAvoidJpegMjpeg = CAMERA_VSTARCAM_C7837.equals(strCameraMakeModel);
	}

	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		
		// Option bit 32 lifts the C7837 default so snapshots are tried again; this method only
		// ever clears the flag.
		if (_bAvoidJpegMjpeg && isOptionSet(32L)) {
			_bAvoidJpegMjpeg = false;
		}
	}
	
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForMainIcon) {
		// If resolution yields null the field stays null, so the next call tries again.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
			return null;
		}

		Bitmap bm = null;
		// Icon requests, and models skipping snapshots, go straight to the stream below.
		if (bForMainIcon || _bAvoidJpegMjpeg) {
		
		} else {
			long timeStart = System.currentTimeMillis();
					
			bm = _ptzDriver.getBitmap(iWidth, iHeight, bForMainIcon);
			if (WebCamUtils.isThreadCancelled()) {
				return bm;
			}

			// A snapshot under 320 pixels wide that arrived within 3 seconds is discarded, later
			// non-icon calls stop asking for snapshots, and this call falls through to the stream;
			// with option bit 32 set, that same snapshot is returned instead.
			if (bm != null && bm.getWidth() < 320 && System.currentTimeMillis() - timeStart < 3000 && !isOptionSet(32L)) {
				_bAvoidJpegMjpeg = true;
			} else if (bm != null) {
				return bm;
			}
		}
		
		
		// Runs once per driver: if the reported enc_framerate is not 5, parameter 6 is set to 5.
		// The flag is set even when the query fails, but a cancellation after the change returns
		// before setting it, so the check repeats next time.
		if (!_bCheckedFramerate) {
			String url = _strRealUrlRoot + "/get_camera_params.cgi?" + strPostfix2; 
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			if (res != null && res.contains("var enc_framerate=") && !res.contains("var enc_framerate=5")) {
				String postFix = String.format("%1$s&param=6&value=5", strPostfix2);
				url = _strRealUrlRoot + "/camera_control.cgi?" + postFix; 
				WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
				if (WebCamUtils.isThreadCancelled()) {
					return null;
				}
			}
			_bCheckedFramerate = true;
		}
		
		
		try {
			
			if (_sData == null) {
				String url = _strRealUrlRoot + String.format(URL_PATH_VIDEO, strPostfix1);
				_sData = WebCamUtils.createSocketManual(url, getUsername(), getPassword(),
						null, WebCamUtils.READ_TIMEOUT, (String) null);
			}

			if (_sData != null) {
				InputStream in = _sData.getInputStream();

				// 100*1024*7/2 = 358400 bytes; larger payloads make getPacket return -3.
				ByteBuffer buf = getVideoByteBuffer(100 * 1024 * 7 / 2);

				int dataLen = getPacket(in, buf.array(), -1);
				if (dataLen > 0) {
					bm = decodeVideoFrame(buf, 0, dataLen, iWidth, iHeight);
				}
			}


			// Only an icon frame returns here; a non-icon stream frame goes through finally and is
			// returned at the end.
			if (bm != null && bForMainIcon) {
				return bm;
			}

		} catch(OutOfMemoryError e) {
			// Frees cached bitmaps and asks for collection; bm stays null, so the snapshot
			// fallback below may still run.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);					

		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
			
		} finally {
			// The socket stays open only after a decoded icon frame, so the next icon call keeps
			// reading the same stream; a failure or non-icon use closes it and the next call
			// reconnects.
			if (bm == null || !bForMainIcon) {
				disconnect();
			}
			
		}

		
		// Fallback for C7816 and C7837: a non-icon snapshot from the companion driver, which is
		// then logged out.
		if (bm == null && _bUseJpegSnapshot && !WebCamUtils.isThreadCancelled()) {
			bm = _ptzDriver.getBitmap(iWidth, iHeight, false);
			
			CameraUtils.logout(_ptzDriver);
		}
		
		return bm;
	}
	

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		// Closes this class's socket before the companion driver and the base class release
		// theirs.
		disconnect();
		_ptzDriver.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout() {
		_ptzDriver.logout();
		super.logout();
	}	

	@Override
	public boolean gotoHomePosition() {
		return _ptzDriver.gotoHomePosition();
	}

	@Override
	public boolean gotoPreset(int preset) {
		return _ptzDriver.gotoPreset(preset);
	}

	@Override
	public boolean setPreset(int preset) {
		return _ptzDriver.setPreset(preset);
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		return _ptzDriver.panKeyDown(direction);
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		return _ptzDriver.panKeyUp(direction);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyDown(zoom);
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyUp(zoom);
	}
	
	@Override
	public boolean setRelay(int relay, boolean bOn) {
		return _ptzDriver.setRelay(relay, bOn);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return _ptzDriver.getExtraButtonLabel(buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String cameraMakeModel) {
		return _ptzDriver.getExtraButtonList(cameraMakeModel);
	}
		
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyDown(label);
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyUp(label);
	}
	
	public AudioStub createAudio() {
		// Uses _strRealUrlRoot and _sData as getBitmap left them, so the talk socket is whatever
		// live-stream connection is open at that moment.
		String url = _strRealUrlRoot + "/audiostream.cgi?streamid=2&" + strPostfix1;		
		
		AudioVstarcamH6837V2FoscamClone audio = new AudioVstarcamH6837V2FoscamClone(url, null, getUsername(), getPassword());
		audio.setTalkToCameraSocket(_sData);
		return audio;
	}

	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
