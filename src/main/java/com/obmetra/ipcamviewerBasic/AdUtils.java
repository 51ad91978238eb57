/*
 * Sets up the ad SDKs and keeps one MoPubView shared by the whole process.
 * initializedMoPubOnStartup initializes MoPub with the unit id from getMoPubAdUnitId and starts
 * Audience Network, whose listener records success in g_bFacebookInitialized. getAdViewSingleton
 * creates and configures the shared view on its first call through setupMoPubAdView and limits how
 * often it calls loadAd. addAdViewToViewGroup and removeAdViewFromViewGroup then move that one
 * view between containers, tracking its current parent in _viewGroupLast, so getAdViewSingleton
 * has to run before a view is added. A reflective helper calls View.setLayerType only when that
 * method can be found.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AudienceNetworkAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MoPubView;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AdUtils
{
	static final String  ADMOB_KEYWORDS = "network camera dvr nvr ip cam web cam webcam security remote monitoring cctv vacation home baby business";

	static void setupAnalyticsIfNeeded(Context ctx)
	{}

	
	// ---------------------------------------------------------------------
	static boolean g_bFacebookInitialized = false;
	public static boolean isInitializedFacebook() {return g_bFacebookInitialized;}

	// ---------------------------------------------------------------------
    static String g_mopubAdUnitId = null;
	static String getMoPubAdUnitId(Context ctx)
	{
		// The decoded unit id is cached after the first call. When ApplicationUtils.isDebuggable(ctx) is
		// true, the debug id replaces the cached value on every call.
		if(g_mopubAdUnitId == null)
			g_mopubAdUnitId = EncodingUtils.decodeVar("_.-*RNiaxkZ3kMVxlbYS0NUktdZngLAkEON35fVRxSY31ZUhkIYig=");
		if(ApplicationUtils.isDebuggable(ctx))
		{
			g_mopubAdUnitId = "YOUR_MOPUB_DEBUG_AD_UNIT_ID";
		}
		return g_mopubAdUnitId;
	}
	public static void initializedMoPubOnStartup(Context ctx)
	{
		String strMoPubAdUnitId = getMoPubAdUnitId(ctx);

		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(strMoPubAdUnitId).build();
		// MoPub gets the same unit id that setupMoPubAdView later puts on the view, so both use
		// the debug id when the app is debuggable.
		MoPub.initializeSdk(ctx, sdkConfiguration, null);

		// Initialize the Audience Network SDK.
		AudienceNetworkAds
		.buildInitSettings(ctx)
		.withInitListener(new AudienceNetworkAds.InitListener()
		{
			@Override
			public void onInitialized(AudienceNetworkAds.InitResult result) {
				Log.d(AdUtils.class.getSimpleName(), "onInitialized: " + result.getMessage());
				// The flag stays false after a failed initialization, so isInitializedFacebook
				// reports false.
				if(result.isSuccess())
					g_bFacebookInitialized = true;
			}
		}).initialize();
	}
	public static boolean isInitializedMoPub()
	{
		boolean output = MoPub.isSdkInitialized();
		return output;
	}
    static void setupMoPubAdView(Context ctx, MoPubView adview)
    {
        setupAnalyticsIfNeeded(ctx);
            
        adview.setAdUnitId(getMoPubAdUnitId(ctx));
		adview.setKeywords("groupon:1,aff:1"); 

        HashMap<String, Object> localExtras = new HashMap<>();
        localExtras.put("keywords", AdUtils.ADMOB_KEYWORDS);
		// Test mode and the test device extra apply only when ApplicationUtils.isDebuggable(ctx) is true.
		if(ApplicationUtils.isDebuggable(ctx))
		{
			adview.setTesting(true);
			localExtras.put("testing", "YOUR_TEST_DEVICE_ID");
		}
        adview.setLocalExtras(localExtras);
    }
    
    
	// ---------------------------------------------------------------------------- 
	static MoPubView _gAdView = null;
	static long _lMillisLastLoadAd = 0L;
	/**
	 * Returns null until getAdViewSingleton has created the view; nothing is created here.
	 */
	public static MoPubView getAdViewWithoutCreation(Context ctx)
	{
		return _gAdView;
	}
	public static synchronized MoPubView getAdViewSingleton(Activity ctx)
	{
		if(_gAdView == null)
		{
			if(_gAdView == null)
			{
				_gAdView = new MoPubView(ctx);
				AdUtils.setupMoPubAdView(ctx, _gAdView);
			}
		}
		// reload the ad at most every 5 minutes
		if(System.currentTimeMillis() - _lMillisLastLoadAd > 300000L)
		{
			try
			{
				// On the first call _lMillisLastLoadAd is 0, so the difference is the whole
				// current epoch time, which is far above 300000, and the ad loads at once.
				_gAdView.loadAd();
				// The timestamp is set only after loadAd returns normally, so a call that throws
				// is retried on the next request instead of waiting five minutes.
				_lMillisLastLoadAd = System.currentTimeMillis();
			}
			catch(Exception ex){Log.e(AdUtils.class.getSimpleName(), "ad exception", ex);}
		}
		return _gAdView;
	}

	// the shared ad view is kept in one view group at a time; adding it to a new one detaches it from the previous one
	static ViewGroup _viewGroupLast = null;
	public static void addAdViewToViewGroup(ViewGroup vg, android.view.ViewGroup.LayoutParams layoutParams)
	{
		if(_viewGroupLast != null)
		{
			_viewGroupLast.removeView(AdUtils._gAdView);
		}
		// Expects _gAdView to exist already, which means getAdViewSingleton must have been called
		// first.
		vg.addView(AdUtils._gAdView, layoutParams);
		_viewGroupLast = vg;
		return;	
	}
	public static void removeAdViewFromViewGroup(ViewGroup vg)
	{
		vg.removeView(AdUtils._gAdView);
		// _viewGroupLast is cleared only when it is the group passed in; removing the view from
		// any other group keeps the tracked parent.
		if(_viewGroupLast == vg)
			_viewGroupLast = null;
		return;
	}

	// ----------------------------------------------------------------------------
	// View.setLayerType is looked up by reflection so that it is only called where it exists
	static Method g_methodSetLayerType;
	static boolean g_checkedSetLayerType;
	static Method getMethodSetLayerType()
	{
		// The lookup runs only once: if it fails, g_methodSetLayerType stays null and the lookup
		// is not tried again.
		if(!g_checkedSetLayerType)
		{
			g_checkedSetLayerType = true;
            try
            {
            	g_methodSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
            }
            catch (Exception ex)
            {
            }
		}
		return g_methodSetLayerType;
	}
	public static void setLayerType(View view, int layerType, Paint paint)
	{
		try
		{
            Method m = AdUtils.getMethodSetLayerType();
            // With no method found, the call is skipped, and any exception from invoke is ignored,
            // so the view keeps its current layer type.
            if(m != null)
            	m.invoke(view, layerType, paint);
		}
		catch (Exception ex){}
	}
}
