/*
 * Wraps a billing helper so native code can drive in-app purchases through a fixed sequence of
 * calls. initIab must run first: it builds the helper, and once the asynchronous setup succeeds it
 * records readiness and fires the native initCallback. queryInventory then caches the returned
 * Inventory for getItemPrice and fires inventoryCallback. purchase, restorePurchases and consume
 * report back through the listener fields, which turn each Purchase into plain strings for the
 * native purchaseCallback and consumeCallback. The hosting activity must forward its activity
 * results to handleActivityResult so purchase flows can finish.
 */
package games.wn.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import games.wn.iap.utils.IabResult;
import games.wn.iap.utils.Inventory;
import games.wn.iap.utils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

public final class IabServiceClient {
	// Debug tag, for logging
    private static final String TAG = "tslots IabServiceClient";

    // Request code used for purchase flows.
    private static final int RC_CODE = 12121;
    private static final String HUAWEI_APPLICATION_ID = "games.wn.treasureslots.huawei";

    /**
     * Null until initIab runs; queryInventory, restorePurchases, purchase, consume and destroy do
     * nothing while it is null, but handleActivityResult uses it without a check.
     */
    private BillingHelper _helper;
    /**
     * Written only by initIab and queryInventory, and read only inside queryInventory.
     */
    private ArrayList<String> _skus;

    private final Activity _appActivity;
    /**
     * Set only from the setup listener, so it stays false until the asynchronous setup completes,
     * and it is false again after a failed setup.
     */
    private boolean _initialized;
    /**
     * Holds the most recent successful inventory query; a failed query leaves the previous value
     * in place.
     */
    private Inventory _inventory;

    public IabServiceClient(Activity activity)
    {
        _appActivity = activity;
    }

