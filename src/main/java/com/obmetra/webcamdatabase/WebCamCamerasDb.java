package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmetra.webcamdrivers.cameras.HostInfoPersisted;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera database: one table of CameraRow, opened and closed around each use. The list
 * cursors hold the columns of CameraRow in the order of COLUMNS (_id at 0, name at 1, set names at
 * 8, enabled in the column "extra2"), sorted by ordinal. Every write invalidates
 * WebCamCamerasDbCache.
 */
public class WebCamCamerasDb
{
	static final String DATABASE_NAME = "webcamcameras.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "cameras";

	static final String KEY_ID = "_id";
	static final String KEY_NAME = "name";
	static final String KEY_TYPE = "type";
	static final String KEY_URL = "url";
	static final String KEY_USERNAME = "username";
	static final String KEY_PASSWORD = "password";
	static final String KEY_CAM_INSTANCE = "camInstance";
	/** The enabled flag, under the name the camera list reads it by. */
	static final String KEY_ENABLED = "extra2";
	static final String KEY_SET_NAMES = "setNames";
	static final String KEY_BIT_OPTIONS = "bitOptions";
	static final String KEY_PORT_OVERRIDES = "portOverrides";
	static final String KEY_WAKE_ON_LAN = "wakeOnLan";
	static final String KEY_ORDINAL = "ordinal";

	static final String[] COLUMNS = { KEY_ID, KEY_NAME, KEY_TYPE, KEY_URL, KEY_USERNAME, KEY_PASSWORD,
			KEY_CAM_INSTANCE, KEY_ENABLED, KEY_SET_NAMES, KEY_BIT_OPTIONS, KEY_PORT_OVERRIDES,
			KEY_WAKE_ON_LAN, KEY_ORDINAL };

	static final String ORDER_BY = KEY_ORDINAL + ", " + KEY_ID;
	/** Null counts as enabled, and "true" is matched in any case, as Boolean.parseBoolean does. */
	static final String WHERE_ENABLED = KEY_ENABLED + " IS NULL OR " + KEY_ENABLED + " = ? COLLATE NOCASE";

