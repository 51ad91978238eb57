package com.obmetra.ipcamviewerBasic.background;

import android.content.Context;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

/**
 * Presses one of the camera's extra buttons (a light, its motion detection, an output).
 */
public class BackgroundCameraTaskExtra extends BackgroundCameraTask {
	/** The extra buttons that make sense for every camera at once, without seeing the picture. */
	static final ExtraButtons.EXTRA_LABEL[][] BACKGROUND_VALID = {
		ExtraButtons.g_extraLabelsLight, ExtraButtons.g_extraLabelsMotion, ExtraButtons.g_extraLabelsTriggers,
	};

	final ExtraButtons.EXTRA_LABEL _extra;
	final int _iHoldMillis;

	/** iHoldMillis: how long the button is held down before it is released. */
	public BackgroundCameraTaskExtra(CameraInterface cam, MotionDetection md, ExtraButtons.EXTRA_LABEL extra, int iHoldMillis) {
		super(cam, md);
		_extra = extra;
		_iHoldMillis = iHoldMillis;
	}

	/** The background-valid extra button whose description is strDescription, or null. */
	public static ExtraButtons.EXTRA_LABEL getBackgroundValidExtraFromDescription(Context ctx, String strDescription) {
		for (ExtraButtons.EXTRA_LABEL[] labels : BACKGROUND_VALID) {
			for (ExtraButtons.EXTRA_LABEL extra : labels) {
				if (extra.getDescription(ctx).equals(strDescription)) {
					return extra;
				}
			}
		}
		return null;
	}

	@Override
	protected boolean doTask() {
		if (!_cam.extraButtonKeyDown(_extra)) {
			return false;
		}
		try {
			Thread.sleep(_iHoldMillis);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		_cam.extraButtonKeyUp(_extra);
		return true;
	}
}
