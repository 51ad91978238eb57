/*
 * Supplies fixed URL paths to the MJPEG base class: one for single JPEG snapshots and one for the
 * motion stream. Neither path depends on screen size or visibility. Audio is read as WAV PCM from
 * a third fixed path using the same credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamForIos extends CameraStubMjpeg
{
	public static final String CAMERA_IOS_IPCAM = "ipCam for iOS";
	final static int CAPABILITIES = 4097;
	final static String URL_PATH_IMAGE = "/image.jpg";
	final static String URL_PATH_MJPEG = "/video.mjpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraIpCamForIos(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	/**
	 * Builds a new AudioWavePcm on each call, so callers never share an audio instance.
	 */
	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + "/audio.wav";
		AudioStub output = new AudioWavePcm(strUrl, getUsername(), getPassword());
		return output;
	}
}
