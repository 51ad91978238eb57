package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base of the app's screens: calls the app-wide hooks on start and stop, tells whether the app is
 * going to or coming from the background, routes back to doBack() and keeps _bIsPaused.
 */
public class BaseActivity extends Activity {

	/**
	 * App-wide hooks, called after each start and stop of a BaseActivity or BaseListActivity.
	 */
	public interface BaseActivityHooks {
		void onStart(Activity activity);
		void onStop(Activity activity);
	}

	static BaseActivityHooks g_hooks;
	/**
	 * Installs the hooks (the main activity does this once settings are loaded); null removes them.
	 */
	public static void setBaseActivityHooks(BaseActivityHooks hooks) {
		g_hooks = hooks;
	}

	/**
	 * Follows every activity of the application, not only the BaseActivity ones, so that moving
	 * to any other screen of the app counts as staying in the foreground.
	 */
	static class AppActivityTracker implements Application.ActivityLifecycleCallbacks {
		static Application g_app;
		static AppActivityTracker g_tracker;

		ArrayList<WeakReference<Activity>> _activities = new ArrayList<WeakReference<Activity>>();
		int _iStarted;
		boolean _bStartingFromBackground;
		boolean _bLastStopWasConfigChange;

		/**
		 * Called before the activity's super.onCreate, so that the activity itself is counted.
		 */
		static synchronized void register(Activity activity) {
			Application app = activity.getApplication();
			if (app != null && app != g_app) {
				if (g_app != null) {
					g_app.unregisterActivityLifecycleCallbacks(g_tracker);
				}
				g_app = app;
				g_tracker = new AppActivityTracker();
				app.registerActivityLifecycleCallbacks(g_tracker);
			}
		}

		@Override
		public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			_activities.add(new WeakReference<Activity>(activity));
		}

		@Override
		public synchronized void onActivityStarted(Activity activity) {
			// a restart after a configuration change is not a return from the background
			_bStartingFromBackground = _iStarted == 0 && !_bLastStopWasConfigChange;
			_bLastStopWasConfigChange = false;
			_iStarted++;
		}

		@Override
		public synchronized void onActivityStopped(Activity activity) {
			_iStarted = Math.max(0, _iStarted - 1);
			_bLastStopWasConfigChange = activity.isChangingConfigurations();
		}

		@Override
		public synchronized void onActivityDestroyed(Activity activity) {
			for (int i = _activities.size() - 1; i >= 0; i--) {
				Activity a = _activities.get(i).get();
				if (a == null || a == activity) {
					_activities.remove(i);
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {}
		@Override
		public void onActivityPaused(Activity activity) {}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		synchronized boolean isStartingFromBackground() {
			return _bStartingFromBackground;
		}

		synchronized boolean isBackgrounding(Activity activity) {
			return _iStarted == 0 && !activity.isChangingConfigurations();
		}

		synchronized ArrayList<Activity> getLiveActivities() {
			ArrayList<Activity> list = new ArrayList<Activity>();
			for (WeakReference<Activity> ref : _activities) {
				Activity a = ref.get();
				if (a != null && !a.isFinishing()) {
					list.add(a);
				}
			}
			return list;
		}
	}

	/**
	 * True while the activity is paused, and set by subclasses that leave the screen.
	 */
	protected boolean _bIsPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppActivityTracker.register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_bIsPaused = false;
		callHooksOnStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_bIsPaused = false;
	}

	@Override
	protected void onPause() {
		_bIsPaused = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		callHooksOnStop(this);
	}

	static void callHooksOnStart(Activity activity) {
		BaseActivityHooks hooks = g_hooks;
		if (hooks != null) {
			hooks.onStart(activity);
		}
	}

	static void callHooksOnStop(Activity activity) {
		BaseActivityHooks hooks = g_hooks;
		if (hooks != null) {
			hooks.onStop(activity);
		}
	}

	/**
	 * True during the onStart of the first activity started while no activity of the app was
	 * started, i.e. when the app comes back to the foreground (or starts).
	 */
	public static boolean isStartingFromBackground() {
		AppActivityTracker tracker = AppActivityTracker.g_tracker;
		return tracker == null || tracker.isStartingFromBackground();
	}

	/**
	 * Asked in onStop (after super.onStop): true when no other activity of the app took over, so
	 * the app is leaving the foreground.
	 */
	public boolean isBackgrounding() {
		return isBackgrounding(this);
	}

	static boolean isBackgrounding(Activity activity) {
		AppActivityTracker tracker = AppActivityTracker.g_tracker;
		return tracker != null && tracker.isBackgrounding(activity);
	}

	/**
	 * Finishes every live activity of the app.
	 */
	public static void closeAllActivities(Context ctx) {
		AppActivityTracker tracker = AppActivityTracker.g_tracker;
		if (tracker != null) {
			for (Activity activity : tracker.getLiveActivities()) {
				activity.finish();
			}
		}
	}

	/**
	 * The back key or gesture. Returns true when handled; false lets the default back finish the
	 * screen.
	 */
	protected boolean doBack() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!doBack()) {
			super.onBackPressed();
		}
	}

	protected void dismissDialogNoException(int id) {
		try {
			dismissDialog(id);
		}
		catch (Exception e) {
		}
	}
}
