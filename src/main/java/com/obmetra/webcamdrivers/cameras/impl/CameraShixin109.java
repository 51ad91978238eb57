/*
 * Pan/tilt and zoom for a camera that otherwise behaves like the CameraCip06Series parent. Each
 * key-down sends one fixed ptzcmd URL for the direction, wrapped in downCmdStart and downCmdEnd.
 * Each key-up calls upCmdStart(200) and then always sends a shared stop command, whatever the
 * direction. The PTZ response body is never read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109 extends CameraCip06Series {

	public static final String CAMERA_SHIXIN_IP109 = "Shixin IP-109";

	
	public CameraShixin109(CameraProviderInterface p,String strUrlRoot, String strUsername, String strPassword) {
		super(p,strUrlRoot,strUsername,strPassword);
	}


	// ------------------------------------------------


	static final int CAPABILITIES = 265;


	// ------------------------------------------------
	// pan/tilt

    
	@Override
	public boolean panKeyDown(PanDirection pan) {
		// Stays false only when the direction has no mapping, and in that case no request is made.
		boolean bValue = false;
		
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0400c3c81af";
			break;
			
		case Right:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0800c7c01af";
			break;
			
		case Up:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0200c1cc1af";
			break;
			
		case Down:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0100c0ce1af";
			break;

		default:
			break;
		}
		
		if (strUrl!=null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
			// True once the request has been sent, because the result of loadWebCamTextManual is
			// ignored.
			bValue = true;
			downCmdEnd(bValue);
		}

		return bValue;
	}


	@Override
	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(200);

		String strUrl = null;
		// All four pan/tilt directions share this one stop command, so the pan argument is unused.
		strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0000cfc01af";
		
		// always send the up command
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
		
		return true;
	}

	
	// ------------------------------------------------
	// zoom

        
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bValue = false;

		String strUrl = null;
		// Zoom commands use a different cmd format from the pan/tilt ones, but they follow the
		// same down/up pattern.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010020000021";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010040000041";
			break;
		default:
			break;
		}
	
		if (strUrl!=null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
			bValue = true;
			downCmdEnd(bValue);
		}

		return bValue;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		upCmdStart(200);

		String strUrl = null;
		// IN and OUT share this stop command, so dir is unused.
		strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010000000001";

		// always send the up command
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);

		return true;
	}

	


	// ------------------------------------------------

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,String strModel) {
			// Registers the model with this class's CAPABILITIES value.
			super(strCategory, strModel, CAPABILITIES);
		}

	}

}
