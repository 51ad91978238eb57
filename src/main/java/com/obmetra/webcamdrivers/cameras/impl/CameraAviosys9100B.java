package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraAviosys9100B extends CameraInterface.Stub {

	public static final String CAMERA_AVIOSYS_9100B = "AVIOSYS 9100B";

	public static final String CAMERA_GRANDTEC_GD425 = "Grandtec GD-425 4-Port Video Server";

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	int _iCamInstance;
	// last channel selected on each video server, keyed by URL root, shared by all instances
	static final Map<String, Integer> g_lastCamInstance = Collections.synchronizedMap(new HashMap<String, Integer>());

	public CameraAviosys9100B(CameraProviderInterface cameraProviderInst, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProviderInst, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// Channels are zero-based here: "3" selects channel 2, and unparsable text selects channel
		// 0.
		super.setCamInstance(strCamInstance);
		// If the string was an improperly formatted number, default to camera 1
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread synchronizedHostInfo = hostInfo.startSynchronizedAccess();
		if (synchronizedHostInfo == null) {
			// no synchronized access to the host, no image
		} else {
			try {
				// Channel switch and image fetch happen under one lock so another instance cannot
				// change the channel between them.
				synchronized (hostInfo) {
					// Skips the switch, and its 200 ms wait, when this channel is already
					// selected.
					Integer lastCamInstance = g_lastCamInstance.get(m_strUrlRoot);
					if (lastCamInstance == null || lastCamInstance.intValue() != _iCamInstance) {
						// switch the video server to the requested channel
						String saveVideoScript = m_strUrlRoot + "/SetChannel.cgi?Channel=" + _iCamInstance;
						// The response text is only checked for null; the call waits up to 15,000 ms.
						String strResponse = WebCamUtils.loadWebCamTextManual(saveVideoScript, getUsername(), getPassword(), 1000 * 15);

						// Recorded only when the switch succeeded and the thread was not cancelled.
						if (strResponse != null && !WebCamUtils.isThreadCancelled())
							g_lastCamInstance.put(m_strUrlRoot, _iCamInstance);

						if (!WebCamUtils.isThreadCancelled()) {
							// wait a moment then get the image
							ThreadUtils.sleep(200);
						}
					}
					String strAbsoluteUrl = m_strUrlRoot + URL_PATH_IMAGE;
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.loadWebCamBitmapManual(strAbsoluteUrl, getUsername(), getPassword(), iScaleDown);
				}
			} finally {
				// Runs only after access was granted, and releases it even if loading throws.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		}

		return bitmap;
	}

	/* (non-Javadoc)
	 * @see com.obmetra.webcamdrivers.cameras.CameraInterface#createAudio()
	 */
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		return new AudioRawPcm(strUrl, getUsername(), getPassword());
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "If video rotates through channels, try using an admin account.";
		}
	}
}
