/*
 * Drives a networked camera over HTTP. Each operation builds a URL under m_strUrlRoot, sends it
 * with the stored username and password through WebCamUtils, and reports success when any response
 * text comes back. Images come from a JPEG endpoint, scaled down by a factor read from the shared
 * scale state. Pan and zoom work as press-and-release pairs: a key-down call starts continuous
 * movement with a signed step of 3 on one parameter, and the matching key-up call sends every
 * parameter as 0. Extra buttons switch an infrared LED, and the relay call switches one output on
 * or off.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEv8580 extends CameraInterface.Stub
{
	public static final String CAMERA_ETROVISION_EVxx8x = "Etrovision EVxx8x";
	public static final String CAMERA_ETROVISION_EV8580 = "Etrovision EV8580";

	public static final String CAMERA_XTS_MDI_MDVP = "XTS XTS-MDI/MDVP Series";
	public static final String CAMERA_XTS_BU123 = "XTS XTS-BU1/2/3 Cameras";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("XTS", "XTS MP", CAMERA_XTS_MDI_MDVP),
		};
	}


	/**
	 * Hands the driver's capability flags to the provider base class and gives a user-facing note
	 * that admin credentials may be needed.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "May require admin username/password.";
		}
	}

	public CameraEtrovisionEv8580(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Sets the starting scale-down values in the shared scale state, which getBitmap reads on
		// every fetch.
		getScaleState().setInitialScaleDown(4, 8);
	}

	final static String URL_PATH_IMAGE = "/config/jpeg.cgi";

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
		// The shared scale state picks the factor from the visibility flag, and the loader
		// receives it.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes into the name parameter as decimal text, so preset 2 gives
		// name=2. A null response within the 15000 timeout counts as failure.
		String strUrl = m_strUrlRoot + "/config/ptz_preset.cgi?act=go&name=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strHtml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Only the four listed directions build a URL. Any other direction leaves it null, sends
		// nothing and returns false.
		switch(pan)
		{
		case Left:	strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-3&t=0&z=0"; break;
		case Right:	strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=3&t=0&z=0"; break;
		case Up:	strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=3&z=0"; break;
		case Down:	strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-3&z=0"; break;
		}
		if(strUrl != null)
		{
			// downCmdStart and downCmdEnd wrap the request, and downCmdEnd receives whether it
			// succeeded.
			downCmdStart();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null)
			{
				output = true;
			}
			downCmdEnd(output);
		}
		return(output);
	}


	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		upCmdStart(200);
		// One all-zero stop URL serves every direction, so the pan argument is never read.
		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strHtml != null);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		// IN sends z=3 and OUT sends z=-3, with the other parameters held at 0. Any other value
		// sends nothing and returns false.
		switch(dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=3"; break;
		case OUT:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-3"; break;
		}
		if(strUrl != null)
		{
			downCmdStart();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null)
			{
				output = true;
			}
			downCmdEnd(output);
		}
		return(output);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		upCmdStart(200);
		// This is the same all-zero stop request as panKeyUp, sent whatever the zoom direction.
		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strHtml != null);
	}


	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// The value flag maps to out1=on or out1=off.
		String strUrl = m_strUrlRoot + "/config/io.cgi?out1=" + (value ? "on" : "off");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strHtml != null);
	}


	/**
	 * getExtraButtonLabel passes this array, in this order, to ExtraButtons along with the
	 * requested button index.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override 
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) 
	{
		String strUrl = null;
		switch(extra)
		{
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/config/led.cgi?ir=off"; break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/config/led.cgi?ir=on"; break;
		}
		// The call reports success whenever the LED request returns any text.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	static final int CAPABILITIES = 781;
}
