/*
 * Adds shared activity behaviour: analytics calls made by reflection on start and stop, a back key
 * that can require two presses to exit, fade animations on views, and a helper that runs work off
 * the UI thread behind a progress dialog. isAnalyticsAvailable looks up the analytics methods once
 * per process and keeps them in static fields, and onStart and onStop report the subclass's simple
 * class name to them. Animated views are collected in a list so onStop can clear them along with
 * any pending exit toast.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.obmetra.androidutils.FragmentationUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ForceFinishActivity extends BaseActivity {
	public ForceFinishActivity() {}

	/**
	 * Tri-state cache: -1 means not checked yet, 0 unavailable, 1 available; it is set to 0 before
	 * the lookup, so a failed lookup is never retried.
	 */
	static int g_iAnalyticsAvailable = -1;
	static Method g_analyticsStartActivity = null;
	static Method g_analyticsEndActivity = null;
	static boolean isAnalyticsAvailable() {
		if (g_iAnalyticsAvailable < 0) {
			g_iAnalyticsAvailable = 0;
			try {
				// Any exception here, such as the class or a method not being present, leaves the
				// flag at 0 and every later analytics call is skipped.
				Class<?> clsAnalytics = Class.forName("com.mopub.mobileads.AnalyticsUtils");
				if (clsAnalytics != null) {
					if (g_analyticsStartActivity == null) {
						g_analyticsStartActivity = clsAnalytics.getMethod("startActivity", Context.class, String.class); 
					}
					if (g_analyticsEndActivity == null) {
						g_analyticsEndActivity = clsAnalytics.getMethod("endActivity", String.class); 
					}
					if (g_analyticsStartActivity != null && g_analyticsEndActivity != null) {
						g_iAnalyticsAvailable = 1;
					}
				}
				
			}
			catch (Exception e) {}
		}
		
		return g_iAnalyticsAvailable == 1;
	}

	boolean _bLastBackIgnored;
	boolean _bEnableDoubleBackExit;
	protected void onStop() {
		super.onStop();
		if (_toastPressBackAgainToExit != null) {
			_toastPressBackAgainToExit.cancel();
			_toastPressBackAgainToExit = null;
		}
		clearSimpleAnimation();
		
		if (isAnalyticsAvailable()) {
			try {
				if (g_analyticsEndActivity != null) {
					g_analyticsEndActivity.invoke(null, getClass().getSimpleName());
				}
			}
			catch (Exception e) { }
		}
	}
	protected void onStart() {
		super.onStart();
		
		if (isAnalyticsAvailable()) {
			try {
				if (g_analyticsStartActivity != null) {
					g_analyticsStartActivity.invoke(null, getApplicationContext(), getClass().getSimpleName());
				}
			}
			catch (Exception e) { }
		}
	}
	protected void setEnableDoubleBackExit(boolean value) {
		_bEnableDoubleBackExit = value;
	}
	protected void setIgnoreNextBackKey() {
		_bIgnoreNextBackKey = true;		
	}
	long _lLastBackMillis;
	Toast _toastPressBackAgainToExit;
	private boolean _bIgnoreNextBackKey;
	/**
	 * Returns true when the back key is consumed here rather than passed on. With double-back exit
	 * on, a release more than 2000 ms after the last recorded one is only recorded: a first
	 * release at 10000 ms is stored, and a second at 11500 ms (1500 ms later) goes to the
	 * superclass handler, while one at 13000 ms would just be recorded again. The toast appears
	 * only while no release has been recorded yet.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bResult = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A cancelled release, or one flagged by setIgnoreNextBackKey, is consumed; the flag
			// is cleared either way, so only one release is skipped.
			boolean bHandleBackKey = !event.isCanceled() && !_bIgnoreNextBackKey;
			_bIgnoreNextBackKey = false;
			if (bHandleBackKey) {
				if (_bEnableDoubleBackExit) {
					if (System.currentTimeMillis() - _lLastBackMillis > 2000) {
						if (_lLastBackMillis == 0) {
							_toastPressBackAgainToExit = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
							_toastPressBackAgainToExit.setGravity(Gravity.CENTER, 0, 0);
							_toastPressBackAgainToExit.show();
						}
						_lLastBackMillis = System.currentTimeMillis();
					}
					else {
						bResult = super.onKeyUp(keyCode, event);
					}
					
				}
				else {
					bResult = super.onKeyUp(keyCode, event);
				}
			}
		}
		else {
			bResult = super.onKeyUp(keyCode, event);
		}
		return bResult;
	}

	/**
	 * Views started through addSimpleAnimation, kept so clearSimpleAnimation can stop them; null
	 * when none are tracked.
	 */
	ArrayList<View> _viewsSimpleAnimation;
	
	static Animation g_animationFadeIn;
	static Animation g_animationFadeOut;
	
	public void clearSimpleAnimation() {
		if (_viewsSimpleAnimation != null) {
			for (View view : _viewsSimpleAnimation) {
				view.clearAnimation();
			}
			_viewsSimpleAnimation = null;
		}
	}
	/**
	 * Returns false and starts nothing for a null animation, no views, or SDK below 14. A view
	 * already tracked has its animation cleared and restarted without a second list entry.
	 */
	public boolean addSimpleAnimation(Animation animation, View...views) {
		boolean bResult = false;
		if (animation != null && views != null && views.length != 0) {
			if (FragmentationUtils.getSdkInt() >= 14) {
				if (_viewsSimpleAnimation == null)
				{
					_viewsSimpleAnimation = new ArrayList<View>();
				}
				for (View view : views) {
					if (_viewsSimpleAnimation.contains(view)) {
						view.clearAnimation();
						view.startAnimation(animation);
					}
					else {
						view.startAnimation(animation);
						_viewsSimpleAnimation.add(view);
					}
				}
				bResult = true;
			}
		}
		return bResult;
	}
	
	public boolean addSimpleAnimationFadeIn(long lDurationMillis, View...views) {
		boolean bResult = false; 
		if (FragmentationUtils.getSdkInt() >= 14) {
			// the shared animation keeps the duration it was first created with
			if (g_animationFadeIn == null)
			{
				g_animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
				g_animationFadeIn.setInterpolator(new AccelerateInterpolator());
				g_animationFadeIn.setDuration(lDurationMillis);
			}
			bResult = addSimpleAnimation(g_animationFadeIn, views);
		}
		return bResult;
	}
	public boolean addSimpleAnimationFadeOut(long lDurationMillis, View...views) {
		boolean bResult = false; 
		if (FragmentationUtils.getSdkInt() >= 14) {
			// the shared animation keeps the duration it was first created with
			if (g_animationFadeOut == null)
			{
				g_animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
				g_animationFadeOut.setInterpolator(new AccelerateInterpolator());
				g_animationFadeOut.setDuration(lDurationMillis);
			}
			bResult = addSimpleAnimation(g_animationFadeOut, views);
		}
		return bResult;
	}
	/**
	 * Any value other than VISIBLE, such as INVISIBLE or GONE, counts as hiding; the view is
	 * changed and faded only when it actually switches to or from VISIBLE.
	 */
	public void setViewVisibilityWithAnimation(View view, int iVisibility) {
		if (view != null) {
			int iCurrVisibility = view.getVisibility();
			switch (iVisibility) {
				case View.VISIBLE: 
					if (iCurrVisibility != View.VISIBLE) {
						view.setVisibility(iVisibility);
						addSimpleAnimationFadeIn(500, view);
					}
					break;
						
				default: 
					if (iCurrVisibility == View.VISIBLE) {
						view.setVisibility(iVisibility);
						addSimpleAnimationFadeOut(500, view);
					}
					break;
			}
		}
	}	
	/**
	 * The dialog is indeterminate and cannot be cancelled. Exceptions from the background runnable
	 * are swallowed, and the finally block still dismisses the dialog and posts runInUiThread, so
	 * the UI step runs whether or not the work succeeded.
	 */
	protected void runInBackgroundThenInUi(String strTitle, String strMsg, final Runnable runInBackground, final Runnable runInUiThread) {
		final ProgressDialog pd = ProgressDialog.show(this, strTitle, strMsg, true, false);
		Thread t = new Thread() {
			public void run() {
				try {
					runInBackground.run();
				}
				catch (Exception e) {
				}
				finally {
					pd.dismiss();
					runOnUiThread(runInUiThread);
				}
			}
		};
		t.start();						
	}
	protected void runInBackgroundThenInUi(int idStrTitle, int idStrMsg, final Runnable runInBackground, final Runnable runInUiThread) {
		String strTitle = getResources().getString(idStrTitle);
		String strMsg = getResources().getString(idStrMsg);
		runInBackgroundThenInUi(strTitle, strMsg, runInBackground, runInUiThread);
	}
}
