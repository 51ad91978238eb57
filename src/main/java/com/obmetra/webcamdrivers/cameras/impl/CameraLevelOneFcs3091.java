/*
 * Wraps a LevelOne-style IP camera. Frames come from an RTSP stream when the audio object built by
 * createAudio is running. Otherwise they come from a CGI snapshot URL, with a one-way switch to a
 * fallback image path. The four sound buttons are reused under the more-options menu as
 * display-mode commands. To do this, getMoreLabels writes mode names into the shared sound labels,
 * extraButtonKeyDown sends those names back to the camera, and discard clears them again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraLevelOneFcs3091 extends CameraInterface.Stub {
	
	public static final String CAMERA_AIRLIVE_FE200 = "AirLive FE-200";
	public static final String CAMERA_LEVELONE_FCS0071 = "LevelOne FCS-0071";
	public static final String CAMERA_LEVELONE_FCS3091 = "LevelOne FCS-3091";
	public static final String CAMERA_PLANET_ICAHM830 = "Planet ICA-HM830";
	
	static final int CAPABILITIES = 4113;

	static final String URL_PATH_IMAGE = "/cgi-bin/admin/snapshot.cgi";
	static final String URL_PATH_IMAGE_MOBILE = "/tmp/snap.jpg";
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
	};
	// display modes, mapped onto the sound buttons
	static final String [] g_modeLabels = new String[] {
		"original",
		"panorama",
		"quad_source",
		"triple"
	};
	ExtraButtons.EXTRA_LABEL[] _moreLabels;

	boolean _bUseMobile;
	
	public CameraLevelOneFcs3091(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword){
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public AudioStub createAudio() {
		// Asks the camera for its RTSP port; the reply is expected to contain a line like
		// "Port=554", and the text between "Port=" and the newline is parsed.
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?actions=list&Network.RTSP.Port";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 1000*15);
		final String PREFIX = "Port=";
		final String SUFFIX = "\n";
		// A missing or non-numeric value gives -1, so no audio object is created and null is
		// returned.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, PREFIX, SUFFIX), -1);
		AudioFfmpeg audio = null;
		if(iRtspPort >= 0){
			strUrl = "/v01";
			// A camera instance picks the stream as one less than its number. For example,
			// instance "2" gives 1 and so "/v01", the same as the default.
			if(!StringUtils.isEmpty(m_strCamInstance)){
				int iId = StringUtils.toint(m_strCamInstance, 1);
				iId--;
				strUrl = String.format("/v0%1$d", iId);
			}
			strUrl = m_strUrlRoot + strUrl;
			// Keeps the host from the URL root but swaps in the RTSP port and the rtsp scheme;
			// only one of the two replacements can match.
			strUrl = WebCamUtils.changePort(strUrl, iRtspPort);
			strUrl = strUrl.replaceFirst("https://", "rtsp://");
			strUrl = strUrl.replaceFirst("http://", "rtsp://");
			audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			// Also pulls video, so getBitmap can take frames from this stream through
			// getLastFrameFromAudioFfmpeg.
			audio.setRetrieveVideo(true);
		}
		return audio;
	}

	@Override
	public void discard() {
		// The labels are shared sound-button constants, so their mode-name overrides must be
		// cleared or they would persist beyond this camera.
		if(_moreLabels != null){
			for(EXTRA_LABEL extra : _moreLabels){
				extra.setDescriptionOverride(null);
			}
			_moreLabels = null;
		}
		super.discard();
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		// A live RTSP frame is preferred, and snapshot HTTP requests are made only when it yields
		// nothing.
		bitmap = getLastFrameFromAudioFfmpeg();
		if(bitmap == null){
			String strUrl = m_strUrlRoot + (_bUseMobile ? URL_PATH_IMAGE_MOBILE : URL_PATH_IMAGE);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			// The first failed snapshot on the normal path switches permanently to the fallback
			// path and retries once. The retry cannot recurse again because the flag is now set.
			if(!_bUseMobile){
				if(bitmap == null){
					_bUseMobile = true;
					// Skips the retry when the thread is being stopped.
					if(!Thread.currentThread().isInterrupted()){
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		return bitmap;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL [] list = null;
		if(ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)){
			list = getMoreLabels();
		}
		return list;
	}

	ExtraButtons.EXTRA_LABEL[] getMoreLabels() {
		if(_moreLabels == null){
			// Reuses the first four shared sound labels rather than creating new ones, giving each
			// a display-mode name such as "panorama" as its description.
			_moreLabels = ExtraButtons.g_extraLabelsSounds;
			EXTRA_LABEL [] storedLabels = _moreLabels;
			_moreLabels = new EXTRA_LABEL[g_modeLabels.length];
			int iIndex = 0;
			for(String string : g_modeLabels){
				_moreLabels[iIndex] = storedLabels[iIndex];
				_moreLabels[iIndex].setDescriptionOverride(string);
				iIndex++;
			}
		}
		return _moreLabels;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean bResult = false;
		String strUrl = null;
		switch(extra){
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:{
			// The description is the mode name set in getMoreLabels, so SOUND2 sends cmd=panorama.
			String strLabel = extra.getDescription(null, null);
			strUrl = m_strUrlRoot + "/cgi-bin/admin/fe.cgi?action=display_mode&cmd=" + strLabel;
			break;
		}
		}
		/** send **/
		final int TIMEOUT = 1000*15;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), TIMEOUT);
		// Any returned text counts as success; the content is not checked.
		if(strHtml != null){
			bResult = true;
		}
		return bResult;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES );
		}
		@Override
		public String getComment(){
			// Shown to the user when adding this model; the channel number feeds m_strCamInstance,
			// used in createAudio.
			return "Enter stream number in Ch.# field. RTSP port must be same on LAN and WAN side.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
