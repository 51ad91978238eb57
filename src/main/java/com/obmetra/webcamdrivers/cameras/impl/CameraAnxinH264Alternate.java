/*
 * Adds pan, zoom, preset and extra-button control to the inherited mobile-port driver and changes
 * only its default port. The constructor builds one CameraAnxinMjpeg.Ptz against the same host on
 * port 5000. Each overridden PTZ method forwards to that helper, and lostFocus closes it before
 * running the parent's own cleanup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinH264Alternate extends CameraZmodo8104UVMobilePort
{
	public static final String CAMERA_HISTREAM_HH9802C_MOBILE="HiStream HH9802C Mobile";
	public static final String CAMERA_GT_NMS_D2W_ALTERNATE="GOING GT-NMS-D2W Alternate";

	static final int DEFAULT_PORT=15961;

	static final int CAPABILITIES=33037;

	static final String TAG=CameraAnxinH264Alternate.class.getSimpleName();
	
	// ptz
	CameraAnxinMjpeg.Ptz _ptz;

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strManufacturer, String strModel)
		{
			super(strManufacturer, strModel, CAPABILITIES);
		}
		
		@Override public String getComment()
		{
			// The port 5000 named here is the same fixed port the constructor uses for PTZ, so the
			// two must be changed together.
			return "Default " + getPortLabel() + " is " + getDefaultPort() + ". Uses data port 5000 for ptz.";
		}
		@Override public CameraProviderInterface.PROTOCOL getProtocol(){return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		@Override public String getPortLabel(){return "Mobile Port";}
		@Override public int getDefaultPort(){return DEFAULT_PORT;}
	}
	
	public CameraAnxinH264Alternate(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// This is set after the parent constructor has run, so it replaces any value the parent
		// stored in _iDefaultPort.
		_iDefaultPort=DEFAULT_PORT;

		// ptz goes through the data port
		String strUrl=WebCamUtils.changePort(strUrlRoot, 5000);
		
		// ptz
		_ptz=new CameraAnxinMjpeg.Ptz(strUrl, strUsername, strPassword);
	}
	
	@Override
	public void lostFocus()
	{
		// ptz
		_ptz.close();
		
		super.lostFocus();
	}

	// ptz
	@Override public boolean gotoPreset(int iPreset){return _ptz.gotoPreset(iPreset);}
	@Override public boolean setPreset(int iPreset){return _ptz.setPreset(iPreset);}
	
	@Override public boolean panKeyDown(PanDirection pan){return _ptz.panKeyDown(pan);}
	@Override public boolean panKeyUp(PanDirection pan){return _ptz.panKeyUp(pan);}
	
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir){return _ptz.zoomKeyDown(dir);}
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir){return _ptz.zoomKeyUp(dir);}
	
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex){return _ptz.getExtraButtonLabel(buttonIndex);}
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){return _ptz.extraButtonKeyDown(extra);}
	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra){return _ptz.extraButtonKeyUp(extra);}
}
