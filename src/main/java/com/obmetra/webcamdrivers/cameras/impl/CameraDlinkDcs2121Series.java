/*
 * Drives a family of network cameras over HTTP by building CGI URLs on m_strUrlRoot and sending
 * them with WebCamUtils.loadWebCamTextManual and the camera credentials. Video comes from a fixed
 * still-JPEG path and a fixed MJPEG path, whatever the screen size. Pan, zoom, preset, relay, IR
 * and patrol requests each become one GET request, and behaviour changes with the make/model
 * string the provider reports. Preset names are fetched once and cached in _presetNames, which
 * gotoPreset and setPreset share. Extra buttons form a two-level menu: getExtraButtonLabel gives
 * the top entries, getExtraButtonList expands one, and extraButtonKeyDown sends its command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2121Series extends CameraStubMjpeg {
	/**
	 * Model strings that gotoPreset and panKeyDown compare against
	 * getProvider().getCameraMakeModel() to pick per-model URLs and step sizes.
	 */
	public static final String CAMERA_DLINK_1130 = "DLink DCS-1130 Series";
	public static final String CAMERA_DLINK_5230 = "DLink DCS-5230 Series";
	public static final String CAMERA_DLINK_5222L = "DLink DCS-5222L";
	public static final String CAMERA_DLINK_5605 = "DLink DCS-5605";

	public static final String CAMERA_DLINK_2121 = "DLink DCS-2121 Series";
	public static final String CAMERA_DLINK_2102 = "DLink DCS-2102 Series";
	public static final String CAMERA_DLINK_3410 = "DLink DCS-3410 Series";
	public static final String CAMERA_DLINK_3430 = "DLink DCS-3430";
	public static final String CAMERA_DLINK_942 = "DLink DCS-942";
	public static final String CAMERA_TRENDNET_TVIP672 = "TRENDnet TV-IP672";
	public static final String CAMERA_TRENDNET_512 = "TRENDnet TV-IP512";
	public static final String CAMERA_TRENDNET_602 = "TRENDnet TV-IP602";
	public static final String CAMERA_TRENDNET_612 = "TRENDnet TV-IP612";
	public static final String CAMERA_SPARKLAN_673 = "SparkLan CS-673";

	/**
	 * Both paths are appended to m_strUrlRoot as they are, so the root must not end with a slash.
	 */
	static final String URL_PATH_IMAGE = "/image/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/video/mjpg.cgi?profileid=3";
	
	/**
	 * Maps extra model names onto the model constant whose behaviour they share, for example
	 * "DLink DCS-2112" is handled as CAMERA_DLINK_2102.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-2112", CAMERA_DLINK_2102),
			new CameraProviderInterface.CompatibleMakeModel("TRENDnet", CAMERA_TRENDNET_TVIP672, CAMERA_TRENDNET_TVIP672),
			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-1100", CAMERA_DLINK_1130),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// the DCS-5222L gets a reduced capability set
			super(strCategory, strModel, CAMERA_DLINK_5222L.equals(strModel) ? 
					53775 : CAPABILITIES);
		}
	}
	
	/**
	 * Capability value the provider uses for every model except CAMERA_DLINK_5222L.
	 */
	static final int CAPABILITIES = 54031;

	/**
	 * Top-level extra buttons; each label is expanded by getExtraButtonList into its submenu.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS
	};
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
		ExtraButtons.EXTRA_LABEL.PATROL, 
		ExtraButtons.EXTRA_LABEL.STOP, 
	};
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsAcMode[] = {
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT, 
		ExtraButtons.EXTRA_LABEL.DAY_MODE, 
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE, 
	};

	/**
	 * Cached preset names, indexed by preset number minus one. It stays null until the first
	 * preset call, and it stays null after a failed fetch, so each later call fetches again.
	 */
	String _presetNames[];
	
	public CameraDlinkDcs2121Series(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		// The response is not checked, so the method reports success even when the request fails.
		String strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=go_home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true; // assume it works 
	}

	/**
	 * 
	 * @param iPreset preset number (1 based)
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bResult = false;
		String strMakeModel = getProvider().getCameraMakeModel();
		// These two models address presets by zero-based id, so preset 1 is sent as presetId=0.
		// Success here depends on getting a non-null response.
		if (CAMERA_TRENDNET_TVIP672.equals(strMakeModel) || CAMERA_DLINK_5222L.equals(strMakeModel)) {
			String strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=goto_preset_position&presetId=" + (iPreset-1);
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResult != null) {
				bResult = true;
			}
		}
		else {
			// Other models address presets by name, so the name list is loaded once on first use.
			if (_presetNames == null)
				_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
			// iPreset must fall within 1 to the length of the name list, because the index is
			// iPreset-1.
			String strPresetName = _presetNames == null ? null : _presetNames[iPreset-1];
			// An empty or missing name falls back to the number, so preset 4 is sent as
			// presetName=4.
			if (strPresetName == null || strPresetName.length() == 0)
				strPresetName = Integer.toString(iPreset);
			String strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=goto_preset_position&presetName=" + Uri.encode(strPresetName);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// In this branch the response is ignored and the result is always true.
			bResult = true;
		}
		return bResult;
	}

	@Override
	public boolean setPreset(int iPreset) {
		if (_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
		String strPresetName = _presetNames == null ? null : _presetNames[iPreset-1];
		if (strPresetName == null || strPresetName.length() == 0) {
			strPresetName = Integer.toString(iPreset);
			// The fallback name is written back into the cache, so a later gotoPreset for the same
			// slot sends the same name that was just stored.
			if (_presetNames != null)
				_presetNames[iPreset-1] = strPresetName;
		}
			
		String strUrl = m_strUrlRoot + String.format("/eng/admin/cam_control.cgi?presetName=%1$s&command=add",Uri.encode(strPresetName));
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResult != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bResult = false;
		String strMakeModel = getProvider().getCameraMakeModel();
		// Relative step sent per key press. It is 20 by default and 10 for CAMERA_DLINK_5222L and
		// CAMERA_TRENDNET_TVIP672, so Left on those two sends posX=-10.
		int incr = 20;
		if (CAMERA_DLINK_5222L.equals(strMakeModel) || "TRENDnet TV-IP672".equals(strMakeModel))
			incr = 10;
		String strUrl = null;
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=-%1$d&posY=0", incr);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=%1$d&posY=0", incr);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=%1$d", incr);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-%1$d", incr);
				break;
		}
		// A direction with no case leaves strUrl null, and the method returns false without
		// sending anything.
		if (strUrl != null) {
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResult != null) {
				bResult = true;
			}
		}
		return bResult;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bResult = false;
		String strUrl = null;
		switch (dir) {
			case IN:
				// Each press zooms by a relative magnification of plus or minus 0.3. As with home,
				// the result is true whether or not the request succeeds.
				strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3";
				break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = true;
		}
		return bResult;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The URL always drives output out1, so the value of iRelay does not change the request.
		String strUrl = m_strUrlRoot + "/dev/gpioCtrl.cgi?out1=" + (value ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public AudioStub createAudio() {
		// Playback reads from ACAS.cgi and recording writes to speaker.cgi. The credentials are
		// passed to the audio object so it can make its own requests.
		String strUrlPlayback = m_strUrlRoot + "/audio/ACAS.cgi";
		String strUrlRecord = m_strUrlRoot + "/dev/speaker.cgi";
		AudioStub audio = new AudioDlinkAcasSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return audio;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// An unrecognised label leaves output null, so the caller gets no submenu.
		ExtraButtons.EXTRA_LABEL output[] = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsAcMode;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
			// The IR mode values are 0 for default, 2 for day and 3 for night. These match the
			// AC_MODE_OPTIONS submenu in g_extraLabelsAcMode.
			case DAY_MODE:
				strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=2"; 
				break;
			case NIGHT_MODE:
				strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=3"; 
				break;
			// LIGHT_ON and LIGHT_OFF come from ExtraButtons.g_extraLabelsLight and switch the IR
			// light directly instead of changing the mode.
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/dev/ir_ctrl.cgi?ir=0"; 
				break;
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/dev/ir_ctrl.cgi?ir=1"; 
				break;
			// PAN_HORZ, PATROL and STOP are the entries of g_extraLabelsPatrol. STOP ends a single
			// pan or a patrol that is still running.
			case PAN_HORZ:
				strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=single_pan"; 
				break;
			case PATROL:
				strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=single_patrol"; 
				break;
			case STOP:
				strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=stop"; 
				break;
			case MODE_DEFAULT:
				strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=0"; 
				break;
		}
		// The response is not examined, so every handled button reports true.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
