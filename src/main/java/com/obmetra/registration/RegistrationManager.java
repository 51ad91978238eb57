package com.obmetra.registration;

import android.content.Context;

import com.obmetra.recreation.RecreationManager;

/**
 * The older name of RecreationManager, kept for its callers: the same registration, state and
 * listener.
 */
public class RegistrationManager extends RecreationManager
{
	static RegistrationManager g_regSingleton;

	RegistrationManager(Context ctx)
	{
		super(ctx);
	}

	public static synchronized RegistrationManager getSingleton(Context ctx)
	{
		if (g_regSingleton == null)
			g_regSingleton = new RegistrationManager(ctx);
		return g_regSingleton;
	}
}
