/*
 * Stand-in for Facebook's Audience Network ads SDK (com.facebook.ads.AudienceNetworkAds), which
 * isn't served by any registry. Initialising it reaches no network and serves no ad; it reports
 * that it is ready.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds
{
	public interface InitListener
	{
		void onInitialized(InitResult result);
	}

	public static class InitResult
	{
		final boolean _bSuccess;
		final String _strMessage;

		InitResult(boolean bSuccess, String strMessage)
		{
			_bSuccess = bSuccess;
			_strMessage = strMessage;
		}

		public boolean isSuccess()
		{
			return _bSuccess;
		}

		public String getMessage()
		{
			return _strMessage;
		}
	}

	public static class InitSettingsBuilder
	{
		InitListener _listener;

		public InitSettingsBuilder withInitListener(InitListener listener)
		{
			_listener = listener;
			return this;
		}

		public void initialize()
		{
			if (_listener != null)
				_listener.onInitialized(new InitResult(true, "stand-in: no ads are served"));
		}
	}

	public static InitSettingsBuilder buildInitSettings(Context ctx)
	{
		return new InitSettingsBuilder();
	}
}
