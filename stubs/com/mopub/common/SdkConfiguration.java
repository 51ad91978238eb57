/*
 * Stand-in for the MoPub ads SDK's start-up configuration (com.mopub.common.SdkConfiguration): it
 * holds the ad unit id the app hands to MoPub.initializeSdk, nothing more.
 */
package com.mopub.common;

public class SdkConfiguration
{
	final String _strAdUnitId;

	SdkConfiguration(String strAdUnitId)
	{
		_strAdUnitId = strAdUnitId;
	}

	public static class Builder
	{
		final String _strAdUnitId;

		public Builder(String strAdUnitId)
		{
			_strAdUnitId = strAdUnitId;
		}

		public SdkConfiguration build()
		{
			return new SdkConfiguration(_strAdUnitId);
		}
	}
}
