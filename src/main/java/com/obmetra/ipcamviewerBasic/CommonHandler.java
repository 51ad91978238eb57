package com.obmetra.ipcamviewerBasic;

import android.os.Handler;

/**
 * A screen whose Handler takes the app-wide commands (recall a set, restart, launch a view, mass
 * actions, relay or preset of one camera) sent to whichever screen is showing.
 */
public interface CommonHandler
{
	public Handler getHandler();

	public static class CommonHandlerUtils
	{
		/** The first and last of the message codes shared by the screens' handlers. */
		static final int MSG_FIRST = 0x99990001;
		static final int MSG_LAST = 0x99990008;

		/** What a mass action (message 0x99990005) does on every camera; its ordinal is msg.arg1. */
		public enum MASS_ACTION_TYPE
		{
			EXTRA_LABEL,
			RELAY,
			PRESET_RECALL
		}

		/** Drops the shared commands still queued for a screen that stops. */
		public static void removeMessages(Handler handler)
		{
			for (int iWhat = MSG_FIRST; iWhat <= MSG_LAST; iWhat++)
				handler.removeMessages(iWhat);
		}
	}
}