	static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_NAME + " TEXT, " + KEY_TYPE + " TEXT, " + KEY_URL + " TEXT, " + KEY_USERNAME + " TEXT, "
					+ KEY_PASSWORD + " TEXT, " + KEY_CAM_INSTANCE + " TEXT, " + KEY_ENABLED + " TEXT, "
					+ KEY_SET_NAMES + " TEXT, " + KEY_BIT_OPTIONS + " INTEGER, " + KEY_PORT_OVERRIDES + " TEXT, "
					+ KEY_WAKE_ON_LAN + " TEXT, " + KEY_ORDINAL + " INTEGER)");
			// a new database holds none of the rows a cache may still hold
			WebCamCamerasDbCache.invalidate();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// version 1 is the only schema so far
		}
	}

	final Context m_context;
	DatabaseHelper m_helper;
	SQLiteDatabase m_db;

	public WebCamCamerasDb(Context context)
	{
		m_context = context;
		HostInfoPersisted.setContext(context);
	}

	public Context getContext()
	{
		return m_context;
	}

	public WebCamCamerasDb open()
	{
		m_helper = new DatabaseHelper(m_context);
		m_db = m_helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		if (m_helper != null)
			m_helper.close();
		m_helper = null;
		m_db = null;
	}

	public Cursor fetchAllCursor()
	{
		return m_db.query(TABLE, COLUMNS, null, null, null, null, ORDER_BY);
	}

	public Cursor fetchAllEnabledCursor()
	{
		return m_db.query(TABLE, COLUMNS, WHERE_ENABLED, new String[] { "true" }, null, null, ORDER_BY);
	}

	/**
	 * The rows in display order, from WebCamCamerasDbCache when it holds them.
	 */
	public List<CameraRow> fetchAllRows(boolean enabledOnly)
	{
		synchronized (s_cacheLock)
		{
			List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(enabledOnly);
			if (rows != null)
				return rows;

			rows = readRows(enabledOnly ? fetchAllEnabledCursor() : fetchAllCursor());
			WebCamCamerasDbCache.setAllRows(enabledOnly, rows);
			return rows;
		}
	}

	private static final Object s_cacheLock = new Object();

	private static void invalidateCache()
	{
		synchronized (s_cacheLock)
		{
			WebCamCamerasDbCache.invalidate();
		}
	}

	/**
	 * Null when no row has the id.
	 */
	public CameraRow fetchRow(long id)
	{
		List<CameraRow> rows = readRows(m_db.query(TABLE, COLUMNS, KEY_ID + " = ?", new String[] { Long.toString(id) }, null, null, null));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The first row, in display order, with the name; null when there is none.
	 */
	public CameraRow fetchRowByCameraName(String name)
	{
		if (name == null)
			return null;
		List<CameraRow> rows = readRows(m_db.query(TABLE, COLUMNS, KEY_NAME + " = ?", new String[] { name }, null, null, ORDER_BY, "1"));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The highest ordinal stored, or -1 when there are no rows.
	 */
	public int getMaxOrdinal()
	{
		Cursor cursor = m_db.query(TABLE, new String[] { "MAX(" + KEY_ORDINAL + ")" }, null, null, null, null, null);
		try
		{
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Stores the row and sets its _id. Returns the id, or -1 on failure.
	 */
	public long createRow(CameraRow row)
	{
		long id = m_db.insert(TABLE, null, toValues(row));
		invalidateCache();
		if (id >= 0)
			row._id = (int) id;
		return id;
	}

	public boolean updateRow(CameraRow row)
	{
		int count = m_db.update(TABLE, toValues(row), KEY_ID + " = ?", new String[] { Integer.toString(row._id) });
		invalidateCache();
		return count > 0;
	}

	public boolean deleteRow(long id)
	{
		int count = m_db.delete(TABLE, KEY_ID + " = ?", new String[] { Long.toString(id) });
		invalidateCache();
		return count > 0;
	}

	static ContentValues toValues(CameraRow row)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, row.name);
		values.put(KEY_TYPE, row.type);
		values.put(KEY_URL, row.url);
		values.put(KEY_USERNAME, row.username);
		values.put(KEY_PASSWORD, row.password);
		values.put(KEY_CAM_INSTANCE, row.camInstance);
		values.put(KEY_ENABLED, row.enabled);
		values.put(KEY_SET_NAMES, row.setNames);
		values.put(KEY_BIT_OPTIONS, row.bitOptions);
		values.put(KEY_PORT_OVERRIDES, row.portOverrides);
		values.put(KEY_WAKE_ON_LAN, row.wakeOnLan != null ? row.wakeOnLan.toString() : null);
		values.put(KEY_ORDINAL, row.ordinal);
		return values;
	}

	/**
	 * Reads every row of a cursor over COLUMNS and closes it.
	 */
	static ArrayList<CameraRow> readRows(Cursor cursor)
	{
		ArrayList<CameraRow> rows = new ArrayList<CameraRow>();
		try
		{
			while (cursor.moveToNext())
			{
				CameraRow row = new CameraRow();
				row._id = cursor.getInt(0);
				row.name = cursor.getString(1);
				row.type = cursor.getString(2);
				row.url = cursor.getString(3);
				row.username = cursor.getString(4);
				row.password = cursor.getString(5);
				row.camInstance = cursor.getString(6);
				row.enabled = cursor.getString(7);
				row.setNames = cursor.getString(8);
				row.bitOptions = cursor.getLong(9);
				row.portOverrides = cursor.getString(10);
				row.wakeOnLan = WakeOnLanInfo.fromString(cursor.getString(11));
				row.ordinal = cursor.getInt(12);
				rows.add(row);
			}
		}
		finally
		{
			cursor.close();
		}
		return rows;
	}
}
