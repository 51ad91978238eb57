/*
 * Streams video over RTSP from /media/video plus the channel, on the port from an "RTSP" override
 * or 554 by default, and falls back to an HTTP JPEG snapshot. getBitmap tries the snapshot first
 * when the view is hidden and records the result in _iHasSnapshot. Otherwise it uses the base RTSP
 * decode and turns to the snapshot when that returns null. The provider exposes a single port
 * override named "RTSP", which getRtspUrl reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGeovisionGvAdr2702 extends CameraStubRtsp
{
	public static final String CAMERA_GEOVISION_GV_ADR2702="Geovision GV-ADR2702";
	static final int CAPABILITIES=4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Uniview", "Uniview IPC342E-DLVIR-IN", CAMERA_GEOVISION_GV_ADR2702),
		};
	}	

	static final String URL_PATH_RTSP="/media/video%1$s";
	static final String URL_PATH_IMAGE="/images/snapshot.jpg";
	/**
	 * -1 means untried, 0 means the last hidden-view snapshot failed, and 1 means it succeeded.
	 * Once it is 0, hidden views go straight to RTSP.
	 */
	int _iHasSnapshot=-1;

	public CameraGeovisionGvAdr2702(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
		String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strCamInstance=getCamInstance();
		// For example, channel "2" gives root + "/media/video2".
		String strUrl=m_strUrlRoot+String.format(URL_PATH_RTSP, strCamInstance);
		// A missing or non-numeric override falls back to 554.
		int iRtspPort=StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	public Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iScaleDown=getScaleState().getScaleDown(bIsVisible);
		String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// when not visible, prefer the snapshot as long as it has not failed
		if (!bIsVisible && (_iHasSnapshot<0 || _iHasSnapshot==1)) {
			Bitmap output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			// Updated on every hidden-view attempt, so a success after a failure can never happen
			// here, because 0 blocks further tries.
			_iHasSnapshot=output==null ? 0 : 1;
			if (output!=null) return output;
		}

		Bitmap output=super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		if (output==null && !WebCamUtils.isThreadCancelled()) {
			// This fallback runs whatever _iHasSnapshot holds and does not update it. It is
			// skipped when the thread was cancelled, so a cancelled fetch does no extra network
			// call.
			output=getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return output;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}	
}
