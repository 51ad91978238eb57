package com.obmetra.webcamdatabase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.HostInfoPersisted;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One stored camera. enabled is "true", "false" or null, and null counts as enabled. setNames
 * holds the camera's set names separated by commas (WebCamCamerasDbUtils.filterSetName keeps
 * commas out of a name). portOverrides holds "name=port" pairs separated by commas, keyed by the
 * provider's port override names.
 */
public class CameraRow implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	static final String TAG = CameraRow.class.getSimpleName();

	public static final long DEFAULT_BIT_OPTIONS = 4194304L;

	/** The database id, below 0 while the row is not stored. */
	public int _id = -1;
	public String name;
	public String type;
	public String url;
	public String username;
	public String password;
	public String camInstance;
	public String enabled;
	public String setNames;
	public long bitOptions = DEFAULT_BIT_OPTIONS;
	public String portOverrides;
	public WakeOnLanInfo wakeOnLan = new WakeOnLanInfo();
	/** The display order: rows are listed by ascending ordinal. */
	public int ordinal;

	public static String filterName(String name)
	{
		return name != null ? name.trim() : null;
	}

	/**
	 * Adds each set name in setNames to out unless out holds it already.
	 */
	public static void getSetNames(String setNames, List<String> out)
	{
		if (setNames == null)
			return;
		for (String s : setNames.split(","))
		{
			if (s.length() > 0 && !out.contains(s))
				out.add(s);
		}
	}

	public List<String> getSetNames()
	{
		List<String> out = new ArrayList<String>();
		getSetNames(setNames, out);
		return out;
	}

	public boolean isInSetName(String name)
	{
		return name != null && getSetNames().contains(name);
	}

	public boolean addSetName(String name)
	{
		if (name == null || name.length() == 0 || isInSetName(name))
			return false;
		List<String> names = getSetNames();
		names.add(name);
		setNames = StringUtils.merge(names, ",");
		return true;
	}

	public boolean removeSetName(String name)
	{
		List<String> names = getSetNames();
		if (!names.remove(name))
			return false;
		setNames = StringUtils.merge(names, ",");
		return true;
	}

	public Map<String, String> getPortOverrideMap()
	{
		return StringUtils.parseKeyValuePairs(portOverrides, ",", false);
	}

	/**
	 * A copy that shares no mutable part with this row.
	 */
	public CameraRow copy()
	{
		try
		{
			CameraRow row = (CameraRow) super.clone();
			if (wakeOnLan != null)
				row.wakeOnLan = WakeOnLanInfo.fromString(wakeOnLan.toString());
			return row;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The camera's driver, set up as the matrix view sets up its cameras (options, port overrides,
	 * wake-on-LAN); null for an unknown type.
	 */
	public CameraInterface createCamera(Context context)
	{
		CameraInterface cam = CameraFactory.getSingleton().createCamera(context, type, url, username, password, camInstance != null ? camInstance : "");
		if (cam != null)
		{
			cam.setBitOptions(bitOptions);
			cam.setPortOverrides(getPortOverrideMap());
			cam.setWakeOnLanInfo(wakeOnLan);
		}
		return cam;
	}

	/**
	 * Appends a camera element with the attributes WebCamCamerasDbUtils.importXml reads, the
	 * password encoded with EncodingUtils.encodeVar, and the camera's persisted info (JSON, encoded
	 * the same way) when its driver keeps any.
	 */
	public void appendXml(Context context, StringBuilder sb)
	{
		String strPersistedInfo = null;
		try
		{
			CameraInterface cam = createCamera(context);
			HostInfoPersisted persistedInfo = cam != null ? cam.getPersistedInfo() : null;
			if (persistedInfo != null)
				strPersistedInfo = EncodingUtils.encodeVar(persistedInfo.exportJson());
		}
		catch (Exception e)
		{
			// a type without a driver has no persisted info; the row is still exported
			Log.w(TAG, "no persisted info for " + name, e);
		}
		appendXml(sb, strPersistedInfo);
	}

	void appendXml(StringBuilder sb, String strPersistedInfo)
	{
		sb.append("<camera");
		appendAttribute(sb, "name", name);
		appendAttribute(sb, "type", type);
		appendAttribute(sb, "url", url);
		appendAttribute(sb, "camInstance", camInstance);
		appendAttribute(sb, "username", username);
		appendAttribute(sb, "password", EncodingUtils.encodeVar(password));
		appendAttribute(sb, "enabled", enabled);
		appendAttribute(sb, "setNames", setNames);
		appendAttribute(sb, "bitOptions", Long.toString(bitOptions));
		appendAttribute(sb, "portOverrides", portOverrides);
		appendAttribute(sb, "wakeOnLan", wakeOnLan != null ? wakeOnLan.toString() : null);
		appendAttribute(sb, "persistedInfo", strPersistedInfo);
		sb.append("/>");
	}

	static void appendAttribute(StringBuilder sb, String strName, String strValue)
	{
		if (strValue != null)
			sb.append(' ').append(strName).append("=\"").append(TextUtils.htmlEncode(strValue)).append('"');
	}

	/**
	 * A link that opens this camera in the app: "ipcam://import?xml=" followed by the URL-encoded
	 * cameras XML of this one row, the same form as an exported file but without persisted info.
	 */
	public String getIpcamSchemeUrl()
	{
		StringBuilder sb = new StringBuilder("<cameras>");
		appendXml(sb, null);
		sb.append("</cameras>");
		return "ipcam://import?xml=" + EncodingUtils.urlEncode(sb.toString());
	}
}
