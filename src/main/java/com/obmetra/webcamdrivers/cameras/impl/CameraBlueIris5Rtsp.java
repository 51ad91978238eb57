/*
 * Shows a Blue Iris v5 camera by delegating foreground frames to an RTSP-over-HTTP driver aimed at
 * the camera's named path. Background frames take the inherited CameraBlueIris3 route. The
 * delegate is built lazily on the first foreground call, once a session id and camera name exist.
 * lostFocus, logout, discard and createAudio forward to it whenever it exists.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraBlueIris5Rtsp extends CameraBlueIris3 {

	public static final String CAMERA_BLUEIRIS_5_RTSP = "Blue Iris v5 RTSP";
	static final String URL_PATH_RTSP = "/%1$s";

	CameraStubRtspManualOverHttp _rtspDriver = null;

	public CameraBlueIris5Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		if(!bForeground)
			return super.getBitmap(iWidth, iHeight, bForeground);
		
		// Built once and reused. Only discard clears it, so logout and lostFocus leave it in place
		// for the next foreground call.
		if(_rtspDriver == null) {
			if(getSessionId() == null)
				return null;
	
			String strCamName = getCamName();
			if(strCamName == null) {
	
				logout();
				return null;
			}

			String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strCamName);
			_rtspDriver = new CameraStubRtspManualOverHttp(getProvider(), strUrl, getUsername(), getPassword());
			_rtspDriver.setBitOptions(getBitOptions());
			_rtspDriver.setTrueHostInfo(HostInfo.getHostInfo(m_strUrlRoot,this.getClass()));
		}
		return _rtspDriver.getBitmap(iWidth, iHeight, bForeground);
	}

	@Override
	public void lostFocus() {
		if(_rtspDriver != null)
			_rtspDriver.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout() {
		if(_rtspDriver != null)
			_rtspDriver.logout();

		super.logout();
	}

	@Override
	public void discard() {
		if(_rtspDriver != null) {
			_rtspDriver.discard();
			_rtspDriver = null;
		}
		super.discard();
	}

	@Override
	public AudioStub createAudio() { 
		// Audio is only available after a foreground frame has created the RTSP driver; until then
		// null is returned.
		if(_rtspDriver != null) {
			return _rtspDriver.createAudio();
		}
		return null;
	}
	
	public static class CameraProvider extends CameraBlueIris3.CameraProvider {

		public CameraProvider(String strNoPorts, String strUI) { 
			super(strNoPorts, strUI);
		}

	}
}
