/*
 * Stand-in for the MoPub ads SDK's entry class (com.mopub.common.MoPub), which isn't served by any
 * registry. It only records that the app initialised it; no ad network is reached.
 */
package com.mopub.common;

import android.content.Context;

public class MoPub
{
	public interface SdkInitializationListener
	{
		void onInitializationFinished();
	}

	static volatile boolean g_bInitialized;

	public static void initializeSdk(Context ctx, SdkConfiguration configuration, SdkInitializationListener listener)
	{
		g_bInitialized = true;
		if (listener != null)
			listener.onInitializationFinished();
	}

	public static boolean isSdkInitialized()
	{
		return g_bInitialized;
	}
}
