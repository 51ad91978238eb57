/*
 * Background camera task that switches one camera relay to the on or off state given at
 * construction; doTask hands setRelay's result back as the task's outcome.
 */
package com.obmetra.ipcamviewerBasic.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

/**
 * Turns one of the camera's relays on or off.
 */
public class BackgroundCameraTaskRelay extends BackgroundCameraTask {
	final int _iRelay;
	final boolean _bOn;

	public BackgroundCameraTaskRelay(CameraInterface cam, MotionDetection md, int iRelay, boolean bOn) {
		super(cam, md);
		_iRelay = iRelay;
		_bOn = bOn;
	}

	@Override
	protected boolean doTask() {
		return _cam.setRelay(_iRelay, _bOn);
	}
}
