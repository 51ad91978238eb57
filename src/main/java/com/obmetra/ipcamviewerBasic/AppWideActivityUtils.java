/*
 * Applies the app password across activities through one shared object that implements the
 * activity start and stop hooks. getSingletonActivityHooks builds the ActivityHooks on its first
 * call with a context and settings, and later calls only replace its settings. When an activity
 * starts from the background, any activity other than the three exempt ones is finished and
 * replaced by WebCamViewerActivity with forceAppPassword set, once the password timeout has
 * passed. On stop while backgrounding, a password with a zero timeout closes all activities.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.common.StringUtils;

public class AppWideActivityUtils
{
	static ActivityHooks g_activityHooks;
	public static ActivityHooks getSingletonActivityHooks(Context ctx, Settings settings)
	{
		// Returns null while no instance exists and either ctx or settings is null, and a null
		// settings argument leaves an existing instance's settings unchanged.
		if(g_activityHooks == null & (ctx != null & settings != null))
			g_activityHooks = new ActivityHooks(ctx, settings);
		else if(g_activityHooks != null)
			if(settings != null)
				g_activityHooks.refreshSettings(settings);
		return g_activityHooks;
	}
	
	static class ActivityHooks implements BaseActivity.BaseActivityHooks
	{
		Context _ctx;
		Settings _settings;
		public ActivityHooks(Context ctx, Settings settings)
		{
			_ctx = ctx;
			_settings = settings;
		}
		public void refreshSettings(Settings settings)
		{
			_settings = settings;
		}


		@Override
		public void onStart(Activity activity)
		{
			if(BaseActivity.isStartingFromBackground())
			{
				Class clzActivity = activity.getClass();
				if(clzActivity != WebCamViewerActivity.class && clzActivity != ImportActivity.class && clzActivity != SelectCameraActivity.class) // these activities are not forced through the app password here
				{
					if(!StringUtils.isEmpty(_settings.getAppPassword())) // we need to do authentication
					{
						// A zero timeout asks for the password on every return from the
						// background. For example, with a 60000 ms timeout and 90000 ms since
						// WebCamViewerActivity.g_lLastLockCode, 90000 > 60000, so the activity is
						// replaced.
						if(_settings.getAppPasswordTimeoutMillis() == 0 || (System.currentTimeMillis() - WebCamViewerActivity.g_lLastLockCode) > _settings.getAppPasswordTimeoutMillis())
						{
							// finish the starting activity and let the main activity WebCamViewerActivity force authentication
							activity.finish();
							Intent i = new Intent(activity, WebCamViewerActivity.class);
							i.putExtra("forceAppPassword", true);
							activity.startActivity(i);
						}
					}
				}				
			}
		}


		@Override
		public void onStop(Activity activity)
		{
			boolean bBackgrounding = false;
			// Activities that extend neither base class count as not backgrounding, so they never
			// cause the close.
			if(activity instanceof BaseActivity)
			{
				BaseActivity baseActivity = (BaseActivity)activity;
				bBackgrounding = baseActivity.isBackgrounding();
			}
			else if(activity instanceof BaseListActivity)
			{
				BaseListActivity baseListActivity = (BaseListActivity)activity;
				bBackgrounding = baseListActivity.isBackgrounding();
			}

			// with an app password and no timeout, close all activities when the app goes to the background
			if(bBackgrounding)
			{
				if(!StringUtils.isEmpty(_settings.getAppPassword()))
				{
					if(_settings.getAppPasswordTimeoutMillis() == 0)
					{
						BaseActivity.closeAllActivities(activity.getApplicationContext());
					}
				}
			}
		}
	}
}
