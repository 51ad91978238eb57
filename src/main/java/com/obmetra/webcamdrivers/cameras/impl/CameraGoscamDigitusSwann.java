/*
 * Drives a family of IP cameras that share one HTTP interface. Snapshots come from a JPEG URL that
 * carries the credentials in its query string, and the same credentials are also passed to the
 * loader. Pan moves start through a motor URL for each direction and stop through a single stop
 * URL, and the one extra button posts to an IR page. Each command reports success only when its
 * request returns a non-null reply. The nested provider registers the capability value and a
 * credentials hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGoscamDigitusSwann extends CameraInterface.Stub {

	public final static String CAMERA_BLUEPIX_BLUESTORK = "BluePix Bluestork IPCAM";
	public final static String CAMERA_DIGITUS = "Digitus IP Camera";
	public final static String CAMERA_EDIMAX = "Edimax IP Camera";
	public final static String CAMERA_GADSPOT_NC800 = "Gadspot NC800";
	public final static String CAMERA_GOSCAM = "Goscam IP Camera";
	public final static String CAMERA_RIMAX_7100 = "Rimax 7100";
	public final static String CAMERA_SWANN = "Swann IP Camera";
	/**
	 * Format arguments are positional: 1 is the account and 2 the password, both URI-encoded by
	 * getBitmap so characters like & or = cannot split the query.
	 */
	final static String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
	
	final static int CAPABILITIES = 11;
	/**
	 * Array order sets button indexes, so index 0 resolves to night mode in getExtraButtonLabel.
	 */
	final static ExtraButtons.EXTRA_LABEL[] extraLabels = {
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "May require admin username/password.";
		}
	}

	/**
	 * Both entries, the Konig model included, map to CAMERA_DIGITUS rather than to a name of their
	 * own.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Digitus", "digitus DN16032", CAMERA_DIGITUS),
				
				new CameraProviderInterface.CompatibleMakeModel("Konig", "Konig CMP-NWIPCAM10", CAMERA_DIGITUS),
		};
	}

	public CameraGoscamDigitusSwann(CameraProviderInterface iEnumerator, String strUrlRoot, String strUsername, String strPassword) {
		super(iEnumerator, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// For example, username "a b" yields root + "/snapshot.jpg?account=a%20b&password=..."
		// with the password encoded the same way.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, Uri.encode(getUsername()), Uri.encode(getPassword()));

		// The scale-down factor depends on visibility and is handed to the loader to shrink the
		// decoded image.
		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		final Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		// A null reply, including one caused by the 15000 ms timeout, is reported as failure.
		final String strUrl = m_strUrlRoot + "/motor_control_center?webcamPWD=RootCookie00000";
		
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bSuccess = (strRet != null);
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		// Any direction other than the four cases leaves strUrl null, so no request is sent, the
		// down-command hooks are skipped and false is returned.
		String strUrl = null;
		switch (panDirection) {
		case Left:
			strUrl = m_strUrlRoot + "/motor_control_left?webcamPWD=RootCookie00000";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/motor_control_right?webcamPWD=RootCookie00000";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/motor_control_up?webcamPWD=RootCookie00000";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/motor_control_down?webcamPWD=RootCookie00000";
			break;
		}
		
		boolean bSuccess = false;
		if (strUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and End receives its outcome.
			downCmdStart();
			
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strRet != null);
			
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		// upCmdStart(200) runs before the request, and every direction sends the same stop URL.
		upCmdStart(200);
		final String strUrl = m_strUrlRoot + "/motor_control_stop?webcamPWD=RootCookie00000";
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bSuccess = (strRet != null);
		return bSuccess;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
	   	return ExtraButtons.getExtraButtonLabel(extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		// Labels other than NIGHT_MODE leave strUrl null and return false without any request.
		String strUrl = null;
		String strPost = null;
		switch(extraLabel) {
		case NIGHT_MODE:
			// an empty post to the IR page switches night mode
			strUrl = m_strUrlRoot + "/ir_set.html";
			strPost = "";
			break;
		}
		
		boolean bSuccess = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			bSuccess = (strRet != null);
		}
		
		return bSuccess;
	}
}
