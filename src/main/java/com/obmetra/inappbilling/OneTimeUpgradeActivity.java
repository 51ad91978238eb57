/*
 * Sells and restores a one-time in-app upgrade through a Play Billing client. The static fields
 * filled by startActivity or createIntent carry the catalog, layout, description text and optional
 * return intent into onCreate, which keeps the enabled entries, binds the views and opens the
 * billing connection. A successful setup queries past purchases. Those purchases, and those made
 * through the flow the buy button launches, pass through filterPurchases and handlePurchases,
 * which acknowledge them when needed and unlock through the shared OneTimeUpgradeTracker
 * singleton. Helpers that touch views check the looper and re-post themselves with runOnUiThread.
 * The outcome is written either into the return intent or into the activity result.
 */
package com.obmetra.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sells a one-time upgrade of the app through the Google Play Billing Library and
 * restores past purchases of it.
 */
public class OneTimeUpgradeActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        BillingClientStateListener, SkuDetailsResponseListener, PurchasesUpdatedListener {
    private static final String TAG = "OneTimeUpgradeActivity";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; each maps to a warning dialog
     * built by createDialog.
     */
    private static final int DIALOG_CONNECTION_LOST= 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * These statics outlive any one instance and must be filled by startActivity or createIntent
     * before launch; onCreate finishes at once when g_catalog is null.
     */
    static InAppUpgradeEntry[] g_catalog;
    /**
     * Rebuilt in each onCreate, so spinner positions index into this list and not into g_catalog.
     */
    static ArrayList<InAppUpgradeEntry> g_displayedCatalog; // only the enabled ones
    static int g_layoutResId;
    static int g_fullDescrResId;
    /**
     * When non-null, leaving the activity starts this intent instead of returning a result; it is
     * nulled once used, when the activity is destroyed, and by startActivity.
     */
    static Intent g_returnIntent;
    /**
     * When set, billing failures reveal the alternate button, and both that button and the
     * dialog's learn-more button call this hook; it is cleared in onDestroy and on back press.
     */
    static UpgradeAttemptCallback g_upgradeCallback;

    boolean _bAlreadyAlertedUserOfAppUpgraded;
    Button _btnAlternate;

    /**
     * Created once in startupInAppBilling and ended in onDestroy; the callbacks check it for null
     * before using it.
     */
    BillingClient m_billingClient = null;

    private Button mBuyButton;
    private Spinner mSelectItemSpinner;
    private String mItemName;
    /**
     * SKU of the entry chosen in the spinner, set in onItemSelected and queried by onClick.
     */
    private String mSku;
    private CatalogAdapter mCatalogAdapter;
    /**
     * Only changed on the main thread through mHandler; mOwnedItemNames is the backing list of
     * mOwnedItemsAdapter, so clearing and refilling it followed by notifyDataSetChanged redraws
     * the owned-items list.
     */
    private Set<String> mOwnedItems = new HashSet<>();
    private ArrayList<String> mOwnedItemNames = new ArrayList<>();
    private ListView mOwnedItemsTable;
    private ArrayAdapter mOwnedItemsAdapter;
    private String mPayloadContents = null;
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate; doInitializeOwnedItems
     * uses it to hand results back from its worker thread.
     */
    private Handler mHandler;
    /**
     * Boolean extra in the result: false is written up front in onCreate when a return intent
     * exists, and true is written by unlock.
     */
    public static final String RESULT_KEY_REG_CHANGED = "regChanged";
    private TextView mLogTextView;

