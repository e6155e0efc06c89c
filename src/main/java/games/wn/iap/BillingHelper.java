/*
 * Abstract billing contract that IabServiceClient drives: a subclass reports setup, inventory,
 * purchases and consumption through the four listener interfaces, each carrying an IabResult whose
 * isSuccess separates success from failure.
 */
package games.wn.iap;

import android.app.Activity;
import android.content.Intent;

import games.wn.iap.utils.IabResult;
import games.wn.iap.utils.Inventory;
import games.wn.iap.utils.Purchase;

import java.util.List;

/**
 * A store's billing helper, as IabServiceClient drives it. Every result arrives on one of the
 * listeners below.
 */
public abstract class BillingHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The argument order here is purchase then result, the reverse of the purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public abstract void startSetup(OnIabSetupFinishedListener listener);

    public abstract void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener);

    /**
     * requestCode lets the later activity result be matched when it comes back through
     * handleActivityResult.
     */
    public abstract void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener);

    public abstract void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener);

    public abstract void restorePurchases(Activity act, OnIabPurchaseFinishedListener listener);

    public abstract void consumeAsync(String sku, String token, OnConsumeFinishedListener listener);

    public abstract void destroy();

    public abstract String getConnectedAppstoreName();

    /**
     * Returns whether this helper claimed the result; AppActivity routes results to
     * IabServiceClient only after VK and PluginFB have declined them.
     */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
