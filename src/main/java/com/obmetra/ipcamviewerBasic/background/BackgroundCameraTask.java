package com.obmetra.ipcamviewerBasic.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

/**
 * A command that the matrix view's mass actions queue for one camera; a refresh thread runs it
 * after the camera's next frame. A command the camera takes may change the picture (a preset, a
 * light), so the camera's motion detection (when it has one) starts over.
 */
public abstract class BackgroundCameraTask implements Runnable {
	protected final CameraInterface _cam;
	protected final MotionDetection _md;

	public BackgroundCameraTask(CameraInterface cam, MotionDetection md) {
		_cam = cam;
		_md = md;
	}

	@Override
	public void run() {
		if (_cam != null && doTask() && _md != null) {
			_md.queueFrame(null, true);
		}
	}

	/** Sends the command to _cam; true when the camera took it. */
	protected abstract boolean doTask();
}
