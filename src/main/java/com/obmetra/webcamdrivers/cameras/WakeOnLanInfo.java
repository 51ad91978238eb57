package com.obmetra.webcamdrivers.cameras;

/**
 * SKELETON: completed in Step 6.
 */
public class WakeOnLanInfo {
	public boolean _bEnabled;
	public String _strMacAddress;
}
