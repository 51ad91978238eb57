/*
 * Drives an AVTECH DVR over HTTP. Stills come from a JPEG URL that takes the channel directly.
 * Pan, tilt, zoom and presets are sent as fixed byte strings through a serial write to the SLAVE
 * device on that channel. setCamInstance builds the shared command prefix, so it must run before
 * any PTZ call. Each command has its spaces encoded as %20 and counts as a success only if some
 * text came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechServer2 extends CameraInterface.Stub {
	public static final String CAMERA_AVTECH_DVR = "AVTECH DVR (2)";
	public static final String CAMERA_IVS_DVR = "AVTECH IVS DVR";
	
	public static class CameraProvider extends ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "May require admin account.";
		}		
	};

	/**
	 * Maps two DVR models onto this class's two driver names.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		CompatibleMakeModel compatibleMakeModels[] = {
				new CompatibleMakeModel("Prodigy", "Prodigy PD-DVR-D1081-5G", CAMERA_IVS_DVR),
				new CompatibleMakeModel("AVTECH", "AVTECH AVC472", CAMERA_AVTECH_DVR),
				};
													
		return compatibleMakeModels;
	}	
		
	static final int CAPABILITIES = 285; 
	
	/**
	 * %1$s is filled with the raw cam instance string, so, unlike CameraAvTechServer, no channel
	 * switch request is needed before fetching.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG&channel=%1$s";
	
	String m_strPtzPrefix; 
	
	public CameraAvTechServer2(CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}	

	@Override
	public void setCamInstance(final String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		// The channel is the instance string as given, with no conversion. Every PTZ command is
		// appended to this prefix.
		m_strPtzPrefix = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=" + strCamInstance + "&data=";
	}		

	@Override
	public Bitmap getBitmap(final int iScreenWidth, int iScreenHeight, final boolean bIsVisible){
		Bitmap output = null;
		
		// Image fetches from all instances of this class are serialized on the class lock.
		synchronized (CameraAvTechServer2.class) {
			final String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			
		  final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
		  output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(),
		  																						iScaleDown);
		}			

		return output;
	}
	
	@Override
	public boolean gotoPreset(final int iPreset) {
		String strUrl;
		
		// The preset number minus one is appended after a literal 0; for example, preset 3 gives
		// "02". All the other bytes are fixed.
		strUrl = m_strPtzPrefix + "07 D0 00 55 50 0" + (iPreset-1) + " 00 75 00 23";
		// The spaces between bytes must be encoded before the string can be used as a query value.
		strUrl = strUrl.replace(" ", "%20");
		
		// command
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	@Override
	public boolean panKeyDown(final PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directions other than the four listed leave strUrl null, so no request is sent and false
		// is returned.
		switch (pan) {
		case Left:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B BF FF 2E 00 23";
			break;
		case Right:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B 7F FF EE 00 23";
			break;
		case Up:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B EF FF 5E 00 23";
			break;
		case Down:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B DF FF 4E 00 23";
			break;
		default:
			break;		
		}
		
		if (strUrl != null) {
			strUrl = strUrl.replace(" ", "%20");
			// command
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				output = true;
		}

		return output;	
	}
	@Override
	public boolean zoomKeyDown(final ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// IN and OUT each send one fixed command. Any other value returns false without sending a
		// request.
		switch (dir) {
		case IN:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B FE FF 6D 00 23";
			break;
		case OUT:
			strUrl = m_strPtzPrefix + "07 D0 00 55 4B FD FF 6C 00 23";
			break;
		default:
			break;		
		}
		
		if (strUrl != null) {
			strUrl = strUrl.replace(" ", "%20");
			// command
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				output = true;
		}

		return output;	
	}		
};
