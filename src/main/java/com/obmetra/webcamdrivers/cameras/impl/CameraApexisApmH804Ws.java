/*
 * Drives a family of MJPEG cameras over plain HTTP CGI requests, building on CameraStubMjpeg.
 * Every URL is m_strUrlRoot plus a path whose %1$s and %2$s placeholders are filled by
 * String.format with URL-encoded getUsername() and getPassword(). The same credentials are also handed to
 * WebCamUtils.loadWebCamTextManual. Presets, pan, zoom, focus, iris, relay and motion alarm all go
 * through decoder_control.cgi or set_motion_alarm.cgi, and each call reports success only when the
 * response text is non-null. Pan and zoom presses wrap their request in downCmdStart and
 * downCmdEnd, and their releases call upCmdStart(100) before sending the shared stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.net.Uri;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraApexisApmH804Ws extends CameraStubMjpeg
{
	/**
	 * Model labels this driver answers to; CAMERA_HOOTOO_HT_IP306 is also the label reused by
	 * getCompatibleMakeModels.
	 */
	public static final String CAMERA_APEXIS_APM_H804_WS = "Apexis APM-H804-WS";
	public static final String CAMERA_APEXIS_H_SERIES = "Apexis H Series";
	public static final String CAMERA_HOOTOO_HT_IP306 = "HooToo HT-IP306";
	public static final String CAMERA_X10_AIRSIGHT_XX39 = "X10 AirSight XX39";

	@SuppressWarnings("unused")
	static final String TAG = CameraApexisApmH804Ws.class.getSimpleName();
	
	/**
	 * Positional placeholders let each path take the username as %1$s and the password as %2$s in
	 * a single String.format call.
	 */
	static final String URL_PATH_IMAGE = 				"/cgi-bin/video_snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_IMAGE_SMALL =			"/cgi-bin/mobile_snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG = 				"/cgi-bin/videostream.cgi?user=%1$s&pwd=%2$s";

	
	/**
	 * Capability mask passed unchanged to every CameraProvider built for this driver.
	 */
	static final int CAPABILITIES = 783;

	
	/**
	 * Lists one other make and model that reuse this driver under the CAMERA_HOOTOO_HT_IP306
	 * label.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Dvrcamx", CAMERA_HOOTOO_HT_IP306),
		};
	}

	
	/**
	 * Registers a category and model with the shared CAPABILITIES mask and adds no behaviour of
	 * its own.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(
			String strCategory, 
			String strModel
			)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
    
	public CameraApexisApmH804Ws(
		CameraProviderInterface provider,
		String strUrlRoot, 
		String strUsername, 
		String strPassword
		)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Only the width picks the snapshot size: a width of 640 selects video_snapshot.cgi, while 320
	 * or less selects mobile_snapshot.cgi. Only the path is formatted, and the root is prepended
	 * as it stands.
	 */
	@Override
	protected String getJpegUrl(
		int iScreenWidth, 
		int iScreenHeight,
		boolean bIsVisible
		)
	{
		String strUrl = this.m_strUrlRoot;
		strUrl += String.format(
			(iScreenWidth > 320) ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL, 
			Uri.encode(getUsername()), 
			Uri.encode(getPassword())
			);

		return strUrl;
	}

	/**
	 * The stream URL does not depend on screen size; the same videostream.cgi path is used for
	 * every request.
	 */
	@Override
	protected String getMjpegUrl(
		int iScreenWidth, 
		int iScreenHeight,
		boolean bIsVisible
		)
	{
		String strUrl = this.m_strUrlRoot;
		strUrl += String.format(URL_PATH_MJPEG, Uri.encode(getUsername()), Uri.encode(getPassword()));
		return strUrl;
	}
	
	@Override
	public boolean gotoHomePosition(
		)
	{
		String strUrl = this.m_strUrlRoot;
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		// Success means only that some text came back; the response body is not inspected.
		String text = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(),
			15000
			);

		return (text != null) ? true : false;
	}

	@Override
	public boolean gotoPreset(
		int iPreset
		)
	{
		// camera preset numbers are zero-based
		String strUrl = this.m_strUrlRoot;
		// Callers number presets from 1, so preset 1 is sent as cmd=0 and preset 5 as cmd=4.
		strUrl += "/cgi-bin/decoder_control.cgi?type=2&cmd=" + (iPreset - 1) + "&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(),
			15000
			);

		return (text != null) ? true : false;
	}

	@Override
	public boolean panKeyDown(
		PanDirection pan
		)
	{
		String strUrl = null;
		
		// Left, Right, Up and Down map to cmd 2, 3, 0 and 1. Any other direction leaves strUrl
		// null, so nothing is sent and the method returns false.
		switch(pan){
			case Left:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=2&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case Right:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=3&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case Up:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case Down:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=1&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}

			default:{
				break;
			}
		}
		
		boolean output = false;
		if (strUrl != null){
			strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			// downCmdStart runs before the request and downCmdEnd receives its outcome, so the
			// pair is called together even when the request fails.
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), 
				getPassword(),
				15000
				);
			output = (text != null) ? true : false;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean panKeyUp(
		PanDirection pan
		)
	{
		// upCmdStart(100) runs before the stop request. The same cmd=10 stop is sent whichever
		// direction is released, and zoomKeyUp sends it too.
		upCmdStart(100);
		String strUrl = this.m_strUrlRoot;
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(),
			15000
			);

		return (text != null) ? true : false;
	}

	
	@Override
	public boolean zoomKeyDown(
		CameraInterface.ZOOM dir
		)
	{
		String strUrl = null;
		
		// IN maps to cmd=7 and OUT to cmd=6; any other value sends nothing and returns false.
		switch(dir){
			case IN:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case OUT:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			default:{
				break;
			}
		}
		
		boolean output = false;
		if (strUrl != null){
			strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), 
				getPassword(),
				15000
				);
			output = (text != null) ? true : false;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(
		CameraInterface.ZOOM dir
		)
	{
		upCmdStart(100);
		String strUrl = this.m_strUrlRoot;
		strUrl += "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(),
			15000
			);

		return (text != null) ? true : false;
	}

	@Override
	public boolean setRelay(
		int iRelay, 
		boolean bRelayOn
		)
	{
		String strUrl = this.m_strUrlRoot;
		// Only bRelayOn shapes the URL: true sends type=3&cmd=1, false sends type=3&cmd=0.
		strUrl += "/cgi-bin/decoder_control.cgi?type=3&cmd=" 
			+ (bRelayOn ? 1 : 0)
			+ "&user=%1$s&pwd=%2$s"
			;
		strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
		String text = WebCamUtils.loadWebCamTextManual(
			strUrl, 
			getUsername(), 
			getPassword(),
			15000
			);

		return (text != null) ? true : false;
	}
	

	/**
	 * Array order defines the button indexes, so index 0 is FOCUS_DECR and index 8 is MOTION_ON;
	 * reordering changes which label each button shows.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,

		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,

		ExtraButtons.EXTRA_LABEL.MOTION_OFF,
		ExtraButtons.EXTRA_LABEL.MOTION_ON,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(
		int buttonIndex
		)
	{
		// Delegates the index lookup to ExtraButtons, using g_extraLabels as the table.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	
	@Override
	public boolean extraButtonKeyDown(
		ExtraButtons.EXTRA_LABEL extra
		)
	{
		String strUrl = null;
		
		// Unlike pan and zoom, these requests are not wrapped in downCmdStart and downCmdEnd.
		// Focus, iris, PAN_HORZ, PAN_VERT and STOP use decoder_control.cgi commands 4, 5, 8, 9,
		// 17, 18 and 19, while the motion entries call set_motion_alarm.cgi with motion_enable 0
		// or 1.
		switch(extra){
			case FOCUS_DECR:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=4&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case FOCUS_INCR:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=5&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case IRIS_DECR:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=8&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case IRIS_INCR:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=9&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			
			case PAN_HORZ:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=17&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case PAN_VERT:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=18&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			
			case STOP:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/decoder_control.cgi?type=0&cmd=19&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			
			case MOTION_OFF:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/set_motion_alarm.cgi?motion_enable=0&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			case MOTION_ON:{
				strUrl = new StringBuilder(this.m_strUrlRoot).
					append("/cgi-bin/set_motion_alarm.cgi?motion_enable=1&user=%1$s&pwd=%2$s"
					).toString();
				break;
			}
			
			default:{
				break;
			}
		}
		
		boolean output = false;
		// A label outside the switch leaves strUrl null and returns false without sending a
		// request.
		if (strUrl != null){
			strUrl = String.format(strUrl, Uri.encode(getUsername()), Uri.encode(getPassword()));
			String strHtml = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), 
				getPassword(),
				15000
				);
			output = (strHtml != null) ? true : false; 
		}
		return output;
	}

	/**
	 * Always returns true for this driver.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
