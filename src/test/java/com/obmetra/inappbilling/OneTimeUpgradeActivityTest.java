/*
 * Opens the upgrade screen under Robolectric with no billing store present and checks that billing
 * is reported unavailable: the not-supported dialog, the tracker's failed flag, a disabled buy
 * button, and an app still not upgraded. The alternate button then leads to PaypalActivity and
 * finishes the screen.
 */
package com.obmetra.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.obmetra.ipcamviewerBasic.UpgradeUtils;
import com.obmetra.ipcamviewerBasic.WebCamViewerActivity;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OneTimeUpgradeActivityTest {
	@Test
	public void withoutAStoreBillingIsUnavailableAndTheAppStaysUnpaid() {
		// Drops the tracker singleton so that state left by an earlier test in the same process
		// does not decide isInappFailed.
		OneTimeUpgradeTracker.g_singleton = null;
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = UpgradeUtils.createInAppIntent(caller, new Intent(caller, WebCamViewerActivity.class), null,
				WebCamViewerActivity.UPGRADE_URL, RecreationManager.getSingleton(caller).getRegistrationListener());
		OneTimeUpgradeActivity upgrade = Robolectric.buildActivity(OneTimeUpgradeActivity.class, intent).setup().get();

		// The last alert dialog shown, here the one raised while the screen was set up.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upgrade.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		assertTrue(OneTimeUpgradeTracker.getSingleton(upgrade).isInappFailed());
		assertFalse(upgrade.findViewById(R.id.buy_button).isEnabled());
		assertFalse(UpgradeUtils.isUpgraded(upgrade));

		upgrade.findViewById(R.id.alternate_button).performClick();
		// getNextStartedActivity returns the intent the click started; Robolectric does not run
		// it.
		assertEquals(PaypalActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
		assertTrue(upgrade.isFinishing());
	}
}
