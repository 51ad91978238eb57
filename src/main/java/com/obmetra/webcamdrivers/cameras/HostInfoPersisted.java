package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.jsputils.EncodingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value state of one camera account (url root plus user) that must outlive the process, such
 * as a cloud driver's tokens. HostInfo hands out one instance per session entry; save() writes it
 * to the shared preferences "hostInfoPersisted" as JSON encoded with EncodingUtils.encodeVar.
 * Storage needs the application context given once to setContext (the camera database does that
 * when it is opened); before that, values live in memory only.
 */
public class HostInfoPersisted
{
	static final String TAG = HostInfoPersisted.class.getSimpleName();
	static final String PREFS_NAME = "hostInfoPersisted";

	static Context g_context;

	final String m_strKey;
	JSONObject m_values = new JSONObject();

	public static synchronized void setContext(Context context)
	{
		if (context != null)
			g_context = context.getApplicationContext();
	}

	static synchronized SharedPreferences getPrefs()
	{
		return g_context != null ? g_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
	}

	/**
	 * Loads the values stored for the url root and user, if any.
	 */
	public HostInfoPersisted(String strUrlRoot, String strUsername)
	{
		m_strKey = strUrlRoot + "/" + (strUsername != null ? strUsername : "");
		SharedPreferences prefs = getPrefs();
		String strStored = prefs != null ? prefs.getString(m_strKey, null) : null;
		if (strStored != null)
		{
			try
			{
				m_values = new JSONObject(EncodingUtils.decodeVar(strStored));
			}
			catch (JSONException e)
			{
				Log.e(TAG, "dropping unreadable persisted info of " + m_strKey, e);
			}
		}
	}

	public synchronized String getValue(String strKey)
	{
		return m_values.optString(strKey, null);
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized void setValue(String strKey, String strValue)
	{
		try
		{
			if (strValue == null)
				m_values.remove(strKey);
			else
				m_values.put(strKey, strValue);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "setValue " + strKey, e);
		}
	}

	public synchronized void save()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			prefs.edit().putString(m_strKey, EncodingUtils.encodeVar(m_values.toString())).commit();
	}

	/**
	 * The values as one JSON object, the form importJson reads.
	 */
	public synchronized String exportJson()
	{
		return m_values.toString();
	}

	/**
	 * Replaces every value with those of the JSON object and saves them. Malformed JSON throws and
	 * leaves the values as they were.
	 */
	public synchronized void importJson(String strJson) throws JSONException
	{
		m_values = new JSONObject(strJson);
		save();
	}
}
