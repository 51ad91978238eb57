/*
 * Keeps a mapping from widget ids to camera row ids, cached in one static map and stored in the
 * "widgets" preferences under "mappings" as text such as "5=12,7=3,". getWidgetMappings loads that
 * text into the cache on first use through double-checked locking on the class. The add and remove
 * methods change the cached map and then rewrite the whole string through saveWidgetMappings.
 * Lookups resolve a widget id to a row id and then to a CameraRow read through the given database
 * helper.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.HashMap;
import java.util.Map;

public class WidgetUtils {
	
	public static Long getCameraRowIdForWidgetId(Context context, int iWidgetId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		Long lCameraRowId = mappings.get(iWidgetId);
		return lCameraRowId;
	}
	
	/**
	 * Returns null when the widget has no mapping, when fetchRow finds no row, or when the row's
	 * _id is negative.
	 */
	public static CameraRow getCameraRowForWidgetId(Context context, int iWidgetId, WebCamCamerasDb dbHelper) {
		CameraRow output = null;
		Long lCameraRowId = getCameraRowIdForWidgetId(context, iWidgetId);
		if (lCameraRowId != null)
		{
			output = dbHelper.fetchRow(lCameraRowId);
			if (output != null && output._id < 0)
				output = null;
		}
		return output;
	}
	
	/**
	 * put replaces any camera already mapped to the same widget id, so each widget maps to at most
	 * one row.
	 */
	public static synchronized void addWidgetIdForCameraRowId(Context context, int iWidgetId, Long lCameraRowId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		mappings.put(Integer.valueOf(iWidgetId), lCameraRowId);
		saveWidgetMappings(context);
	}
	
	public static synchronized void removeWidgetId(Context context, int iWidgetId) {
		HashMap<Integer, Long> mappings = getWidgetMappings(context);
		mappings.remove(Integer.valueOf(iWidgetId));
		saveWidgetMappings(context);
	}
	
	/**
	 * The first check skips the lock once the map is loaded, and the second one inside the lock
	 * keeps two threads from both parsing. The map is assigned only after it is fully built, so
	 * other threads never see it half filled.
	 */
	static HashMap<Integer, Long> getWidgetMappings(Context context) {
		if (_gWidgetMappings == null) {
			synchronized (WidgetUtils.class) {
				if (_gWidgetMappings == null) {
					HashMap<Integer, Long> mappings = new HashMap<Integer, Long>();
					SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					String strMappings = prefs.getString(PREFS_KEY_MAPPINGS, "");
					String[] strMappingsa = strMappings.split(",");
					for (String strMapping : strMappingsa) {
						// The pieces are skipped when blank, so no stored value gives an empty
						// map.
						if (strMapping == null || strMapping.length() <= 0)
							continue;
						String[] mappingParts = strMapping.split("=");
						// An entry with no "=" or with non-numeric parts throws out of this
						// method, and the cache then stays null.
						int iWidgetId = Integer.parseInt(mappingParts[0]);
						long iCameraRowId = Long.parseLong(mappingParts[1]);
						mappings.put(Integer.valueOf(iWidgetId), Long.valueOf(iCameraRowId));
					}
					_gWidgetMappings = mappings;
				}
			}
		}
		return _gWidgetMappings;
	}
	
	/**
	 * Reads the cache directly, so the map has to be loaded first; both callers do that through
	 * getWidgetMappings. Each entry is written with a trailing comma, for example {5=12} becomes
	 * "5=12,", and commit writes synchronously.
	 */
	static void saveWidgetMappings(Context context) {
		synchronized (WidgetUtils.class) {
			StringBuilder buf = new StringBuilder();
			for (Map.Entry<Integer, Long> entry : _gWidgetMappings.entrySet()) {
				buf.append(entry.getKey());
				buf.append("=");
				buf.append(entry.getValue());
				buf.append(",");
			}
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_MAPPINGS, buf.toString());
			editor.commit();
		}
	}
	
	static final String PREFS_NAME = "widgets";
	static final String PREFS_KEY_MAPPINGS = "mappings";
	
	/**
	 * volatile, so a map assigned by one thread is seen whole by the unlocked first check in other
	 * threads.
	 */
	static volatile HashMap<Integer, Long> _gWidgetMappings;

}
