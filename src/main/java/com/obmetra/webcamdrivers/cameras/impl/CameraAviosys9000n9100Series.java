package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Aviosys IP Kamera 9000 and IP Video 9100 cameras (as CameraAviosys9100B without its channels):
 * JPEG snapshots from /Jpeg/CamImg.jpg or, where a subclass sets m_bUseMjpeg, the MJPEG stream of
 * /GetData.cgi while the camera is shown large; the audio is the raw PCM of /GetAudioData.cgi.
 */
public class CameraAviosys9000n9100Series extends CameraStubMjpeg {

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	static final String URL_PATH_AUDIO = "/GetAudioData.cgi?Format=Pcm";

	/**
	 * Stream MJPEG while shown large; snapshots only when false.
	 */
	boolean m_bUseMjpeg;

	public CameraAviosys9000n9100Series(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// the frames of the stream end where the next "--WIN" boundary starts
		END_MARKER = "--WIN".getBytes();
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bSetLastJpegTime) {
		return m_bUseMjpeg ? m_strUrlRoot + URL_PATH_MJPEG : null;
	}

	@Override
	public AudioStub createAudio() {
		return new AudioRawPcm(m_strUrlRoot + URL_PATH_AUDIO, getUsername(), getPassword());
	}
}
