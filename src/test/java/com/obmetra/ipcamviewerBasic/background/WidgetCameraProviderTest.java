/*
 * Checks that a home-screen widget mapped to a camera row shows that camera's latest frame and
 * then schedules its next refresh. The test starts a StandInCamera and stores it as a camera row.
 * It creates a widget through Robolectric's ShadowAppWidgetManager and maps the widget id to the
 * row before broadcasting an update to WidgetCameraProvider. It then polls the main looper until
 * the widget's name text equals the formatted time of the frame held in LastBitmapCache, compares
 * the shown bitmap with that cached one, and reads the alarm the update left in AlarmManager.
 */
package com.obmetra.ipcamviewerBasic.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.RecordTestSupport;
import com.obmetra.ipcamviewerBasic.WidgetUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class WidgetCameraProviderTest {
	@Test
	public void widgetBoundToACameraShowsItsLastFrame() throws Exception {
		// startCamera both starts the server and supplies the URL passed below; its stop sits in
		// finally so a failed assertion does not leave the server running into later tests.
		StandInCamera camera = RecordTestSupport.startCamera();
		try {
			showsTheLastFrameOf(RecordTestSupport.getImageUrl(camera));
		}
		finally {
			camera.stop();
		}
	}

	void showsTheLastFrameOf(String strUrl) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CameraRow row = RecordTestSupport.addCamera(app, "Porch", strUrl);
		// Cleared so that a frame cached by an earlier test cannot satisfy the time comparison
		// before this widget's own fetch.
		LastBitmapCache.clearCache();
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		int iWidgetId = widgets.createWidget(WidgetCameraProvider.class, R.layout.widget_camera);
		// The mapping must exist before the broadcast below, since that broadcast is the update
		// that finds a camera row for this id.
		WidgetUtils.addWidgetIdForCameraRowId(app, iWidgetId, Long.valueOf(row._id));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, WidgetCameraProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { iWidgetId }));
		// the camera's update shows the time of its frame (the first, before the mapping, showed none)
		long lDeadline = System.currentTimeMillis() + 10000;
		// Declared outside the loop so the assertions after it use the values from the last poll.
		View view;
		String strTime;
		// Polls every 50 ms for up to 10 s and stops once the name text equals the cached frame's
		// time; a timeout is not reported here but as the mismatch in the assertEquals below.
		do {
			Thread.sleep(50);
			// Robolectric does not run main-looper work until it is idled, so without this call
			// the widget view would never change.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			view = widgets.getViewFor(iWidgetId);
			long lTime = LastBitmapCache.getLastBitmapTime(strUrl);
			// Until a frame is cached, lTime is 0 and strTime is null, so String.valueOf compares
			// against the text "null" and the loop keeps waiting.
			strTime = lTime > 0 ? StringUtils.timeToString(new Date(lTime)) : null;
		} while (!String.valueOf(strTime).equals(((TextView) view.findViewById(R.id.widget_name)).getText().toString())
				&& System.currentTimeMillis() < lDeadline);

		assertEquals(strTime, ((TextView) view.findViewById(R.id.widget_name)).getText().toString());
		Bitmap last = LastBitmapCache.getLastBitmap(strUrl);
		// This cast requires the image view's drawable to be a BitmapDrawable, otherwise it throws
		// ClassCastException.
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
		// sameAs compares size, configuration and pixel data, so the widget must show exactly the
		// cached frame.
		assertTrue(last.sameAs(shown));

		// the next refresh after the frequency of the network in use (Robolectric's is cellular: 900 s)
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The delay is rounded to whole seconds to absorb the time between scheduling and this
		// read; for example, 899,987 ms rounds to 900.
		assertEquals(900, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0));
	}
}
