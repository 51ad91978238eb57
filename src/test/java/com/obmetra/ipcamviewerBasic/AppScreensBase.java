package com.obmetra.ipcamviewerBasic;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

/**
 * Base of the tests that drive the program's screens: each starts as a new process would, and
 * ends with its screens (and their threads) closed and its stand-in cameras stopped.
 */
public abstract class AppScreensBase {
	Application _app;
	Screens _screens;
	StandInCamera _standIn, _standIn2;

	@Before
	public void setUpScreens() {
		AppTestSupport.reset();
		_app = RuntimeEnvironment.getApplication();
		_screens = new Screens();
	}

	@After
	public void closeScreens() {
		_screens.closeAll();
		for (StandInCamera camera : new StandInCamera[] { _standIn, _standIn2 }) {
			if (camera != null) {
				camera.stop();
			}
		}
	}
}
