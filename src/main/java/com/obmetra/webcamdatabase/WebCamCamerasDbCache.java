package com.obmetra.webcamdatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide cache of what the camera list screens ask for often: row counts, row lists and set
 * names, each kept apart for all rows and enabled rows. WebCamCamerasDb invalidates it on every
 * write. It hands out and keeps copies, so a caller that changes what it got (adds "All" to the
 * set names, changes a row) leaves the cache as it was.
 */
public class WebCamCamerasDbCache
{
	static int g_iCountAll = -1;
	static int g_iCountEnabled = -1;
	static List<CameraRow> g_allRows;
	static List<CameraRow> g_enabledRows;
	static List<String> g_selectionNames;

	/**
	 * The cached count, or -1 when none is cached.
	 */
	public static synchronized int countAllRows(boolean enabledOnly)
	{
		return enabledOnly ? g_iCountEnabled : g_iCountAll;
	}

	public static synchronized void setCountAllRows(boolean enabledOnly, int count)
	{
		if (enabledOnly)
			g_iCountEnabled = count;
		else
			g_iCountAll = count;
	}

	/**
	 * A copy of the cached rows in display order, or null when none are cached.
	 */
	public static synchronized List<CameraRow> fetchAllRows(boolean enabledOnly)
	{
		return copyRows(enabledOnly ? g_enabledRows : g_allRows);
	}

	static synchronized void setAllRows(boolean enabledOnly, List<CameraRow> rows)
	{
		if (enabledOnly)
			g_enabledRows = copyRows(rows);
		else
			g_allRows = copyRows(rows);
	}

	static ArrayList<CameraRow> copyRows(List<CameraRow> rows)
	{
		if (rows == null)
			return null;
		ArrayList<CameraRow> out = new ArrayList<CameraRow>(rows.size());
		for (CameraRow row : rows)
			out.add(row.copy());
		return out;
	}

	/**
	 * A copy of the cached set names, or null when none are cached.
	 */
	public static synchronized List<String> getSelectionNames()
	{
		return g_selectionNames != null ? new ArrayList<String>(g_selectionNames) : null;
	}

	public static synchronized void setSelectionNames(List<String> names)
	{
		g_selectionNames = names != null ? new ArrayList<String>(names) : null;
	}

	public static synchronized void invalidate()
	{
		g_iCountAll = g_iCountEnabled = -1;
		g_allRows = g_enabledRows = null;
		g_selectionNames = null;
	}
}
