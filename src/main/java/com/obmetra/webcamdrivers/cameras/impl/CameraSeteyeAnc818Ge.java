/*
 * Drives a Seteye/TCLINK network camera over HTTP: it fetches images, moves the pan/tilt head and
 * switches modes. getBitmap keeps one MJPEG stream open in _s/_is across calls while the image is
 * visible, and falls back to single snapshots otherwise. lostFocus closes that stream, and
 * getBitmap calls it whenever it switches paths or a read fails, so the next call reconnects. The
 * pan, preset and extra-button methods each send a single request and report success when any
 * response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraSeteyeAnc818Ge extends CameraInterface.Stub {
	public static final String CAMERA_SETEYE = "Seteye ANC818GE";
	public static final String CAMERA_TCLINK_ANC818GER = "TCLINK ANC-818GER";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	final static int CAPABILITIES = 15;

	final static String URL_PATH_MJPEG = "/getimage?video=1&audio=0";
	final static String URL_PATH_IMAGE = "/shot.asp";
	final static byte[] END_MARKER = new byte[] {(byte)0xFF, (byte)0xD9};
	
	/**
	 * The order of this array sets the index-to-label mapping that getExtraButtonLabel returns.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE};

	/**
	 * _is is the stream of _s; both are opened together by getBitmap and cleared together by
	 * lostFocus.
	 */
	InputStream _is = null;
	/**
	 * Nothing here sets this back to true, so once the stream fails, every later call on this
	 * instance uses snapshots.
	 */
	boolean m_bUseMjpeg = true;

	WebCamUtils.CreateSocketResponse _s = null;

	public CameraSeteyeAnc818Ge(CameraProviderInterface class_stub, String strUrlRoot, String strUsername, String strPassword) {
		super(class_stub, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		// The stream is used only when the image is visible, the stream path is still enabled and
		// option 32 is not set; anything else takes the snapshot path.
		if (bIsVisible && m_bUseMjpeg && !this.isOptionSet(32)) {
			// Recorded before connecting, so the fallback below applies only to the call that
			// opened the stream.
			boolean bFirstTry = (_s == null);
			if (null == _s) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), 
							null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// With _s still null, this call returns null and later calls go straight to
					// snapshots.
					m_bUseMjpeg = false;
				}
			}

			if (null != _s) {
				int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);

				try {
					// Reads the next frame up to the END_MARKER bytes; any exception is swallowed
					// and leaves bm null.
					bm = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, END_MARKER, null, -1);
				} catch (Exception e) {
				}
				// Dropping the connection on a failed read or an interrupt makes the next call
				// reconnect.
				if (null == bm || Thread.currentThread().isInterrupted())
					this.lostFocus();

				// The recursive call sees m_bUseMjpeg false and takes the snapshot branch, so it
				// recurses at most once.
				if (bFirstTry && null == bm) {
					m_bUseMjpeg = false;	// hack first image doesnt work use non mjpeg
					if (!Thread.currentThread().isInterrupted())
						bm = this.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// Closes any open stream, because the caller may have gone from visible to hidden.
			this.lostFocus();	// may have switched between visible/not
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScaleDown);
		}
		
		return bm;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Tells callers that visible and background fetches take different paths in getBitmap.
		return true;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-4&direction=home&end";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000);
		return (null != strHtml);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/preset.cgi?Tools.asp&action=ipcam_mv&preset=" + iPreset + "&end";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000);
		return (null != strHtml);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bGood = false;
		String strUrl = null;
		// Directions other than these four leave strUrl null, so the method returns false without
		// a request.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=left&end";	break;
		case Right: strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=right&end";	break;
		case Up: strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=up&end";	break;
		case Down: strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=down&end";	break;
		}
		
		if (null != strUrl) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000);
			bGood = (null != strHtml);
		}

		return bGood;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null, strPost = null;
		boolean bGood = false;
		switch (label) {
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/apply.cgi-webcam";
			strPost = "led=0";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/apply.cgi-webcam";
			strPost = "led=1";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=patrol&end";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=stop&end";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=pan&end";
			break;
		}
		
		// Only the day and night modes set a body, which posts led=0 or led=1; every other label
		// is sent as a plain GET.
		if (null != strPost) {
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000, strPost);
			bGood = (null != strHtml);
		} else {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			bGood = (null != strHtml);
		}
		return bGood;
	}
	
}
