package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * CameraVstarcamH6837v2 for the Vstarcam models that have a zoom, the snapshot and PTZ helper of
 * CameraVstarcamH6837VcH264. The zoom is the Foscam-clone one of decoder_control.cgi: a command
 * starts it and the next number stops it, 16 zooming in and 18 out, as CameraFoscamFiSeries
 * sends them.
 */
public class CameraVstarcamH6837V2FoscamClone extends CameraVstarcamH6837v2 {

	/**
	 * 0: no zoom; 2: zoom in with 16, out with 18; 3: the same with in and out swapped, the
	 * other wiring of the lens that CameraFoscamFiSeries also knows.
	 */
	int _iZoomType;

	public CameraVstarcamH6837V2FoscamClone(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The command that starts the zoom; the next number stops it. -1 without a zoom.
	 */
	int getZoomCommand(CameraInterface.ZOOM zoom) {
		if (_iZoomType == 0) {
			return -1;
		}
		return (zoom == CameraInterface.ZOOM.IN) == (_iZoomType == 2) ? 16 : 18;
	}

	boolean sendZoom(int iCommand) {
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=" + iCommand + "&" + strPostfix;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		int iCommand = getZoomCommand(zoom);
		if (iCommand < 0) {
			return false;
		}
		downCmdStart();
		boolean bOk = sendZoom(iCommand);
		downCmdEnd(bOk);
		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		int iCommand = getZoomCommand(zoom);
		if (iCommand < 0) {
			return false;
		}
		upCmdStart(200);
		return sendZoom(iCommand + 1);
	}
}
