/*
 * Drives one family of network cameras over HTTP CGI requests built on m_strUrlRoot, using the
 * username and password the base class supplies. Images come from a JPEG snapshot URL unless the
 * RTSP stream opened by createAudio already holds a decoded frame. Pan, zoom, focus, iris, patrol,
 * home and preset commands are all plain GETs, and each counts as successful when any response
 * text comes back. Preset names are fetched lazily on the first gotoPreset call, in a format
 * chosen in the constructor from the make/model name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekVt2000n3000n6000Series extends
		CameraInterface.Stub {
	/**
	 * The constructor compares these model names against provider.getCameraMakeModel() to decide
	 * how preset names are read.
	 */
	static public final String CAMERA_VIVOTEK_713x = "Vivotek PT7131/PT7135/PT7137";
	static public final String CAMERA_VIVOTEK_236K = "Vivotek VT-2000/3000/6000 Series";
	static public final String CAMERA_PLANEX_CS_WMV02 = "Planex CS-WMV02";
	static public final String CAMERA_EYSEO_7k = "Eyseo TV7230, TV7240";
	static public final String CAMERA_LEVEL1_1060 = "LevelOne 1060/2060";
	static public final String CAMERA_LEVEL1_1040 = "LevelOne 1040/2040";
	static public final String CAMERA_LEVEL1_1030 = "LevelOne 1030/2030";
	static public final String CAMERA_LEVEL1_1070_2070 = "LevelOne 1070/2070";
	static public final String CAMERA_TELEFONICA_71x7 = "Telefonica IP71x7";
	static public final String CAMERA_ABUS_7204 = "ABUS Digi-Lan TV7204";	
	static public final String CAMERA_ABUS_7k = "ABUS Digi-Lan TV7230";	
	static public final String CAMERA_OVISLINK_OC = "OvisLink OC-600/800";
	static public final String CAMERA_4XEM_W_SERIES = "4XEM W Series";
	
	/**
	 * Both entries map to CAMERA_OVISLINK_OC, so the constructor will read their preset names
	 * through the PUBINFO_CGI format.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return  new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Ovislink", "Ovislink OC80W", CAMERA_OVISLINK_OC),
			new CameraProviderInterface.CompatibleMakeModel("Otima", "Otima ANC-808G", CAMERA_OVISLINK_OC)
			} ;	
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 	CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For audio, select GSM-AMR MONO and enable RTSP '/live.sdp' in camera settings.";
		}
	}

	/**
	 * Each CameraProvider hands this value unchanged to its base class.
	 */
	static final int CAPABILITIES = 4879;
	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";

	/**
	 * The button index used by getExtraButtonLabel is the position in this array, so reordering it
	 * changes which button sends which command.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	/**
	 * Set once by the constructor and read only when gotoPreset first loads the preset names.
	 */
	CameraUtils.PRESETNAMES_TYPE _presetsType;
	/**
	 * Stays null until gotoPreset runs; if loading returns null it stays null, so the next
	 * gotoPreset call tries again.
	 */
	String[] _presetNames;

	public CameraVivotekVt2000n3000n6000Series(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = provider.getCameraMakeModel();
		
		// these models publish their preset names through pubinfo.cgi
		if (CAMERA_VIVOTEK_713x.equals(strMakeModel)
			|| CAMERA_LEVEL1_1060.equals(strMakeModel)
			|| CAMERA_OVISLINK_OC.equals(strMakeModel)
		) {
			_presetsType = CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI;
		} else {
			// Any model not matched above, including an unknown name, falls back to this format.
			_presetsType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output;
		// A non-null frame here skips the HTTP snapshot; createAudio asks its RTSP stream to
		// retrieve video as well as audio.
		if (null != (output=getLastFrameFromAudioFfmpeg())) {
			return output;
		}

		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor depends on whether the view is visible and is passed to the
		// loader.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
	}


	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
		// The response body is ignored; only a null result means failure.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		if (null==_presetNames) {
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot,
				getUsername(),
				getPassword(),
				_presetsType);
		}

		// iPreset is 1-based: preset 3 reads _presetNames[2].
		String strPresetName = (_presetNames==null) ? null : _presetNames[iPreset-1];
		// With no names, or an empty name, the preset number itself is sent, e.g. preset 3 becomes
		// recall=3.
		if (null==strPresetName || strPresetName.length()==0) strPresetName=Integer.toString(iPreset);
		String strUrl = m_strUrlRoot + "/cgi-bin/recall.cgi?recall=" + Uri.encode(strPresetName);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		 boolean output = false;
		 String strUrl = null;
		 
		 // Only the four directions map to a URL; any other value leaves strUrl null and returns
		 // false without sending a request.
		 switch (pan) {
		 default: break;
		 case Left: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=left"; break;
		 case Right: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=right"; break;
		 case Up: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=up"; break;
		 case Down: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=down"; break;	
		}

		 if(null!=strUrl) {
			 String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			 output = (strHtml!=null);
		 }
		 return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		 boolean output = false;
		 String strUrl = null;
		 
		 // IN maps to tele and OUT to wide; other values send nothing and return false.
		 switch (dir) {
		 default: break;
		 case IN: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele"; break;
		 case OUT: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide"; break;
		}

		 if(null!=strUrl) {
			 String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			 output = (strHtml!=null);
		 }
		 return output;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The value picks the h or l level, and the response is not checked, so this returns true
		// even when the request fails.
		String strUrl = m_strUrlRoot + "/cgi-bin/setdo.cgi?do="+(value ? "h" : "l");

		WebCamUtils.loadWebCamTextManual(strUrl,
			getUsername(),
			getPassword(),
			15000);
		return true;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/live.sdp";
		AudioFfmpeg output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Retrieving video lets getBitmap take frames from this stream instead of polling
		// snapshots.
		output.setRetrieveVideo(true);
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Delegates with g_extraLabels, so only indices within that array name a button.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		 String strUrl = null;
		 
		 // Labels not listed here send no request and return false.
		 switch (extra) {
		 default:
			 break;
			 
		 case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=near"; break;
		 case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=far"; break;
		 case IRIS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=close"; break;
		 case IRIS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=open"; break;
		 case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol"; break;
		 case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop"; break;
		 }
		 
		if(null!=strUrl) {
			 String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
			 output = (strHtml!=null);
		}
		 
		return output;
	}
}
