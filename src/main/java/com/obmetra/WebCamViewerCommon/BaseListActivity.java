/*
 * Gives list screens the lifecycle handling of BaseActivity by calling its package-level static
 * helpers, so both kinds of screen share one activity tracker and one set of hooks.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * The list-screen counterpart of BaseActivity: the same hooks, backgrounding and doBack().
 */
public class BaseListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registering comes before super.onCreate so the tracker's creation callback already sees
		// this activity.
		BaseActivity.AppActivityTracker.register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BaseActivity.callHooksOnStart(this);
	}

	@Override
	protected void onStop() {
		// Hooks run after super.onStop, when the tracker has counted this stop, so they can ask
		// isBackgrounding().
		super.onStop();
		BaseActivity.callHooksOnStop(this);
	}

	/**
	 * See BaseActivity.isBackgrounding().
	 */
	public boolean isBackgrounding() {
		return BaseActivity.isBackgrounding(this);
	}

	@Override
	public void onBackPressed() {
		if (!doBack()) {
			super.onBackPressed();
		}
	}

	/**
	 * See BaseActivity.doBack().
	 */
	protected boolean doBack() {
		return false;
	}
}
