/*
 * Drives DVRs that serve one JPEG per channel from a CGI path, on top of the MJPEG stub. The
 * string constants name the supported models, and getCompatibleMakeModels maps other makes and
 * models onto them. The constructor sets two access flags, and getJpegUrl turns the user's 1-based
 * instance into the 0-based channel in the snapshot path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraTsmCctvDvrH800 extends CameraStubMjpeg {
	public final static String CAMERA_TSM_DVRH800 = "TSM CCTVDVRH800";
	public final static String CAMERA_ICATCH_SDVR_411S = "iCatch SDVR 411S";
	public final static String CAMERA_GTEC_GT904H = "GTEC GT904H";
	public final static String CAMERA_DVRUSA_VIEWMASTER = "DVRUSA Viewmaster Series";
	public static final String CAMERA_ADT_DYK4500 = "ADT DYK4500";
	public static final String CAMERA_A_H264_WEB = "Aposonic A H.264 w/ Web Port";
	public static final String CAMERA_TOPICA_TP_S26404DR = "Topica TP-S26404DR";
	public static final String CAMERA_SECURITY_LABS_SLD264 = "Security Labs SLD264";
	public static final String CAMERA_YOKO_IVR0422 = "Yoko Tech IV-R0422";
	public static final String CAMERA_RAYVISION_RVH = "Rayvision RVH DVR";
	public static final String CAMERA_ARCVISION_ARC19220 = "ArcVision ARC-19220";
	public static final String CAMERA_GKB_R_DVR = "GKB R Series DVR";
	public static final String CAMERA_GADSPOT_GS2102 = "Gadspot GS2102";

    /**
     * %1$d receives the 0-based channel computed in getJpegUrl.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=%1$d";

	static final int CAPABILITIES = 17;
	static final String TAG = CameraTsmCctvDvrH800.class.getSimpleName();

	/**
	 * Registers a model under a category with this driver's fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

	/**
	 * Each entry pairs a make and a marketed model with one of the model-name constants above;
	 * several models share CAMERA_TSM_DVRH800.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("iCatch", "iCatch DR16-Z8V4X", CAMERA_ICATCH_SDVR_411S),
				new CompatibleMakeModel("Planet", "Planet DVR1672", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("SmartWatch", "SmartWatch Eco 4/8/16", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("Digital ID View", "Digital ID View IV-*ECO", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("Digital ID View", "Digital ID View IV-HD", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("Android", "iWatch Pro", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("Android", "Bubo Bubo", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("ArcVision", "ArcVision ARC-19226", CAMERA_ARCVISION_ARC19220),
				new CompatibleMakeModel("DigitalNet", "DigitalNet DN264-HDSDI", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("GTC", "GTC 2/9 Series", CAMERA_TSM_DVRH800),
				new CompatibleMakeModel("Lupus", "Lupus LE 800+", CAMERA_GADSPOT_GS2102),
				new CompatibleMakeModel("iCatch", "iWatch DVR", CAMERA_ICATCH_SDVR_411S),
		};
	}

	public CameraTsmCctvDvrH800(CameraProviderInterface cameraInfo, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
		// Assigned after the superclass constructor runs, so these values replace whatever it set.
		_bCloseMjpegIfSingleImage = true;
		_bSynchronizeAccess = true;
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A missing or non-numeric instance falls back to 1, giving channel 0; instance "3" yields
		// ch=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);

		return strUrl;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		// Reported for every camera handled by this driver, whatever the model.
		return true;
	}
}
