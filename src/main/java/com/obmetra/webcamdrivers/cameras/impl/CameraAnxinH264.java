/*
 * Pulls single video frames from a networked camera or DVR over a raw TCP data port (5000 by
 * default) and decodes them into Bitmaps. A 112-byte login packet built from two fixed byte tables
 * and the encoded username and password is sent, and a 28-byte reply must come back before any
 * video is read. When H264Utils.g_bUseNewerQseeCode is set and option 32 is clear, getBitmap keeps
 * _sData open across calls and reassembles frames from 1024-byte chunks with getVideoPacket.
 * Otherwise getBitmapOld opens a fresh connection for each frame. All pan, zoom, preset, relay and
 * extra-button calls go to a separate CameraAnxinMjpeg.Ptz.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAnxinH264 extends CameraStubMpeg4 {
	public static final String CAMERA_BEWARD_B_SERIES_H264 = "Beward B Series (H.264)";
	public static final String CAMERA_GOSCAM_GD2807_H264 = "Goscam GD2807";
	public static final String CAMERA_GT_DVS_WH900_H264 = "GOING GT-DVS-WH900 H.264";
	public static final String CAMERA_GT_NMS_D2W_H264 = "GOING GT-NMS-D2W H.264";
	public static final String CAMERA_HISTREAM_HH9802C = "HiStream HH9802C";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Maps one make/model pair onto the driver name declared as CAMERA_GT_NMS_D2W_H264.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W_H264) };
	}

	static final String TAG = CameraAnxinH264.class.getSimpleName();
	static final int DEFAULT_PORT = 5000;

	/**
	 * Data socket for the stream; null means not connected. getBitmap reuses it between calls, and
	 * disconnect() closes it and resets it to null.
	 */
	Socket _sData = null;
	/**
	 * Frames decoded on the current connection. It is reset to 0 at each connect, and the value 1
	 * gates the one-time decoder restart in getBitmap.
	 */
	int _iFrameCount;

	/**
	 * Built from the same URL root and credentials as the camera, so control commands run apart
	 * from the video socket.
	 */
	CameraAnxinMjpeg.Ptz _ptz;

	public CameraAnxinH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		this._ptz = new CameraAnxinMjpeg.Ptz(strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Runs the whole sequence on every call: connect, log in, copy one still fragment into the
	 * shared baBuf, close, then decode. Any exception is logged and gives null.
	 */
	Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		try {
			ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
			if (!this.isCodecInited()) this.setCodec(0,0);
			this._sData = WebCamUtils.createSocketAndConnect(this.m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream isData = this._sData.getInputStream();
			OutputStream osData = this._sData.getOutputStream();
			byte[] buf = ResourceUtils.getReadBuf();

			// Login packet layout: 112 zero bytes, LOGIN_PART1 at offset 0, encoded username at
			// 12, encoded password at 29 and LOGIN_PART2 at 46. The zero fill clears leftovers in
			// the shared read buffer.
			Arrays.fill(buf, 0, 112, (byte) 0);
			System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
			System.arraycopy(LOGIN_PART2, 0, buf, 46, LOGIN_PART2.length);
			byte[] bufUsername = PasswordUtils.encodeSzGoingCn(this.getUsername());
			System.arraycopy(bufUsername, 0, buf, 12, bufUsername.length);
			byte[] bufPassword = PasswordUtils.encodeSzGoingCn(this.getPassword());
			System.arraycopy(bufPassword, 0, buf, 29, bufPassword.length);
			// For DVRs, byte 8 holds the zero-based channel; an instance string of "3" writes 2,
			// and 1 is the fallback passed to StringUtils.toint.
			if (this.getProvider().isDvr())
				buf[8] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
			osData.write(buf, 0, 112);
			// A reply shorter than 28 bytes means the login failed, so no video is read.
			if (CameraAnxinMjpeg.getPacket(isData, 28, buf, 0) < 28) return null;

			if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf, 10000, 0, (byte) 103, (byte) 69, (byte) 0, (byte) 0, 32)) return null;
			CloseUtils.close(this._sData);
			this._sData = null;

			byte[] bufSrc = baBuf.toByteArray();

			output = this.decodeVideoFrame(bufSrc, 0, bufSrc.length, iScreenWidth, iScreenHeight);
		} catch (Exception e) {
			Log.d(TAG, "failed to get anxin h264", e);
		} finally {
			// The decoder is restarted and the socket closed even after a success, so the next
			// call starts from a clean decoder state.
			this.restartDecoder();
			this.disconnect();
		}
		return output;
	}

	final static byte[] LOGIN_PART1 = new byte[] { (byte) 0x67, (byte) 0x45, 0, 0, (byte) 1 };
	final static byte[] LOGIN_PART2 = new byte[] { (byte) 0x64, (byte) 0x7e, 0x72, 0x76, (byte) 0x15, (byte) 0x15, 0x13, 0x6d };
	/**
	 * Once set, each decode is preceded by restartDecoder and followed by disconnect, and the flag
	 * also stops getBitmap from recursing a second time.
	 */
	boolean _bNeedNewDecoder;


	/**
	 * Appends chunk payloads to bufSrc until one whose length is not 1024. Chunks of 1024, 1024
	 * and 300 bytes return 2348. Errors are -1 for a short or unrecognised 32-byte header, -3 when
	 * the frame would pass maxLength and -4 for a short payload read.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int maxLength) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iOffset = 0;
		while (!WebCamUtils.isThreadCancelled()) {
			int iRead;
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
			// Every chunk header must start with bytes 0x67 and 0x45; anything else ends the frame
			// with -1.
			if (iRead < 32 || buf[0] != (byte) 0x67 || buf[1] != 0x45) return -1;
			// The payload length is two little-endian bytes at header offset 28, so one chunk
			// carries at most 65535 bytes.
			int iOrigLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 28);
			int iLength = iOrigLength;
			if (iOffset + iLength > maxLength) return -3;
			iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
			if (iRead < iLength) return -4;
			iOffset += iRead;
			// a full 1024 byte chunk means more of the frame follows
			if (iOrigLength != 1024) break;
		}
		return iOffset;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Only the newer persistent path runs when the global flag is on and option 32 is off;
		// every other case uses the connect-per-frame path.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L)) {
			Bitmap output = null;
			try {
				// The login only runs when no socket is held, so a visible camera that keeps
				// getting frames skips it on later calls.
				if (this._sData == null) {
					_iFrameCount = 0;
					this._sData = WebCamUtils.createSocketAndConnect(this.m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = this._sData.getInputStream();
					OutputStream osData = this._sData.getOutputStream();
					byte[] buf = ResourceUtils.getReadBuf();

					Arrays.fill(buf, 0, 112, (byte) 0);
					System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
					System.arraycopy(LOGIN_PART2, 0, buf, 46, LOGIN_PART2.length);
					byte[] bufUsername = PasswordUtils.encodeSzGoingCn(this.getUsername());
					System.arraycopy(bufUsername, 0, buf, 12, bufUsername.length);
					byte[] bufPassword = PasswordUtils.encodeSzGoingCn(this.getPassword());
					System.arraycopy(bufPassword, 0, buf, 29, bufPassword.length);
					if (this.getProvider().isDvr())
						buf[8] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
					osData.write(buf, 0, 112);
					int iRead = CameraAnxinMjpeg.getPacket(isData, 28, buf, 0);
					if (iRead < 28) return null;
				}
				if (this._sData != null) {
					InputStream is = this._sData.getInputStream();

					// The whole backing array is passed as the limit, so a frame bigger than this
					// buffer makes getVideoPacket return -3 and the call return null.
					ByteBuffer byteBufSrc = getVideoByteBuffer(512000);

					if (!this.isCodecInited()) this.setCodec(0,0);

					int iTry = 0;
					
					// Up to 50 packets are tried per call; a packet that does not decode counts as
					// one try.
					while (iTry < 50 && !Thread.currentThread().isInterrupted()) {
						int iLength = getVideoPacket(is, byteBufSrc.array(), byteBufSrc.array().length);
						if (iLength < 0) return null;
						if (this._bNeedNewDecoder) this.restartDecoder();
						output = decodeVideoFrame(byteBufSrc, 0, iLength, iScreenWidth, iScreenHeight);
						// retry once
						if (output == null && !WebCamUtils.isThreadCancelled() && !this._bNeedNewDecoder && this._iFrameCount == 1) {
							this._bNeedNewDecoder = true;
							this.disconnect();
							return this.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
						if (this._bNeedNewDecoder) this.disconnect();
						if (output != null) {
							_iFrameCount++;
							break;
						}
						iTry++;
					}
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get image", e);
			} finally {
				// The socket stays open only for a visible camera that just produced a frame; a
				// failure or a hidden view drops it, and the next call logs in again.
				if (output == null || !bIsVisible) 
					disconnect();
			}
			return output;
		} else {
			return this.getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
	}


	public void disconnect() {
		CloseUtils.close(this._sData);
		this._sData = null;
	}

	@Override
	public void lostFocus() {
		// Closes the video socket and the control channel before the superclass releases its own
		// resources.
		this.disconnect();
		this._ptz.close();
		super.lostFocus();
	}

	/**
	 * Every PTZ, preset, relay and extra-button method below just returns the _ptz result.
	 */
	@Override public boolean gotoPreset(int iPreset) { return this._ptz.gotoPreset(iPreset); }
	@Override public boolean setPreset(int iPreset) { return this._ptz.setPreset(iPreset); }
	@Override public boolean panKeyDown(PanDirection pan) { return this._ptz.panKeyDown(pan); }
	@Override public boolean panKeyUp(PanDirection pan) { return this._ptz.panKeyUp(pan); }
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) { return this._ptz.zoomKeyDown(dir); }
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) { return this._ptz.zoomKeyUp(dir); }
	@Override public boolean setRelay(int iRelay, boolean value) { return this._ptz.setRelay(iRelay, value); }
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { return this._ptz.getExtraButtonLabel(buttonIndex); }
	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) { return this._ptz.getExtraButtonList(strLabel); }
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) { return this._ptz.extraButtonKeyDown(extra); }
	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) { return this._ptz.extraButtonKeyUp(extra); }

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The probe checks only the default data port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}


	static final int CAPABILITIES = 33549;


	/**
	 * Adds bit 0x10 to the shared CAPABILITIES and adds a hint about delayed or gray video.
	 */
	public static class DvrProvider extends CameraProvider {
		public DvrProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
			this._iCapabilities |= 0x10;
		}

		@Override
		public String getDriverProblemString() {
			return "Lower resolution and framerate if video is delayed or gray.";
		}
	}

	/**
	 * Marks the driver as using a custom port labelled "Data Port", with 5000 as the default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Select H.264 in camera settings for stream 1. Default Data Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Data Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
