/*
 * Renders the home-screen widget. Each widget id is mapped to its camera row, and a frame is
 * fetched or taken from the in-memory last-frame cache. The frame is scaled to at most FRAME_WIDTH
 * wide and shown with an optional caption of camera name and frame time. onUpdate does no drawing
 * itself: it hands the work to BackgroundService's worker thread and keeps the broadcast alive
 * with goAsync until that finishes. Enabling and disabling the widget turns the periodic refresh
 * alarm on and off.
 */
package com.obmetra.ipcamviewerBasic.background;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.ipcamviewerBasic.WidgetUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.Date;

/**
 * The home-screen widget: the last frame of the camera that WidgetUtils maps the widget to, with
 * the camera's name and the frame's time as the settings choose.
 */
public class WidgetCameraProvider extends AppWidgetProvider {
	static final String TAG = WidgetCameraProvider.class.getSimpleName();

	/** The frame size asked of the drivers, and the widest frame handed to the home screen. */
	static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 240;

	/**
	 * Where Settings.getWidgetNameLocation() puts the name and time: 0 top left, 1 top, 2 top
	 * right, 3 bottom left, 4 bottom, 5 bottom right.
	 */
	static final int[] NAME_LOCATION_GRAVITY = {
		Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
		Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT,
	};

	public static int getProviderInstances(Context ctx) {
		return BackgroundService.getWidgetIds(ctx).length;
	}

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Context appCtx = ctx.getApplicationContext();
		// When roaming is not allowed, only cached frames are shown, so no network fetch is made.
		boolean bCachedOnly = !BackgroundService.isWidgetNetworkAllowed(appCtx, BackgroundService.loadSettings(appCtx));
		// goAsync keeps the broadcast pending after onUpdate returns; the finish Runnable runs in
		// the worker's finally, so the result is finished even when the update throws.
		final PendingResult result = goAsync();
		BackgroundService.updateWidgets(appCtx, appWidgetIds, bCachedOnly, result == null ? null : new Runnable() {
			public void run() {
				result.finish();
			}
		});
	}

	@Override
	public void onDeleted(Context ctx, int[] appWidgetIds) {
		// Forgets the camera mapping WidgetUtils keeps for each deleted widget.
		for (int iId : appWidgetIds)
			WidgetUtils.removeWidgetId(ctx, iId);
	}

	@Override
	public void onEnabled(Context ctx) {
		BackgroundService.setWidgetServicesEnabled(ctx, true, null);
	}

	@Override
	public void onDisabled(Context ctx) {
		BackgroundService.setWidgetServicesEnabled(ctx, false, null);
	}

	/**
	 * Shows on each widget its camera's frame: a new one fetched from the camera, or the last one
	 * in memory when bCachedOnly or the fetch fails.
	 */
	static void updateWidgets(Context ctx, int[] appWidgetIds, boolean bCachedOnly) {
		Settings settings = BackgroundService.loadSettings(ctx);
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		try {
			for (int iId : appWidgetIds) {
				// row may be null when no camera is mapped to the widget; createViews then shows
				// the no-camera text.
				CameraRow row = WidgetUtils.getCameraRowForWidgetId(ctx, iId, db);
				manager.updateAppWidget(iId, createViews(ctx, settings, row, bCachedOnly));
			}
		}
		finally {
			db.close();
		}
	}

	static RemoteViews createViews(Context ctx, Settings settings, CameraRow row, boolean bCachedOnly) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_camera);
		Bitmap bitmap = null;
		String strText;
		if (row == null) {
			strText = ctx.getString(R.string.widget_no_camera);
		}
		else {
			CameraInterface cam = row.createCamera(ctx);
			String strUrlRoot = cam != null ? cam.getUrlRoot() : null;
			if (cam != null && !bCachedOnly) {
				try {
					bitmap = cam.getBitmap(FRAME_WIDTH, FRAME_HEIGHT, false);
				}
				catch (Exception e) {
					Log.d(TAG, "widget frame failed " + row.name, e);
				}
				finally {
					// Disconnect and discard run in finally, so the camera object made for this
					// one fetch is released even when getBitmap throws.
					CameraUtils.disconnect(cam, true, true);
					CameraUtils.discard(cam);
				}
				// Storing the new frame in LastBitmapCache lets later cached-only updates and
				// failed fetches fall back to it, and supplies the time shown in the caption.
				if (bitmap != null && strUrlRoot != null)
					LastBitmapCache.setBitmap(strUrlRoot, bitmap);
			}
			if (bitmap == null && strUrlRoot != null)
				bitmap = LastBitmapCache.getLastBitmap(strUrlRoot);

			StringBuilder buf = new StringBuilder();
			if (settings.getShowWidgetCameraName())
				buf.append(row.name);
			// The caption time comes from the cache entry for this camera; it is left out when
			// there is no frame, timestamps are off, or the time is not above 0.
			long lTime = strUrlRoot != null ? LastBitmapCache.getLastBitmapTime(strUrlRoot) : 0;
			if (bitmap != null && settings.getShowWidgetTimestamp() && lTime > 0)
				StringUtils.appendWithSeparator(buf, " ", StringUtils.timeToString(new Date(lTime)));
			strText = buf.toString();

			Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			if (launch != null)
				views.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		if (bitmap == null)
			bitmap = LastBitmapCache.getBitmapNotAvailable(ctx.getResources());
		// Example: a 640x480 frame becomes 320x240, and a 1280x720 frame becomes 320 by
		// 720*320/1280 = 180, so the aspect ratio holds.
		if (bitmap.getWidth() > FRAME_WIDTH)
			bitmap = Bitmap.createScaledBitmap(bitmap, FRAME_WIDTH, bitmap.getHeight() * FRAME_WIDTH / bitmap.getWidth(), true);
		views.setImageViewBitmap(R.id.widget_image, bitmap);

		int iLocation = settings.getWidgetNameLocation();
		// Location values outside 0 to 5 fall back to index 4, bottom centre.
		views.setInt(R.id.widget_name, "setGravity", NAME_LOCATION_GRAVITY[iLocation >= 0 && iLocation < NAME_LOCATION_GRAVITY.length ? iLocation : 4]);
		views.setTextViewText(R.id.widget_name, strText);
		// An empty caption hides the text view entirely instead of showing a blank strip.
		views.setViewVisibility(R.id.widget_name, strText.length() > 0 ? View.VISIBLE : View.GONE);
		return views;
	}
}
