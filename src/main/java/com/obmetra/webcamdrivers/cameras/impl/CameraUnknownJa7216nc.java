/*
 * Drives a DVR reached over HTTP CGI paths, choosing a channel from the instance string and
 * passing URL-encoded credentials in the query. getRtspUrl builds the stream address that the
 * inherited RTSP code reads, while getBitmap decides on each call between a single JPEG snapshot
 * and that inherited stream path. The decision is remembered in _iSnapshotOnly, so once streaming
 * fails the driver keeps to snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraUnknownJa7216nc extends CameraStubRtsp {

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_VIDEO = "/cgi-bin/view.cgi?chn=%1$d&u=%2$s&p=%3$s";
	static final String URL_PATH_JPEG = "/cgi-bin/snapshot.cgi?chn=%1$d&u=%2$s&p=%3$s";

	
	public static final String CAMERA_UNKNOWN_JA7216NC = "JA7216NC DVR";
	
	
	/**
	 * Tri-state: -1 not yet decided, 0 streaming allowed, 1 snapshots only; it moves only from -1
	 * to 0 or 1, and from 0 to 1.
	 */
	int _iSnapshotOnly = -1;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Sunluxy", "Sunluxy JA72xx", CAMERA_UNKNOWN_JA7216NC),
				new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D5010WH4", CAMERA_UNKNOWN_JA7216NC),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "TV-8108HE", CAMERA_UNKNOWN_JA7216NC),
				new CameraProviderInterface.CompatibleMakeModel("Annke", "Annke Ease NVR", CAMERA_UNKNOWN_JA7216NC)
				
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strCameraModel) {
			super(strMake, strCameraModel, CAPABILITIES);
		}

	}

	public CameraUnknownJa7216nc(CameraProviderInterface cameraProvider, String strCamInstance, String strCamUsername, String strCamPassword) {
		super(cameraProvider, strCamInstance, strCamUsername, strCamPassword);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForMainIcon) {
		// Channel numbers in the query are zero-based: instance "3" gives chn=2, and the fallback
		// of 1 gives chn=0.
		int video = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, video, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		return strUrl;
	}
	
	
	public Bitmap getBitmap(int w, int h, boolean bForMainIcon) {
		// Decided once, on the first call, from option bit 32.
		if (_iSnapshotOnly < 0) {
			_iSnapshotOnly = isOptionSet(32L) ? 1 : 0;
		}
		// Snapshots serve every non-icon request, and icon requests too when snapshots are forced
		// or the native decoder is not loaded.
		if (!bForMainIcon || _iSnapshotOnly == 1 || !isNativeLoaded()) {
			int video = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, video, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			CameraUtils.ScaleState scaleState = getScaleState();
			int iScaleDown = scaleState.getScaleDown(bForMainIcon);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					
		} else {
			Bitmap bm = super.getBitmap(w, h, bForMainIcon);
			// A null stream frame that was not caused by cancellation switches to snapshots for
			// good; the recursive call then takes the snapshot branch because _iSnapshotOnly is 1,
			// so it recurses at most once.
			if (bm == null && _iSnapshotOnly == 0 && !WebCamUtils.isThreadCancelled()) {
				_iSnapshotOnly = 1;
				return getBitmap(w, h, bForMainIcon);
			} else { 
				return bm;
			}
		}

	}

	
}
