package com.obmetra.recreation;

import android.content.Context;

import com.obmetra.ipcamviewerBasic.Settings;

public class RecreationSettings
{
	/** Support mode: the same check as Settings.ll. */
	public static boolean ll(Context ctx)
	{
		return Settings.ll(ctx);
	}
}
