package com.obmetra.webcamdrivers.cameras;

import java.io.Serializable;

/**
 * Per-camera wake-on-LAN setting: when enabled, a magic packet for the MAC address is sent before
 * connecting. Stored in the camera database and in exported XML in the text form of toString(),
 * "enabled,mac" (e.g. "true,00:11:22:33:44:55"), which fromString reads back.
 */
public class WakeOnLanInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean _bEnabled;
	public String _strMacAddress;

	public WakeOnLanInfo()
	{
	}

	/**
	 * Null or empty text gives a disabled setting with no address, as does anything whose first
	 * field is not "true".
	 */
	public static WakeOnLanInfo fromString(String str)
	{
		WakeOnLanInfo info = new WakeOnLanInfo();
		if (str != null)
		{
			int iComma = str.indexOf(',');
			info._bEnabled = Boolean.parseBoolean((iComma < 0 ? str : str.substring(0, iComma)).trim());
			if (iComma >= 0 && iComma + 1 < str.length())
				info._strMacAddress = str.substring(iComma + 1).trim();
		}
		return info;
	}

	@Override
	public String toString()
	{
		return _bEnabled + "," + (_strMacAddress != null ? _strMacAddress : "");
	}
}
