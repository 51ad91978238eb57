/*
 * Drives an MJPEG-based DVR by pointing the inherited stream handling at a path built from the
 * camera instance. Its provider reports the model's capability flags and a setup note for users.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownDvr9108Bweb extends CameraStubMjpeg {

	public static final String CAMERA_DVR9108B_WEB = "DVR-9108B";
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/gsm/%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must enable Web Server access in dvr settings.";
		}
	}
	
	public CameraUnknownDvr9108Bweb(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		// The instance string goes in unchanged, so instance "3" yields the root followed by
		// "/gsm/3".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return strUrl;
	}

}
