/*
 * Drives a networked camera over HTTP: each action builds a URL under m_strUrlRoot and counts any
 * non-null text response as success. Still images and audio put base64-encoded credentials in the
 * query string and also pass the raw username and password to the WebCamUtils or AudioWavePcm
 * loader. Home, preset, pan and extra-button commands all call control.cgi with a code in cont_1,
 * cont_2 or cont_4, each with a 15000 ms request. The nested CameraProvider registers the model
 * with the shared CAPABILITIES value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraToshibaWb01a11a extends CameraInterface.Stub 
{
	public static final String CAMERA_WB01A = "Toshiba IK-WB01A";
	public static final String CAMERA_WB11A = "Toshiba IK-WB11A";

	/**
	 * Passed unchanged to the provider superclass by CameraProvider.
	 */
	static final int CAPABILITIES = 4111;
	
	/**
	 * Hands the connection details to the superclass, then sets the initial scale-down state that
	 * getBitmap reads on every frame.
	 */
	public CameraToshibaWb01a11a(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	/**
	 * The scale-down depends on whether the view is visible. The throttle sleeps 4000 ms minus the
	 * time the load took. For example, a 1500 ms load is followed by a 2500 ms sleep, and a load
	 * over 4000 ms gets no sleep. A null bitmap is returned at once, with no sleep.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, strUsername, strPassword);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		long lStartTime = System.currentTimeMillis();
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		// without credentials, throttle requests to at most one every 4 seconds
		if (bitmap != null && 
			StringUtils.isEmpty(strUsername) &&
			StringUtils.isEmpty(strPassword)) {
			
			long lWaitTime = 4000-(System.currentTimeMillis()-lStartTime);
			if (lWaitTime > 0) {
				// Skips the sleep if the thread is already interrupted, so a caller that is
				// stopping is not held for up to 4 seconds.
				if (Thread.currentThread().isInterrupted() == false) {
					ThreadUtils.sleep(lWaitTime);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Arguments 1 and 2 are the base64-encoded username and password that getBitmap fills in.
	 */
	static final String URL_PATH_IMAGE = "/__live.jpg?&&%1$s&%2$s";
	

	/**
	 * Sends cont_2=16. A null response from a failed or timed-out request returns false.
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=16&ok=dummy.htm";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrlMover, getUsername(), getPassword(), null, 15000);
		if (strResponse != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Presets are offset by 256 in cont_4, so preset 3 sends cont_4=259. iPreset is not
	 * range-checked.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrlMover = m_strUrlRoot + "/control.cgi?cont_4="+(256+iPreset)+"&ok=dummy.htm";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrlMover, getUsername(), getPassword(), null, 15000);
		if (strResponse != null) {
			return true;
		}
		return false;
	}

	/**
	 * Left, Right, Up and Down each map to their own cont_2 value. Any other direction leaves the
	 * URL null and returns false without sending a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrlMover = null;
		switch(pan) {
		default:
			break;
		case Left:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=1&ok=dummy.htm";
			break;
		case Right:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=2&ok=dummy.htm";
			break;
		case Up:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=4&ok=dummy.htm";
			break;
		case Down:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=8&ok=dummy.htm";
			break;
		}
		if (strUrlMover != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlMover, getUsername(), getPassword(), null, 15000);
			if (strResponse != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same credential layout as URL_PATH_IMAGE and is filled in by createAudio.
	 */
	static final String URL_PATH_LISTEN = "/__live.wav?null&&%1$s&%2$s";		
	
	/**
	 * Returns an AudioWavePcm for the listen URL, configured with an extra skip of 14 and with the
	 * wave length honoured rather than ignored.
	 */
	@Override
	public AudioStub createAudio() {
		String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		String strUrlListen = m_strUrlRoot + String.format(URL_PATH_LISTEN, strUsername, strPassword);
		AudioWavePcm audioStream = new AudioWavePcm(strUrlListen, getUsername(), getPassword());
		audioStream.setExtraSkip(14);
		audioStream.setIgnoreWaveLength(false);
		return audioStream;
	}
	
	/**
	 * The array order is what getExtraButtonLabel hands to ExtraButtons to turn a button index
	 * into a label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * PATROL and PAN_HORZ send cont_2 codes like the pan keys, while the two light buttons use
	 * cont_1. An unlisted label returns false without sending a request.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrlMover = null;
		switch(extra) {
		default:
			break;
		case PATROL:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=64&ok=dummy.htm";
			break;		
		case PAN_HORZ:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_2=32&ok=dummy.htm";
			break;
		case LIGHT_ON:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_1=2&ok=dummy.htm";
			break;
		case LIGHT_OFF:
			strUrlMover = m_strUrlRoot + "/control.cgi?cont_1=1&ok=dummy.htm";
			break;
		}
		if (strUrlMover != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlMover, getUsername(), getPassword(), 15000);
			if (strResponse != null) {
				return true;
			}
		}
		return false;
	}
				
	/**
	 * Passes the category and model strings, together with CAPABILITIES, to the ClassStub
	 * superclass.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
