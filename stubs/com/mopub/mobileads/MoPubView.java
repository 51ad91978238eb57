/*
 * Stand-in for the MoPub ads SDK's banner view (com.mopub.mobileads.MoPubView). It shows no ad:
 * the view stays empty, and each load tells its listener that no ad was filled.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class MoPubView extends FrameLayout
{
	public interface BannerAdListener
	{
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, String strError);
	}

	String _strAdUnitId;
	String _strKeywords;
	boolean _bTesting;
	Map<String, Object> _localExtras;
	BannerAdListener _listener;

	public MoPubView(Context ctx)
	{
		super(ctx);
	}

	public void setAdUnitId(String strAdUnitId)
	{
		_strAdUnitId = strAdUnitId;
	}

	public void setKeywords(String strKeywords)
	{
		_strKeywords = strKeywords;
	}

	public void setTesting(boolean bTesting)
	{
		_bTesting = bTesting;
	}

	public void setLocalExtras(Map<String, Object> localExtras)
	{
		_localExtras = localExtras;
	}

	public void setBannerAdListener(BannerAdListener listener)
	{
		_listener = listener;
	}

	/** Ends the view: its listener hears nothing more. */
	public void destroy()
	{
		_listener = null;
	}

	/** No ad network here: the listener hears "no fill" on the main thread. */
	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				if (_listener != null)
					_listener.onBannerFailed(MoPubView.this, "NO_FILL");
			}
		});
	}
}
