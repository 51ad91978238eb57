/*
 * Drives an Etrovision camera over HTTP, reusing the parent driver for video and adding focus,
 * pan/tilt/zoom, relay, preset and audio controls. Every control is one authenticated GET to a
 * /config CGI under m_strUrlRoot with a 15 second timeout, and success means only that some text
 * came back. Movement is press-and-hold: a key-down request starts motion with a nonzero speed,
 * and the matching key-up request sends zero values to stop it. getBitmap first looks up the
 * stream port for the profile given by getCamInstance and only then hands off to the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEvXx5xH264 extends CameraEtrovisionEvXx5x {

	public static final String CAMERA_ETROVISION_EV6250A = "Etrovision EV6250A"; 

	/**
	 * Provider entry that advertises this driver's CAPABILITIES and reports it as a camera rather
	 * than a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,
					strModel,
					CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Select TCP Stream Protocol in camera settings and enter stream " +
					"number in Ch.# field.";
		}		
		@Override
		public boolean isDvr() {
			return false;
		}		
	}
	@Override
	public AudioStub createAudio() {
		// Each call builds a new stub and replaces the reference kept in _lastAudioStub, so only
		// the most recent one stays reachable from this driver.
		_lastAudioStub = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 4132);
		return _lastAudioStub;
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	

	/**
	 * Starts continuous focus motion: FOCUS_DECR sends f=32 and FOCUS_INCR sends f=-32. Any other
	 * label leaves strUrl null and returns false without a request.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=32";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=-32";
			break;
		default:
			break;
		}
		if (strUrl == null) {
			output = false;
		} else {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;			
		}

		return output;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=0";
			break;
		default:
			break;
		}
		if (strUrl == null) {
			output = false;
		} else {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;			
		}

		return output;
	}	

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean output;
		// Only out1 is ever addressed, so iRelay has no effect. true maps to on and false to off.
		String strUrl = m_strUrlRoot + "/config/io.cgi?out1=" + (value ? "on" : "off");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (text != null)
			output = true;
		else
			output = false;

		return output;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// upCmdStart(200) runs before the stop request. The stop URL zeroes pan, tilt and zoom
		// together, so releasing zoom also halts any pan in progress.
		upCmdStart(200);        

		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = text != null;
		return output;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output;

		String strUrl = null;
		// Only IN (z=2) and OUT (z=-2) build a URL. Any other value leaves strUrl null and returns
		// false without a request.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=2";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-2";
			break;
		}
		if (strUrl == null) {
			output = false;
		} else {
			// downCmdStart and downCmdEnd bracket only requests that are actually sent, and
			// downCmdEnd receives whether the request succeeded.
			downCmdStart();        
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
			downCmdEnd(output);
		}
		return output;		
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Uses the same all-zero stop as zoomKeyUp, so which direction was released does not
		// matter.
		upCmdStart(200);        

		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = text != null;
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output;

		String strUrl = null;
		// Each direction sets one axis to 2 or -2 and leaves the others at 0: Left p=-2, Right
		// p=2, Up t=2, Down t=-2. Unlisted directions send nothing and return false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-2&t=0&z=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=2&t=0&z=0";
			break;

		case Up:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=2&z=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-2&z=0";
			break;
		default:
			break;
		}
		if (strUrl == null) {
			output = false;
		} else {
			downCmdStart();        
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
			downCmdEnd(output);
		}

		return output;
	}

	/**
	 * The preset number goes straight into name, so preset 3 requests
	 * /config/ptz_preset.cgi?name=3&act=go.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		// e.g. /config/ptz_preset.cgi?name=0&act=go

		String strUrl =	m_strUrlRoot + "/config/ptz_preset.cgi?name=" + iPreset + "&act=go";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = text != null;

		return output;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A negative _iStreamPort means the port is not yet known. Once a valid value is parsed,
		// later frames skip this lookup.
		if (_iStreamPort < 0) {
			// the video config for the profile lists key=value lines, including the stream "port=" value
			String strUrl = m_strUrlRoot + "/config/video.cgi?profileid=" + getCamInstance();  
			final int timeoutDurationMS = 15000;
			String strHTML = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeoutDurationMS);		
			if (strHTML != null) {
				// The prefix includes the newline, so only a line that starts with port= matches,
				// not a key that merely ends in port.
				String pref = "\nport=";
				int i = StringUtils.indexOf(strHTML, pref, 0, true);
				// A result of 0 or below is treated as not found, and the port stays unknown.
				if (i > 0) {
					// The value runs to the next carriage return, or to the end of the text if
					// there is none. If it does not parse, toint yields -1 and the lookup is
					// retried on the next call.
					int iEol = strHTML.indexOf("\r", i);
					if (iEol < 0)
						iEol = strHTML.length();
					String strNumFrames = strHTML.substring(i, iEol);
					_iStreamPort = StringUtils.toint(strNumFrames, -1);
				}
			}
		}

		// Without a port no frame is attempted, so the caller gets null until the lookup succeeds.
		if (_iStreamPort < 0)
			return null;

		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}

	public CameraEtrovisionEvXx5xH264(CameraProviderInterface sci, String strUrlRoot, String strUsername, String strPassword) {
		super(sci, strUrlRoot, strUsername, strPassword);
	}
	static final int CAPABILITIES = 4893;

	AudioPushBlocks _lastAudioStub;

	/**
	 * getExtraButtonLabel indexes into this array, so the order of entries sets which button
	 * carries which focus label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
}