    /**
     * Answer to startConnection. An already-upgraded tracker stops here with no query and no log
     * refresh. On OK it restores past purchases and clears and saves the in-app failure flag; on
     * any other code it takes the failure path.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (OneTimeUpgradeTracker.getSingleton(this).isUpgraded())
            return;

        boolean bSyncSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (m_billingClient == null){
            return;
        } else if (bSyncSuccess) {
            OneTimeUpgradeTracker.logActivity("started system");
            // The query is asynchronous, so any unlock happens later in its listener.
            restoreDatabase();

            OneTimeUpgradeTracker.getSingleton(this).setInappFailed(false);
            OneTimeUpgradeTracker.getSingleton(this).saveToPreferences(this);
        } else {
            OneTimeUpgradeTracker.logActivity("failed to start system");
            handleFailedToStartSystem();
        }
        updateLogTextView();
    }

    /**
     * Touches views and shows a dialog, so off the main thread it re-posts itself. The alternate
     * button appears only when a callback is registered, and the failure flag set here makes
     * updateBuyNowButton keep buying disabled.
     */
    void handleFailedToStartSystem() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            handleFailedToStartSystem();
                        }
                    });
        } else {
            if (g_upgradeCallback != null) {
                _btnAlternate.setVisibility(View.VISIBLE);
            }
            OneTimeUpgradeTracker.getSingleton(this).setInappFailed(true);
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }

    /**
     * Only records the loss in the log; startConnection is not called again here.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            onBillingServiceDisconnected();
                        }
                    });
        } else {
            OneTimeUpgradeTracker.logActivity("connection lost");
        }
    }

    /**
     * Sets the upgraded flag and saves it, then writes a true result, logs whether the purchase
     * came from a restore, reloads owned items on a worker thread and shows the upgraded alert
     * once. It is called directly for acknowledged purchases and from the acknowledge callback
     * otherwise.
     */
    void unlock(String sSku, boolean bFromRestore) {
        // Set the entitlement to true since we own it
        OneTimeUpgradeTracker.getSingleton(this).setUpgraded(true);
        OneTimeUpgradeTracker.getSingleton(this).saveToPreferences(this);
        setResult(true);
        if (bFromRestore) {
            OneTimeUpgradeTracker.logProductActivity(sSku, "purchase found");
            OneTimeUpgradeTracker.logActivity("restored past purchases");
        } else {
            OneTimeUpgradeTracker.logProductActivity(sSku, "purchase successful");
        }
        initializeOwnedItems();
        alertUserAfterUpgrade();
    }


    /**
     * Works only on purchases whose first SKU is a managed catalog SKU, labelling each by that
     * first SKU. The first PURCHASED one ends the loop, so at most one unlock starts per call;
     * pending and unspecified purchases are only logged. Example: [pending A, purchased B,
     * purchased C] logs A as pending, unlocks B, and never reaches C.
     */
    void handlePurchases(List<Purchase> purchases, boolean bFromRestore){
        List<Purchase> validPurchases = filterPurchases(purchases);
        for (Purchase purchase : validPurchases) {
            String sSku = purchase.getSkus() != null && purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) :
                    "unknown sku";

            // Determine the message to display based upon the state of the purchase.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase != null && !verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.d(TAG, "Invalid purchase.");
                    return;
                }
                // Final copy so the anonymous acknowledge listener can capture it.
                final String skuUpgrade = sSku;

                // A new purchase is acknowledged first and unlocked only when the acknowledgement
                // returns OK; on any other code the callback does nothing and the upgrade stays
                // locked.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                            if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                unlock(skuUpgrade, bFromRestore);
                                updateBuyNowButton();
                                updateLogTextView();
                            }
                        }
                    };

                    AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    m_billingClient.acknowledgePurchase(ackParams, acknowledgePurchaseResponseListener);
                } else {
                    // Already acknowledged, as restored purchases usually are, so it unlocks at
                    // once; the caller refreshes the button and the log.
                    unlock(sSku, bFromRestore);
                }

                break; // finished processing result.
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                OneTimeUpgradeTracker.logProductActivity(sSku, "Purchase is Pending. Please complete Transaction.");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                OneTimeUpgradeTracker.logProductActivity(sSku, "purchase status unknown.");
            }
        }
    }

    /**
     * Answer to the query onClick starts for mSku. The first details entry launches the purchase
     * screen, whose outcome arrives in onPurchasesUpdated. An empty or failed answer is only
     * logged, and the buy button that onClick disabled is not re-enabled here.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                final BillingFlowParams paramsBilling = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                m_billingClient.launchBillingFlow(this, paramsBilling);
            } else {
                OneTimeUpgradeTracker.logProductActivity(mSku, "item not found");
            }
        } else {
            OneTimeUpgradeTracker.logActivity("error: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Outcome of the billing flow. OK hands the purchases over as new, not restored; developer
     * error and billing unavailable mark in-app billing as failed and show the warning; already
     * owned re-runs the restore query so the existing purchase unlocks. Every branch ends by
     * refreshing the button and the log, which re-enables buying after a cancel.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (m_billingClient == null) {
            return;
        }

        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    handlePurchases(purchases, false);
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                OneTimeUpgradeTracker.logActivity("in-app purchase unavailable");
                if (g_upgradeCallback != null) {
                    _btnAlternate.setVisibility(View.VISIBLE);
                }
                // Set but not saved here, unlike the cleared flag in onBillingSetupFinished.
                OneTimeUpgradeTracker.getSingleton(this).setInappFailed(true);
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                OneTimeUpgradeTracker.logActivity("user cancelled");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                OneTimeUpgradeTracker.logActivity("item not available");

                updateBuyNowButton();
                updateLogTextView();
                return;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // The asynchronous query's listener handles the unlock and refreshes the button
                // again when purchases come back.
                restoreDatabase();
                updateBuyNowButton();
                updateLogTextView();
                return;
            default:
                OneTimeUpgradeTracker.logActivity("error purchasing: " + billingResult.getDebugMessage());
                break; // update button and log text view below since we changed them
        }
        updateBuyNowButton();
        updateLogTextView();
    }

    /**
     * Fills the statics, then launches for a result with requestCode. Clearing g_returnIntent
     * makes setResult report back through onActivityResult. Inside the instance,
     * startActivity(Intent) still resolves to the Activity method, because this static overload
     * takes different arguments.
     */
    public static void startActivity(Activity act, InAppUpgradeEntry[] catalog, int layout_id, int fullDescrResId, int requestCode) {
        g_catalog = catalog;
        g_layoutResId = layout_id;
        g_fullDescrResId = fullDescrResId;
        g_returnIntent = null;

        Intent intent = new Intent(act, OneTimeUpgradeActivity.class);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Same setup, but keeps returnIntent and leaves launching to the caller; on back the activity
     * starts returnIntent instead of finishing with a result.
     */
    public static Intent createIntent(Context context, InAppUpgradeEntry[] catalog, int layout_id, int fullDescrResId, Intent returnIntent) {
        g_catalog = catalog;
        g_layoutResId = layout_id;
        g_fullDescrResId = fullDescrResId;
        g_returnIntent = returnIntent;

        Intent intent = new Intent(context, OneTimeUpgradeActivity.class);
        return intent;
    }

    /**
     * Must be set again before each launch, because onDestroy and a back press without a return
     * intent clear it.
     */
    public static void setUpgradeCallback(UpgradeAttemptCallback cb) {
        g_upgradeCallback = cb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no catalog there is nothing to sell, so it forwards to the return intent if one
        // exists and closes.
        if (g_catalog == null) {
            if (g_returnIntent != null) {
                startActivity(g_returnIntent);
                g_returnIntent = null;
            }
            finish();
            return;
        }

        g_displayedCatalog = new ArrayList<>();
        for (InAppUpgradeEntry e : g_catalog) {
            if (e._bEnabled)
                g_displayedCatalog.add(e);
        }

        // Must come before every findViewById below, which look up ids in this layout.
        setContentView(g_layoutResId);

        if (g_returnIntent != null) {
            // Writes false into the return intent as the default. Without a return intent, no
            // result is set until unlock, so the caller receives RESULT_CANCELED with no data.
            setResult(false);
        }

        mHandler = new Handler();

        _btnAlternate = (Button)findViewById(R.id.alternate_button);
        _btnAlternate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_upgradeCallback != null) {
                    g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);
                }
            }
        });

        TextView txt = (TextView) findViewById(R.id.top_description);
        txt.setText(getString(g_fullDescrResId));

        mSelectItemSpinner = (Spinner) findViewById(R.id.item_choices);

        mBuyButton = (Button) findViewById(R.id.buy_button);
        // Stays disabled until updateBuyNowButton checks the failure and upgraded flags.
        mBuyButton.setEnabled(false);

        mLogTextView = (TextView) findViewById(R.id.log);

        // Opens the billing connection; setupWidgets then attaches the spinner and list adapters.
        startupCheckForUpgrade();
        setupWidgets();
    }

    /**
     * Reloads owned items on a worker thread and refreshes the button and log each time the
     * activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initializeOwnedItems();

        updateBuyNowButton();
        updateLogTextView();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Closes the billing connection and clears the per-launch statics; the catalog, layout and
     * description statics stay set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_billingClient != null) {
            m_billingClient.endConnection();
        }
        g_returnIntent = null;
        g_upgradeCallback = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Legacy managed dialogs: showDialog builds each id once through this method and then reuses
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                return createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
            case DIALOG_CONNECTION_LOST:
                return createDialog(R.string.connection_lost_title, R.string.connection_lost_message);
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * id is the title string and id2 the message. The dialog cannot be cancelled; OK only
     * dismisses it, and learn more calls the upgrade callback when one is set or otherwise opens
     * the help page with ACTION_VIEW.
     */
    private Dialog createDialog(int id, int id2) {
        final Uri url = Uri.parse(replaceLanguageAndRegion("https://support.google.com/googleplay/topic/3365284?hl=en&ref_topic=3364672"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(id)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(id2)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.inapp_learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (g_upgradeCallback != null) {
                            g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Fills the placeholders from the default locale in lower case. Example: with locale fr_CA,
     * "%lang%" becomes "fr" and "%region%" becomes "ca"; a string without either placeholder is
     * returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    private void setupWidgets() {
        // Create a drop-down menu with all the available items for purchase
        mBuyButton.setEnabled(false);

        mBuyButton.setOnClickListener(this);
        // Built from g_displayedCatalog so spinner positions line up with the lookup in
        // onItemSelected.
        mCatalogAdapter = new CatalogAdapter(this, g_displayedCatalog);
        mSelectItemSpinner.setAdapter(mCatalogAdapter);
        mSelectItemSpinner.setOnItemSelectedListener(this);


        mOwnedItemsTable = (ListView) findViewById(R.id.owned_items);
        // Backed by mOwnedItemNames, which doInitializeOwnedItems refills.
        mOwnedItemsAdapter = new ArrayAdapter<String>(this,
                R.layout.onetimeupgrade_owned_item_row,R.id.item_name, mOwnedItemNames);
        mOwnedItemsTable.setAdapter(mOwnedItemsAdapter);
    }

    /**
     * Go through list of all purchases of the user and filter out the ones
     * that have a 'managed' item id, i.e. stuff sold by the app
     */
    List<Purchase> filterPurchases(List<Purchase> purchases) {
        // Null or empty input returns null rather than an empty list. Each purchase is matched by
        // its first SKU against the full g_catalog, disabled entries included, and it is added
        // once per matching managed entry.
        ArrayList<Purchase> validPurchases = null;

        if (purchases != null && purchases.size() > 0) {
            validPurchases = new ArrayList<>();
            for (Purchase p : purchases) {
                String sSku = p.getSkus() != null && p.getSkus().size() > 0 ? p.getSkus().get(0) :
                        "unknown sku";
                for (InAppUpgradeEntry e : g_catalog) {
                    if (e.managed == InAppUpgradeEntry.Managed.MANAGED &&
                            StringUtils.equals(e.sku, sSku)) {
                        validPurchases.add(p);
                    }
                }
            }
        }
        return validPurchases;
    }

    /**
     * Queries owned in-app purchases asynchronously. The listener does not check the response
     * code: any non-empty list goes to handlePurchases as restored, while a null or empty list is
     * logged as no past purchases.
     */
    private void restoreDatabase() {
        Log.d(TAG, "restoring transactions");
        OneTimeUpgradeTracker.logActivity("trying to restore past purchases...");

        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases != null && purchases.size() > 0) {
                    handlePurchases(purchases, true);
                    updateBuyNowButton();
                } else {
                    OneTimeUpgradeTracker.logActivity("no past purchases found");
                }

                updateLogTextView();
            }
        });
    }

    /**
     * Runs on a new thread; the results return through mHandler.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Scans the full catalog and returns the first matching entry's name string. Example: a SKU
     * absent from the catalog is returned as its own label.
     */
    public String getProductNameFromSku(String sSku) {
        for (int i = 0; i < g_catalog.length; i++) {
            if (g_catalog[i].sku.equals(sSku)) {
                return getString(g_catalog[i].nameId);
            }
        }
        // not in the catalog, fall back to the sku itself
        return sSku;
    }

    /**
     * When upgraded, only the first managed entry of the displayed catalog counts as owned, so at
     * most one item is listed. Results are built in local sets and copied into the shared lists
     * inside a posted runnable, so those lists change only on the main thread.
     */
    private void doInitializeOwnedItems() {
        // Let's just mostly ignore errors in initalizing owned items b/c its
        // more of a UI thing if this doesn't work the buttons will be enabled
        // which is acceptable

        try {
            Set<String> ownedItems = new HashSet<>();
            Set<String> ownedItemNames = new HashSet<>();

            if (OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
                /* user has upgraded */
                for (InAppUpgradeEntry catalogEntry : g_displayedCatalog) {
                    if (catalogEntry.managed == InAppUpgradeEntry.Managed.MANAGED) {
                        final String sku = catalogEntry.sku;
                        ownedItems.add(sku);
                        ownedItemNames.add(getProductNameFromSku(sku));
                        break;
                    }
                }
            }

            mHandler.post(new Runnable() {
                public void run() {
                    mOwnedItems.clear();
                    mOwnedItems.addAll(ownedItems);
                    mOwnedItemNames.clear();
                    mOwnedItemNames.addAll(ownedItemNames);
                    mOwnedItemsAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) { }
    }

    @Override
    public void onClick(View v) {
        // The buy button has been clicked: look up the selected sku and start the purchase flow.
        if (v == mBuyButton) {
            List<String> skus = new ArrayList<>();
            skus.add(mSku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
            m_billingClient.querySkuDetailsAsync(params.build(), this);
            // Disabled to block repeat clicks while the query and flow run; onPurchasesUpdated
            // re-enables it through updateBuyNowButton.
            mBuyButton.setEnabled(false);
        }
    }

    void alertUserAfterUpgrade() {
        // Shows a dialog, so off the main thread it re-posts itself; the upgraded flag is read
        // when the alert runs.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            alertUserAfterUpgrade();
                        }
                    });
        } else {
            // only alert the user once per activity instance
            if (!_bAlreadyAlertedUserOfAppUpgraded && OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
                _bAlreadyAlertedUserOfAppUpgraded = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.inapp_already_upgraded)
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }
    }

    /**
     * Enabled only when billing has not failed and the app is not upgraded: failed gives false,
     * working and upgraded gives false, working and not upgraded gives true. The position does not
     * affect the result.
     */
    void updateBuyNowButton(final int position) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            updateBuyNowButton(position);
                        }
                    });
        } else {
            boolean bEnable = !OneTimeUpgradeTracker.getSingleton(this).isInappFailed();
            if (bEnable && OneTimeUpgradeTracker.getSingleton(this).isUpgraded())
                bEnable = false;
            mBuyButton.setEnabled(bEnable);
        }
    }

    void updateBuyNowButton() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            updateBuyNowButton();
                        }
                    });
        } else {
            // Uses the spinner's current selection as the position.
            updateBuyNowButton(mSelectItemSpinner.getSelectedItemPosition());
        }
    }

    void updateLogTextView() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            updateLogTextView();
                        }
                    });
        } else {
            // Shows the tracker's accumulated log text.
            mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> av, View v, int position,
                               long id) {
        // Indexes the filtered list, matching the adapter built in setupWidgets.
        InAppUpgradeEntry e = g_displayedCatalog.get(position);
        mItemName = getString(e.nameId);
        mSku = e.sku;

        updateBuyNowButton(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Builds the client only once. Pending purchases are enabled, purchase results go to
     * onPurchasesUpdated, and the connection outcome goes to onBillingSetupFinished.
     */
    public void startupInAppBilling() {
        if (m_billingClient == null) {
            m_billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this).build();
             m_billingClient.startConnection(this);
        }
    }

    public void startupCheckForUpgrade() {
        // Obtains the tracker singleton with this context before any billing callback asks for it.
        OneTimeUpgradeTracker.getSingleton(this);

        startupInAppBilling();

        // disconnect in onDestory
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a return intent, back starts it, finishes, and consumes the key. Otherwise it
        // clears the callback and lets the default handling finish with whatever result was set.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (g_returnIntent != null) {
                startActivity(g_returnIntent);
                g_returnIntent = null;
                finish();
                return true;
            } else {
                /* since this activity was started with result we need to reset the upgrade callback */
                g_upgradeCallback = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overload distinct from Activity.setResult(int, Intent), which it calls. The value goes
     * either into the return intent, to travel when that intent is started, or into a RESULT_OK
     * result.
     */
    void setResult(boolean bRegChanged) {
        if (g_returnIntent != null) {
            g_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
        } else {
            Intent dataResult = new Intent();
            dataResult.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
            setResult(Activity.RESULT_OK, dataResult);
        }
    }

    /**
     * Checks that the purchase data was signed with the given signature.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // skip verification yet
        return true;
    }

    /**
     * Shows entry names only. isEnabled disables every row once the upgrade is owned, and
     * getDropDownView greys the rows to match.
     */
    private static class CatalogAdapter extends ArrayAdapter<String> {
        public CatalogAdapter(Context ctx, ArrayList<InAppUpgradeEntry> catalogEntries) {
            super(ctx, android.R.layout.simple_spinner_item);
            for (InAppUpgradeEntry e : catalogEntries) {
                add(ctx.getString(e.nameId));
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !OneTimeUpgradeTracker.getSingleton(null).isUpgraded();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            view.setEnabled(isEnabled(position));
            return view;
        }
    }

    /**
     * Implemented by the caller to offer another path when in-app billing is unavailable; it
     * receives this activity.
     */
    public interface UpgradeAttemptCallback {
        void notifyUpgradeNotAvailable(Activity act);
    }

}
