/*
 * Camera driver that reads snapshots and sends pan, zoom, preset, focus and iris commands over
 * HTTP. Every command builds a GET URL on m_strUrlRoot to the ptzCtl CGI with a numeric cmd code
 * and id=1. It sends the request with the stored credentials and a 15-second timeout, and counts
 * it as a success whenever any response text comes back. Pan and zoom presses keep the camera
 * moving until the matching key-up sends the shared cmd=255 stop request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvsSysMpix2 extends CameraInterface.Stub {

	public static final String CAMERA_AVS_MPIX2 = "AVS Systems MPix 2.0";

	public static final String		CAMERA_CNB_NETWORK_CAMERA = "CNB Network Camera";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// Every provider built from this class reports the same CAPABILITIES flags, whatever
			// category and model strings it is given.
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "In the camera settings, enable Dual-Codec and MJPEG.";
		}		
	}
	
	/**
	 * Lists the CNB ISMC1063N under the CNB make with the CNB Network Camera model name, so that
	 * camera is handled by this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("CNB", "CNB ISMC1063N", CAMERA_CNB_NETWORK_CAMERA),
		};
	}
	
	final static int	CAPABILITIES = 271;
	
	static final String	URL_PATH_IMAGE		= "/jpg/image.jpg";

	/**
	 * Array order sets the extra-button indices: focus decrease, auto and increase take indices 0
	 * to 2, and the iris buttons take 3 to 5.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	
	public CameraAvsSysMpix2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{		
		final String strUrlSmallImage = m_strUrlRoot+URL_PATH_IMAGE;
		
		// The scale-down factor depends on whether the view is visible, and the loader uses it to
		// shrink the decoded bitmap.
		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String			strUrl;
		
		strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=44&id=1";

		// Only a null response means failure; the returned text is never parsed.
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String			strUrl;
		
		// The preset number is appended as given, so iPreset 3 yields
		// ".../ptzCtl?cmd=43&id=1&pr=3".
		strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=43&id=1&pr="+iPreset;

		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String			strUrl;
		
		strUrl = null;
		// Directions other than Left, Right, Up and Down leave strUrl null, so no request is sent
		// and false is returned.
		switch (pan) {
		default:
			break;
		case Left:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=69&id=1";
			break;
		case Right:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=71&id=1";
			break;
		case Up:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=65&id=1";
			break;
		case Down:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=67&id=1";
			break;
		}
		
		boolean output = false;
		if (strUrl != null) {
			// downCmdStart runs before the request, and downCmdEnd receives the outcome
			// afterwards, so the pair brackets each press.
			downCmdStart();
			
			final String	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			
			output = (strHtml != null);
			downCmdEnd(output);
		}

		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// upCmdStart(200) runs before the stop request is sent. The pan direction is ignored
		// because one stop command ends any movement.
		upCmdStart(200);
		
		// cmd=255 stops any movement
		String strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=255&id=1";
		final String	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		
		return strHtml != null;
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		String			strUrl;
		
		strUrl = null;
		// Only IN and OUT map to commands; any other value sends nothing and returns false.
		switch (dir) {
		default:
			break;
		case IN:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=55&id=1";
			break;
		case OUT:
			strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=53&id=1";
			break;
		}
		
		boolean output = false;
		if (strUrl != null) {
			downCmdStart();
			
			final String	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			
			output = (strHtml != null);
			downCmdEnd(output);
		}

		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		// Zoom release sends the same stop request as pan release, preceded by the same
		// upCmdStart(200).
		upCmdStart(200);
		
		// cmd=255 stops any movement
		String strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=255&id=1";
		final String	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		
		return strHtml != null;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// The lookup goes by index into g_extraLabels, so reordering that array moves the buttons.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		// Each focus and iris press is a single request, with no downCmdStart and downCmdEnd
		// bracketing and no stop request on release.
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:	strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=59&id=1"; break;
		case AUTO_FOCUS:	strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=34&id=1";	break;
		case FOCUS_INCR: 	strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=57&id=1"; break;
		case IRIS_DECR:		strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=63&id=1";	break;
		case AUTO_IRIS:		strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=36&id=1";	break;
		case IRIS_INCR:		strUrl = m_strUrlRoot+"/cgi-bin/ptzCtl?cmd=61&id=1";	break;
		default:
			break;
		}

		boolean output = false;		
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (strHtml != null) {
			output = true;
		}
		
		return output;
	}
}
