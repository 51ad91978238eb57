package com.obmetra.ipcamviewerBasic;

import java.util.HashMap;

/**
 * Hands objects that an Intent can't carry (a return Intent, a RecreationListener) from one
 * activity to the next in the same process: the starter puts them under a key, the started
 * activity gets them in onCreate.
 */
public class IntentExtraUtils
{
	static final IntentExtraUtils g_singleton = new IntentExtraUtils();

	final HashMap<String, Object> _extras = new HashMap<String, Object>();

	public static IntentExtraUtils getSingleton()
	{
		return g_singleton;
	}

	public synchronized void putExtra(String strKey, Object value)
	{
		_extras.put(strKey, value);
	}

	public synchronized Object getExtra(String strKey)
	{
		return _extras.get(strKey);
	}
}
