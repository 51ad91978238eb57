package com.obmetra.androidutils;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class ViewUtils {
	static public boolean hasPermanentMenuKey(Context ctx) {
		return ViewConfiguration.get(ctx).hasPermanentMenuKey();
	}

	/**
	 * The old zoom buttons of a WebView, looked up by reflection because newer platforms dropped
	 * getZoomControls(); null where there are none.
	 */
	static public View WebViewGetZoomControls(WebView webView) {
		try {
			Method m = WebView.class.getMethod("getZoomControls");
			return (View) m.invoke(webView);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the view's RelativeLayout params with the top margin moved down by iAmount (dp, or
	 * pixels when bAmountInPixels; negative moves up). The caller sets the result on the view.
	 */
	static public RelativeLayout.LayoutParams moveDownRelativeLayoutMarginTop(Context ctx, View view, int iAmount, boolean bAmountInPixels) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		RelativeLayout.LayoutParams params;
		if (lp instanceof RelativeLayout.LayoutParams) {
			params = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) lp);
		}
		else if (lp instanceof ViewGroup.MarginLayoutParams) {
			params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		}
		else if (lp != null) {
			params = new RelativeLayout.LayoutParams(lp);
		}
		else {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int iPixels = bAmountInPixels ? iAmount : Math.round(iAmount * ctx.getResources().getDisplayMetrics().density);
		params.topMargin += iPixels;
		return params;
	}

	static public void setSystemUiVisibility(View view, int iFlags) {
		view.setSystemUiVisibility(iFlags);
	}
}
