package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.inappbilling.InAppUpgradeEntry;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.ipcamviewerBasic.background.BackgroundService;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationListener;
import com.obmetra.recreation.RecreationManager;

/**
 * The paid state of the app and the way to the upgrade: Google Play's in-app purchase for copies
 * installed from it, else the PayPal page (which also takes a registration key).
 */
public class UpgradeUtils
{
	/** The request code of an upgrade started for a result (extra regChanged). */
	public static final int REQUEST_CODE_UPGRADE = 10;

	static final InAppUpgradeEntry[] CATALOG = {
		new InAppUpgradeEntry("upgrade", R.string.upgrade_item_name, InAppUpgradeEntry.Managed.MANAGED, true)
	};

	/** Paid through in-app billing, or registered by the registration server. */
	public static boolean isUpgraded(Context ctx)
	{
		return OneTimeUpgradeTracker.getSingleton(ctx).isUpgraded()
				|| RecreationManager.getSingleton(ctx).isRegistered();
	}

	/**
	 * Starts the upgrade screen; with a returnIntent it goes there when done, else the caller gets
	 * the result under REQUEST_CODE_UPGRADE.
	 */
	public static void startUpgradeActivity(Activity act, Intent returnIntent, String strTitle, String strUrl, RecreationListener regListener)
	{
		if (!useInApp(act)) {
			if (returnIntent != null)
				PaypalActivity.startActivity(act, returnIntent, strTitle, strUrl, regListener);
			else
				PaypalActivity.startActivity(act, REQUEST_CODE_UPGRADE, strTitle, strUrl, regListener);
		} else if (returnIntent != null) {
			act.startActivity(createInAppIntent(act, returnIntent, strTitle, strUrl, regListener));
		} else {
			OneTimeUpgradeActivity.startActivity(act, CATALOG, R.layout.onetimeupgrade, R.string.upgrade_description, REQUEST_CODE_UPGRADE);
			OneTimeUpgradeActivity.setUpgradeCallback(createPaypalFallback(null, strTitle, strUrl, regListener));
		}
	}

	/** The in-app upgrade screen; where billing is unavailable its other button opens the PayPal page. */
	public static Intent createInAppIntent(Activity act, Intent returnIntent, String strTitle, String strUrl, RecreationListener regListener)
	{
		Intent intent = OneTimeUpgradeActivity.createIntent(act, CATALOG, R.layout.onetimeupgrade, R.string.upgrade_description, returnIntent);
		OneTimeUpgradeActivity.setUpgradeCallback(createPaypalFallback(returnIntent, strTitle, strUrl, regListener));
		return intent;
	}

	static boolean useInApp(Context ctx)
	{
		return RecreationManager.isInstalledFromMarket(ctx)
				&& !OneTimeUpgradeTracker.getSingleton(ctx).isInappFailed()
				&& !BackgroundService.loadSettings(ctx).getDisableGoogleInApp();
	}

	static OneTimeUpgradeActivity.UpgradeAttemptCallback createPaypalFallback(final Intent returnIntent, final String strTitle,
			final String strUrl, final RecreationListener regListener)
	{
		return new OneTimeUpgradeActivity.UpgradeAttemptCallback() {
			public void notifyUpgradeNotAvailable(Activity act)
			{
				RecreationManager.g_bForcePaypal = true;
				PaypalActivity.startActivity(act, returnIntent, strTitle, strUrl, regListener);
				act.finish();
			}
		};
	}
}
