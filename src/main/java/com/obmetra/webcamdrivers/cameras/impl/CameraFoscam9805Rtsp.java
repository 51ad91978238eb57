/*
 * Shows Foscam cameras by pairing an RTSP video stream from the stub superclass with a companion
 * CameraFoscam9805 driver. The companion supplies snapshots when the view is not visible, and it
 * takes every pan, zoom, preset and extra-button command. getBitmap first resolves the real URL
 * root through an HTTP 302 redirect check and caches it in _strRealUrlRoot. That field is set
 * nowhere else, so getRtspUrl relies on getBitmap having filled it. lostFocus and logout reach
 * both the companion and the superclass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraFoscam9805Rtsp
extends CameraStubRtsp
{
	/**
	 * Capability flags given to the provider for every model except "Foscam FI99xx RTSP over
	 * HTTP", which gets 4369 instead.
	 */
	static final int CAPABILITIES = 37151;
	public static final String CAMERA_FOSCAM_R4 = "Foscam R4";
	public static final String CAMERA_FOSCAM_R2B = "Foscam R2B";
	public static final String CAMERA_FOSCAM_C1_RTSP = "Foscam C1/R2 RTSP over HTTP";
	public static final String CAMERA_FOSCAM_C1_RTSP_TCP = "Foscam C1/R2 RTSP over TCP";
	public static final String CAMERA_FOSCAM_FI98XX_RTSP_TCP = "Foscam FI98xx RTSP over TCP";
	public static final String CAMERA_FOSCAM_FI99XX_RTSP = "Foscam FI99xx RTSP over HTTP";
	/**
	 * Maps extra make/model names onto existing models of this driver; for example "Foscam R2C" is
	 * handled as CAMERA_FOSCAM_R2B and "Foscam X1/X2" as the C1 RTSP-over-TCP model.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam G2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam R2C", CAMERA_FOSCAM_R2B),
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam X1/X2", CAMERA_FOSCAM_C1_RTSP_TCP),
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam SD2X", CAMERA_FOSCAM_C1_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam D4Z RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP)
				};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel,
					StringUtils.equals(CAMERA_FOSCAM_FI99XX_RTSP, strModel) ?
							4369 :
								CAPABILITIES);
		}
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}		
		@Override
		public int getPortOverrideCount() {
			int iPorts = 0;
			final String strMakeModel = getCameraMakeModel();
			if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(strMakeModel) ||
					CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) {
				++iPorts;
			}
			return iPorts;
		}
		@Override
		public String getPortOverrideName(final int iIndex) {
			return "RTSP";
		}
	}
	
	/**
	 * Root URL after following any HTTP 302 redirect. It stays null until getBitmap resolves it,
	 * and stays null when resolving fails, in which case getBitmap returns no image.
	 */
	String _strRealUrlRoot;
	CameraFoscam9805 _cameraStubMjpeg;
	public CameraFoscam9805Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);		
		
		// Stream tuning for the RTSP superclass: a 450 KB image buffer, skipping of leading
		// non-key frames, and a packet limit of at least 150 or three times the inherited value
		// (inherited 40 gives 150, inherited 80 gives 240).
		_iImageBufferKiloBytes = 450;
		_bIgnoreInitialNonKeyFrames = true;
		_iPacketsBeforeGivingUpOnVideo = Math.max(150, _iPacketsBeforeGivingUpOnVideo * 3);
		_fMaxAnalyzeDurationMultiplier = 3;
		
		final String strMakeModel = provider.getCameraMakeModel();
		final String strProviderMakeModel;
		// The companion driver's provider is "Foscam FI990x" for the FI99xx model and "Foscam C1"
		// for every other model.
		if (CAMERA_FOSCAM_FI99XX_RTSP.equals(strMakeModel)) {
			strProviderMakeModel = "Foscam FI990x";
		} else {
			strProviderMakeModel = "Foscam C1";
		}
		
		CameraProviderInterface mjpegProvider = CameraFactory.getSingleton().getProvider(strProviderMakeModel);
		// The companion gets the same unredirected root and credentials and resolves its own real
		// root through getRealUrlRootIfNeeded.
		_cameraStubMjpeg = new CameraFoscam9805(mjpegProvider, strUrlRoot, strUsername, strPassword);
	}
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		final String strMakeModel = getProvider().getCameraMakeModel();
		// Picks the default stream when the Ch.# field is empty or unparsable: the FI98xx TCP
		// model defaults to 1 and the others to 2. Only 1 selects /videoMain; any other number,
		// such as 3, gives /videoSub.
		final int iDefaultCamInstance;
		if (CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) {
			iDefaultCamInstance = 1;
		} else {
			iDefaultCamInstance = 2;
		}
		final int iCamInstance = StringUtils.toint(m_strCamInstance, iDefaultCamInstance);
		String strUrl = _strRealUrlRoot + ((iCamInstance == 1) ? "/videoMain" : "/videoSub");
		if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(strMakeModel) ||
				CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) { 
			{
				final String strRtspUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?cmd=getPortInfo&usr=%1$s&pwd=%2$s",
						getUsernameUrlEncoded(), getPasswordUrlEncoded());
				// Asks the camera's CGI for its port info with a 15 second timeout and parses the
				// text between "<rtspPort>" and the next "<". A missing or unparsable value yields
				// -1.
				final String strRtspPortInfo = WebCamUtils.loadWebCamTextManual(strRtspUrl, null, null, 15000);
				int iPort = StringUtils.toint(StringUtils.getValueBetween(strRtspPortInfo, "<rtspPort>", "<"), -1);				
				{
					// A positive "RTSP" port override replaces the queried port. With neither, the
					// method returns null and no stream URL is produced.
					final int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
					if (iPortOverride > 0) {
						iPort = iPortOverride;
					}
				}
				if (iPort < 0) {
					return null;
				}
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
			}
		} else {
			// For the HTTP variants the URL goes through replaceDefaultPort with -1. Any https
			// scheme is then switched to http before the conversion below.
			strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);
			if (strUrl.startsWith("https://")) {
				strUrl = strUrl.replace("https://", "http://");
			}
		}
		// Both branches end here, where the HTTP-style URL and the plain credentials are turned
		// into the final RTSP URL.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap;
		// Resolves the redirect lazily on first use and keeps the result for later calls.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
			bitmap = null;
		} else {
			// When the view is not visible the snapshot comes from the companion driver; when
			// visible it comes from the RTSP stream in the superclass.
			_cameraStubMjpeg.getRealUrlRootIfNeeded();
			if (!bIsVisible) {
				bitmap = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} else {
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bitmap;
	}
	@Override
	public void lostFocus() {
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}
	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}	
	/**
	 * All camera control from here down is delegated unchanged to the companion driver, whose
	 * results are returned as they are.
	 */
	@Override
	public boolean gotoHomePosition() {
		return _cameraStubMjpeg.gotoHomePosition();
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		return _cameraStubMjpeg.gotoPreset(iPreset);
	}
	@Override
	public boolean setPreset(int iPreset) {
		return _cameraStubMjpeg.setPreset(iPreset);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _cameraStubMjpeg.panKeyDown(pan);
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _cameraStubMjpeg.panKeyUp(pan);
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _cameraStubMjpeg.zoomKeyDown(dir);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _cameraStubMjpeg.zoomKeyUp(dir);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return _cameraStubMjpeg.getExtraButtonLabel(buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		return _cameraStubMjpeg.getExtraButtonList(strLabel);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return _cameraStubMjpeg.extraButtonKeyDown(extra);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return _cameraStubMjpeg.extraButtonKeyUp(extra);
	}
	/**
	 * Returns true because getBitmap fetches frames by a different method for background and
	 * foreground views.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}	
}
