/*
 * Shows a full-screen ad view and, when it closes, starts the return intent left by
 * showInterstitialAd. That intent passes through IntentExtraUtils under one fixed key.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.mopub.mobileads.MoPubView;

/**
 * The full-screen ad that an unpaid matrix view shows after INTERSTITIAL_AT_MILLIS. It closes by
 * Back, or by itself when no ad is filled, and then goes to its return intent if it has one.
 */
public class InterstitialAdActivity extends Activity implements MoPubView.BannerAdListener
{
	/**
	 * 300000 ms, five minutes.
	 */
	public static final long INTERSTITIAL_AT_MILLIS = 300000L;
	static final String EXTRA_KEY_RETURN_INTENT = "interstitialReturnIntent";

	public static void showInterstitialAd(Activity act, Intent returnIntent)
	{
		// A later call overwrites this key, and the entry is never removed.
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		act.startActivity(new Intent(act, InterstitialAdActivity.class));
	}

	Intent _returnIntent;
	MoPubView _adView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);

		_adView = new MoPubView(this);
		AdUtils.setupMoPubAdView(this, _adView);
		_adView.setBannerAdListener(this);
		setContentView(_adView);
		_adView.loadAd();
	}

	@Override
	protected void onDestroy()
	{
		_adView.destroy();
		super.onDestroy();
	}

	/**
	 * A loaded ad stays until Back.
	 */
	public void onBannerLoaded(MoPubView banner)
	{
	}

	public void onBannerFailed(MoPubView banner, String strError)
	{
		// A failed ad closes at once, so the user goes straight on to the return intent.
		close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void close()
	{
		// With no return intent, finishing alone returns to the screen below.
		finish();
		if (_returnIntent != null)
			startActivity(_returnIntent);
	}
}
