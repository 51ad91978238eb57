/*
 * Follows the upgrade flow from UpgradeUtils.startUpgradeActivity into PaypalActivity, and checks
 * that a registration key typed on its page is not accepted when no key server is available. The
 * test reads the link behind the page's Enter anchor from the bundled paypal.html and hands it to
 * the WebView's client as a navigation. It then fills in the dialog that appears and waits for the
 * checking thread. It expects a server-unavailable message and no upgrade, with
 * RecreationManager._rec true.
 */
package com.obmetra.recreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.R;
import com.obmetra.ipcamviewerBasic.UpgradeUtils;
import com.obmetra.ipcamviewerBasic.WebCamViewerActivity;
import com.obmetra.webcamdrivers.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaypalActivityTest {
	@Test
	public void registrationKeyEnteredOnThePageIsNotAccepted() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradeUtils.startUpgradeActivity(caller, new Intent(caller, WebCamViewerActivity.class), null,
				WebCamViewerActivity.UPGRADE_URL, RecreationManager.getSingleton(caller).getRegistrationListener());
		// Under Robolectric the upgrade call only records the intent, so the activity is built
		// from that recorded intent.
		Intent started = shadowOf(caller).getNextStartedActivity();
		PaypalActivity paypal = Robolectric.buildActivity(PaypalActivity.class, started).setup().get();

		WebView web = paypal.findViewById(R.id.web_content);
		String strPage = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/paypal.html", strPage);
		String strHtml = ResourceUtils.readAsStringFromInputStream(paypal.getAssets().open("paypal.html"));
		// The link is whatever text lies between the anchor's href and the Enter label in the
		// asset.
		String strLink = StringUtils.getValueBetween(strHtml, "<a href=\"", "\">Enter");
		// The link is resolved against the loaded page's URL; a true return means the app handles
		// the navigation itself instead of the WebView loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strPage.replace("paypal.html", strLink)));

		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) question.findViewById(R.id.input)).setText("ABCD 1234 EFGH");
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first idle runs the click's queued work, join waits for the key-checking thread, and
		// the second idle runs what that thread queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		paypal._threadChecking.join();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(paypal.getString(R.string.enter_regkey_server_not_available), shadowOf(answer).getMessage().toString());
		assertFalse(UpgradeUtils.isUpgraded(paypal));
		assertTrue(RecreationManager._rec);
	}
}
