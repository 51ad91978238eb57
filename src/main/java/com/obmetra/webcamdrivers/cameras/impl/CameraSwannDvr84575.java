/*
 * Builds the RTSP address for recorders whose streams sit under /ch<channel>/<stream>, reading
 * both numbers from the Ch.# field as channel,stream. Connecting and decoding are left to the RTSP
 * base class, and the nested provider supplies the capability value and the entry hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraSwannDvr84575 extends CameraStubRtsp {
	static final String TAG = CameraSwannDvr84575.class.getSimpleName();
	public static final String CAMERA_SWANN_DVR8_4575 = "Swann DVR8-4575";

	static final int CAPABILITIES = 4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("PI Manufacturing", "PI Manufacturing DVR-51AA", CAMERA_SWANN_DVR8_4575),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl HDA10 (rtsp)", CAMERA_SWANN_DVR8_4575),
				new CameraProviderInterface.CompatibleMakeModel("Bunker Hill", "Bunker Hill 63890 (RTSP)", CAMERA_SWANN_DVR8_4575),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann SWDVK-849808", CAMERA_SWANN_DVR8_4575),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann SWNVK-8758", CAMERA_SWANN_DVR8_4575),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann SWDVK-845904", CAMERA_SWANN_DVR8_4575),
		};
	}
	
	static final String URL_PATH_RTSP = "/ch%1$s/%2$d";

	public CameraSwannDvr84575(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Ch.# field is channel,stream
		Ptr<Integer> pDefaultStreamNum = new Ptr<Integer>();
		// The shared parser, given 1 and 2, returns the channel and stores the stream number in
		// pDefaultStreamNum, which is then made zero-based.
		int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pDefaultStreamNum, 1, 2);
		int iDefaultStreamNum = pDefaultStreamNum.get().intValue() - 1;
		String strChannelSuffix = StringUtils.toStringMinDecimalPlaces(iCamInstance, 2);
		// E.g. if 3,2 parses to channel 3 and stream 2, the path is /ch followed by the channel
		// formatted by toStringMinDecimalPlaces with 2, then /1.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strChannelSuffix, iDefaultStreamNum);
		// The inherited helper turns the root plus path into an rtsp URL carrying the username and
		// password.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	/**
	 * Registers the models with the shared capability value and shows the channel,stream hint.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCat, String strModel) {
			super(strCat, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}

	}
	
}