    public void initIab()
    {
        Log.d(TAG, "Calling initIab.");

        InAppConfig.init();

        _skus = new ArrayList<String>();

        _helper = IabHelperFactory.createHelper(_appActivity);
        Log.d(TAG, "Starting IAB setup.");
        // Setup finishes asynchronously and initCallback fires only on success, so native code
        // should wait for it before querying or purchasing.
        _helper.startSetup(new BillingHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup IAB finished.");

                if (!result.isSuccess())
                {
                    _initialized = false;
                    Log.e(TAG, "Problem setting up in-app billing: " + result);

                    return;
                }
                else
                {
                    _initialized = true;

                    initCallback();
                }
            }
        });
    }

    public void queryInventory(String[] skus)
    {
        Log.d(TAG, "queryInventory " + skus.length + " skus");
        // A mutable copy of the caller's array; the helper later gets its own copy, so nothing the
        // helper does to its list can change _skus.
        final ArrayList<String> list = new ArrayList<String>(Arrays.asList(skus));

        _skus = list;

        if (_helper != null)
        {
            // Exceptions thrown here are only logged and are not reported to native code.
            try {
                if (list != null) {
                    Log.d(TAG, "queryInventory for " + _skus.size() + " skus");
                } else
                    Log.d(TAG, "queryInventory for null skus");
                _helper.queryInventoryAsync(true, new ArrayList<String>(_skus), _gotInventoryListener);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Query inventory exception!");
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void restorePurchases()
    {
        Log.d(TAG, "restorePurchases");
        if (_helper != null)
        {
            _helper.restorePurchases(_appActivity, _purchaseObtained);
        }
    }
    public boolean isIabInitialized()
    {
        return _initialized;
    }

    /**
     * Uses the helper's reported store when a helper exists. Without one, it looks at the
     * installer package first and then at the application package suffix, and falls back to
     * "android". The final step renames two raw identifiers; for example, a helper reporting
     * "com.google.play" yields "android".
     */
    public String getStoreName()
    {
        String result = "android";

        if (_helper != null)
        {
            Log.d(TAG, "getStoreName: " + _helper.getConnectedAppstoreName());
            result = _helper.getConnectedAppstoreName();
        }
        else
        {
            Context appContext = _appActivity.getApplicationContext();
            PackageManager manager = appContext.getPackageManager();
            String appPackage = appContext.getPackageName();
            String installer = manager.getInstallerPackageName(appPackage);
            Log.d(TAG, "getStoreName (mHelper null): package " + appPackage);
            Log.d(TAG, "getStoreName (mHelper null): installer " + installer);
            // getInstallerPackageName returns null when the installer is unknown, so the null
            // check comes before the comparison.
            if (installer != null && installer.equals("com.amazon.venezia"))
                result = "com.amazon.apps";
            else {
                // Check for Huawei
                if (appPackage.endsWith(".huawei")) {
                    result = "huawei";
                    Log.d(TAG, "getStoreName (mHelper null): setting shop: " + result);
                }
            }
        }

        if (result.equals("com.amazon.apps"))
            return "fireos";
        else if (result.equals("com.google.play"))
            return "android";
        else
            return result;
    }

    /**
     * subs picks the subscription flow over the one-time flow; both use RC_CODE and report to
     * _purchaseFinishedListener, and nothing happens before initIab has created the helper.
     */
    public void purchase(String sku, boolean subs)
    {
        Log.d(TAG, "purchase " + sku);
        try {
            if (_helper != null) {
                if (subs)
                    _helper.launchSubscriptionPurchaseFlow(_appActivity, sku, RC_CODE, _purchaseFinishedListener);
                else
                    _helper.launchPurchaseFlow(_appActivity, sku, RC_CODE, _purchaseFinishedListener);
            }
        } catch (IllegalStateException e)
        {
            Log.e(TAG, "IllegalStateException in purchase: " + e.getMessage());
        }
    }

    public void consume(final String sku, final String orderId)
    {
        Log.d(TAG, "consume " + sku + " with orderID " + orderId);

        if (_helper != null)
        {
            _helper.consumeAsync(sku, orderId, _consumeFinishedListener);
        }
    }

    /**
     * Returns the full details JSON rather than just the price. It returns an empty string when no
     * inventory has loaded or the inventory lacks the sku, so callers should treat "" as unknown.
     */
    public String getItemPrice(String sku)
    {
        Log.d(TAG, "getItemPrice " + sku);

        if (_inventory != null)
        {
            if (_inventory.hasDetails(sku))
            {
                Log.d(TAG, "getItemPrice " + sku + ":" + _inventory.getSkuDetails(sku).getPrice());

                return _inventory.getSkuDetails(sku).getJson();
            }
            else
            {
                Log.d(TAG, "getItemPrice " + sku + " no details");
            }
        }
        else
        {
            Log.d(TAG, "getItemPrice inventory null");
        }

        return "";
    }

    public void destroy()
    {
        if (_helper != null)
        {
            _helper.destroy();
        }
    }

    /**
     * Returns whatever the helper reports, and requires initIab to have run because _helper is
     * used here without a null check.
     */
    public boolean handleActivityResult(final  int requestCode, final int resultCode, final Intent data)
    {
        return _helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the receipt string. A store name of "com.amazon.apps" gives the raw JSON alone. Any
     * other store name gives the signature and the JSON joined by "&", with each replaced by ""
     * when null. For example, signature "abc" and JSON "{}" give "abc&{}", and two nulls give "&".
     */
    private String getPurchaseJson(Purchase purchase)
    {
        String result;
        if (getStoreName().equals("com.amazon.apps")) {
            result = purchase.getOriginalJson();
        }
        else {
            result = purchase.getSignature() == null ? "" : purchase.getSignature();
            result += "&";
            result += (purchase.getOriginalJson() != null ? purchase.getOriginalJson() : "");
        }
        return result;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final BillingHelper.QueryInventoryFinishedListener _gotInventoryListener = new BillingHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.v(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure())
            {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Stored before inventoryCallback, so getItemPrice calls made from native code during
            // that callback already see the new inventory.
            _inventory = inventory;

            Log.d(TAG, "store name: " + _helper.getConnectedAppstoreName());

            inventoryCallback();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    private final BillingHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new BillingHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failure sends an empty sku, order id and token, with the result text in the
            // receipt slot, so native code can spot a failure by the empty sku.
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                purchaseCallback("", "", "", result.toString(), false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            logPurchaseData(purchase);

            String orderId = (purchase.getOrderId() == null) ? "" : purchase.getOrderId();
            // The final false marks a fresh purchase; the restore listener passes true for the
            // same fields.
            purchaseCallback(purchase.getSku(), orderId, (purchase.getToken() != null) ? purchase.getToken() : "", getPurchaseJson(purchase), false);

            Log.d(TAG, "SKU: " + purchase.getSku());
        }
    };

    // Callback for purchases obtained when restoring
    private final BillingHelper.OnIabPurchaseFinishedListener _purchaseObtained = new BillingHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.v(TAG, "Purchase obtain finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.e(TAG, "Error obtain purchasing: " + result);
                // Has the same failure shape as a purchase, but is flagged true as a restore
                // result.
                purchaseCallback("", "", "", result.toString(), true);
                return;
            }

            Log.d(TAG, "Purchase obtain successful.");

            logPurchaseData(purchase);

            String orderId = (purchase.getOrderId() == null) ? "" : purchase.getOrderId();
            purchaseCallback(purchase.getSku(), orderId, (purchase.getToken() != null) ? purchase.getToken() : "", getPurchaseJson(purchase), true);

            Log.d(TAG, "SKU: " + purchase.getSku());
        }
    };

    // Called when consumption is complete
    private final BillingHelper.OnConsumeFinishedListener _consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // A failed consumption is only logged, so native code gets no consumeCallback for it.
            if (result.isSuccess())
            {
                Log.d(TAG, "Consumption successful. Provisioning.");
                consumeCallback((purchase.getSku() == null) ? "" : purchase.getSku(),
                                                (purchase.getOrderId() != null) ? purchase.getOrderId() : "");
            }
            else
            {
                Log.e(TAG, "Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * These are implemented in native code and are the only path by which the listeners' results
     * reach the native side.
     */
    public native static void initCallback();
    public native static void inventoryCallback();
    public native static void purchaseCallback(String sku, String orderId, String purchaseToken, String receipt, boolean obtainResult);
    public native static void consumeCallback(String sku, String orderId);

    private void logPurchaseData(final Purchase purchase) {
    }
}
