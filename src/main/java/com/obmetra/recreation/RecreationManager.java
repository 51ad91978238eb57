package com.obmetra.recreation;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.ipcamviewerBasic.Settings;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.UUID;

/**
 * The registration licence: a key or a payment counts only when the registration server answers
 * VALID for it, and the copy check (rec) may switch viewing off only on that server's answer.
 * The servers' addresses are PaypalActivity's hidden URLs.
 */
public class RecreationManager
{
	/** False when the registration server flagged this copy; the matrix view then drops its frames. */
	public static boolean _rec = true;
	/** Set when the in-app upgrade gave way to the PayPal page, so that page is the plain one. */
	public static boolean g_bForcePaypal;
	static boolean g_bFailedDoubleCheck;

	static final String PREFS_NAME = "Recreation";
	static final String KEY_REG_KEY = "regKey";
	static final String KEY_DEVICE_INSTANCE = "deviceInstance";
	static final int SERVER_TIMEOUT_MILLIS = 15000;

	static RecreationManager g_singleton;

	final Context _ctx;

	protected RecreationManager(Context ctx)
	{
		_ctx = ctx.getApplicationContext();
	}

	public static synchronized RecreationManager getSingleton(Context ctx)
	{
		if (g_singleton == null)
			g_singleton = new RecreationManager(ctx);
		return g_singleton;
	}

	static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** True when the registration server accepted a key or a payment on this install. */
	public boolean isRegistered()
	{
		return getPrefs(_ctx).getString(KEY_REG_KEY, null) != null;
	}

	public void eraseRegistration()
	{
		getPrefs(_ctx).edit().remove(KEY_REG_KEY).commit();
	}

	/** Blocks on the registration server: run it off the UI thread. */
	public RegKey.KEY_RESULT enterRegKey(String strKey)
	{
		return register(PaypalActivity.REG_KEY_CHECKSUM + "?k=" + EncodingUtils.urlEncode(strKey), strKey);
	}

	/** Registers the app when the server confirms the payment; the key kept is the transaction. */
	public RecreationListener getRegistrationListener()
	{
		return new RecreationListener() {
			public boolean notifyPayment(String strItemNumber, String strTransactionId)
			{
				String strUrl = PaypalActivity.REG_KEY_UP_URL + "?i=" + EncodingUtils.urlEncode(strItemNumber)
						+ "&t=" + EncodingUtils.urlEncode(strTransactionId);
				return register(strUrl, strTransactionId) == RegKey.KEY_RESULT.VALID;
			}
		};
	}

	RegKey.KEY_RESULT register(String strUrl, String strKey)
	{
		strUrl += "&z=" + EncodingUtils.urlEncode(getDeviceInstanceId(_ctx))
				+ "&v=" + EncodingUtils.urlEncode(Settings.getVersionNumber(_ctx));
		String strAnswer = askServer(strUrl);
		RegKey.KEY_RESULT result = RegKey.fromServerAnswer(strAnswer);
		if (result == RegKey.KEY_RESULT.VALID)
			getPrefs(_ctx).edit().putString(KEY_REG_KEY, strKey).commit();
		return result;
	}

	/**
	 * After iDelayMillis asks the registration server about this copy; an answer of "FAIL" clears
	 * _rec. No answer leaves it as it is.
	 */
	public void rec(final Context ctx, final int iDelayMillis, final String strVersion)
	{
		Thread thread = new Thread() {
			@Override
			public void run()
			{
				try {
					Thread.sleep(iDelayMillis);
				} catch (InterruptedException e) {
					return;
				}
				String strUrl = PaypalActivity.APP_CRACKED_URL + "?z=" + EncodingUtils.urlEncode(getDeviceInstanceId(ctx))
						+ "&v=" + EncodingUtils.urlEncode(strVersion)
						+ "&i=" + EncodingUtils.urlEncode(String.valueOf(getInstallerPackageName(ctx)));
				String strAnswer = askServer(strUrl);
				if (strAnswer != null && strAnswer.trim().equals("FAIL"))
					_rec = false;
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** The server's answer, or null when it isn't reached; an address still hidden is no URL and reaches nothing. */
	static String askServer(String strUrl)
	{
		if (!strUrl.startsWith("https://") && !strUrl.startsWith("http://"))
			return null;
		return WebCamUtils.loadWebCamTextManual(strUrl, getRegKeyU(), getRegKeyP(), SERVER_TIMEOUT_MILLIS);
	}

	/** True once the server revoked a key just accepted (PaypalActivity's acknowledgement). */
	public static boolean getFailedCheck()
	{
		return g_bFailedDoubleCheck;
	}

	public static void setFailedDoubleCheck(boolean bFailed)
	{
		g_bFailedDoubleCheck = bFailed;
	}

	public static boolean isInstalledFromMarket(Context ctx)
	{
		return Settings.isAm(ctx);
	}

	public static String getInstallerPackageName(Context ctx)
	{
		return Settings.getInstaller(ctx);
	}

	/** A random id made once per install and kept in the preferences. */
	public static synchronized String getDeviceInstanceId(Context ctx)
	{
		SharedPreferences prefs = getPrefs(ctx);
		String strId = prefs.getString(KEY_DEVICE_INSTANCE, null);
		if (strId == null) {
			strId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_INSTANCE, strId).commit();
		}
		return strId;
	}

	public static String getRegKeyU()
	{
		return EncodingUtils.decodeVar(PaypalActivity.REG_KEY_U_E);
	}

	public static String getRegKeyP()
	{
		return EncodingUtils.decodeVar(PaypalActivity.REG_KEY_P_E);
	}
}
