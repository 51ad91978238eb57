/*
 * Builds the RTSP address of one Dahua-style DVR channel for the shared RTSP base class, which
 * handles the connection itself. The channel and stream are parsed from the camera instance field
 * by CameraUtils.getChannelAndStream. The stream number is then lowered by one to form the subtype
 * parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDahuaDvrRtsp2 extends CameraStubRtsp {

	public static final String CAMERA_DAHUA_DVR_RTSP_3 = "Dahua DVR RTSP (3)";
	public static final String CAMERA_AMCREST_AMDV10814 = "Amcrest AMDV10814";
	public static final String CAMERA_AMCREST_NV4116 = "Amcrest NV4116";
	static final int CAPABILITIES = 4113;

	static final String TAG = "CameraDahuaDvrRtsp2";
	static final String URL_PATH_RTSP = "/cam/realmonitor?channel=%1$d&subtype=%2$d";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strNoPorts, String strUI) {
			super(strNoPorts, strUI, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}

	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest AMDVTENL8", CAMERA_AMCREST_AMDV10814),
				new CameraProviderInterface.CompatibleMakeModel("Intelbras", "Intelbras ND3208P", CAMERA_AMCREST_NV4116),
		};
	}

	public CameraDahuaDvrRtsp2(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_iImageBufferKiloBytes = 450;
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		Ptr<Integer> streamRef = new Ptr<Integer>();
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, streamRef, 1, 2);

		// Subtype is zero-based. Following the provider hint, an entry of 3,2 gives
		// channel=3&subtype=1.
		int iStreamUrl = streamRef.get() - 1;
		String strFullUrl = String.format(URL_PATH_RTSP, iChannel, iStreamUrl);
		String strUrl = convertHttpUrlToRtsp(m_strUrlRoot + strFullUrl,getUsername(),getPassword(), true, false);
		return strUrl;
	}

}
