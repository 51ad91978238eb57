/*
 * Background camera task that moves the camera to the preset number given at construction; doTask
 * passes gotoPreset's result on as its own success flag.
 */
package com.obmetra.ipcamviewerBasic.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

/**
 * Moves the camera to one of its presets.
 */
public class BackgroundCameraTaskRecallPreset extends BackgroundCameraTask {
	final int _iPreset;

	public BackgroundCameraTaskRecallPreset(CameraInterface cam, MotionDetection md, int iPreset) {
		super(cam, md);
		_iPreset = iPreset;
	}

	@Override
	protected boolean doTask() {
		return _cam.gotoPreset(_iPreset);
	}
}
