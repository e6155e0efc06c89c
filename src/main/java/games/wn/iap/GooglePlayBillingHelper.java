/*
 * Implements BillingHelper on the Google Play Billing Library and converts its callbacks into
 * IabResult, Purchase and Inventory objects from games.wn.iap.utils. startSetup must run first: it
 * builds the BillingClient with this object as purchase listener and connects, reporting back
 * through the setup listener. queryInventoryAsync fetches in-app SKU details into
 * skusWithSkuDetails, which launchPurchaseFlow and consumeAsync then read. Purchase results come
 * through onPurchasesUpdated, and owned purchases through restorePurchases. Both fill
 * purchasesOwned, where consumeAsync matches consumed tokens. Each operation keeps one listener
 * field, and the next call of that kind replaces it.
 */
package games.wn.iap;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.wn.iap.utils.IabResult;
import games.wn.iap.utils.Inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class GooglePlayBillingHelper extends BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    public static final String NAME_GOOGLE = "com.google.play";
    private static final String TAG = "tslots GPBH";

    /**
     * Null until startSetup. Other methods dereference it directly, so startSetup must come first.
     */
    private BillingClient billingClient;
    /**
     * Holds the list from the last successful onPurchasesUpdated or queryPurchases, and consumeAsync
     * finds purchases here by token.
     */
    public MutableLiveData<List<Purchase>> purchasesOwned = new MutableLiveData<>();

    /**
     * Used for launchBillingFlow in place of the Activity passed to the purchase methods.
     */
    private Activity activity;
    /**
     * Passed to BillingClient.newBuilder as its context.
     */
    private Application app;
    /**
     * Cleared after the first setup result, so a later onBillingSetupFinished call reports to no
     * one.
     */
    private OnIabSetupFinishedListener setupFinishedListener;
    private OnIabPurchaseFinishedListener purchaseFinishedListener;
    /**
     * One-shot: the OK branch of onSkuDetailsResponse calls it and then clears it. Other response
     * codes leave it set without calling it.
     */
    private QueryInventoryFinishedListener queryInventoryListener;
    /**
     * Set by restorePurchases and called once for each purchase that queryPurchases finds.
     */
    private OnIabPurchaseFinishedListener purchasesObtainedListener;
    /**
     * Maps each SKU id to its details. Each OK response replaces the whole map. It is written with
     * postValue, so getValue sees the new map only after the main thread runs the posted update.
     */
    private MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails =  new MutableLiveData<>();
    /**
     * Size of the last requested SKU list. It only feeds log messages and is reset to 0 after an
     * OK response.
     */
    private int expectedSkuDetailsCount;

    public GooglePlayBillingHelper(Activity activity, Application app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void startSetup(OnIabSetupFinishedListener listener) {
        Log.d(TAG, "INFO >> GooglePlayBillingHelper > startSetup");
        setupFinishedListener = listener;
        // This object becomes the PurchasesUpdatedListener, so purchase results reach
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A newly built client is not connected yet, so this normally starts the connection. The
        // result arrives in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Any non-OK code is reported as ERROR with a fixed message, and the library's code is not
        // passed on.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if(setupFinishedListener != null) {
                setupFinishedListener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.OK, debugMessage));
            }
        } else {
            if(setupFinishedListener !=null) {
                setupFinishedListener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Google Play not available"));
            }
        }
        this.setupFinishedListener = null;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged, with no reconnection, so later calls on the client may fail until
        // startSetup runs again.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onSkuDetailsResponse(final BillingResult billingResult,
                                     final List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Only OK updates the cache and answers the inventory listener. All other codes only log.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // A null list under OK is treated as zero SKUs: an empty map and an empty
                // Inventory, still reported as OK.
                if (skuDetailsList == null) {
                    skusWithSkuDetails.postValue(Collections.emptyMap());
                    if (null != queryInventoryListener) {
                        queryInventoryListener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.OK, ""), new Inventory());
                        queryInventoryListener = null;
                    }

                    Log.e(TAG, "onSkuDetailsResponse: "
                            + "Expected " + expectedSkuDetailsCount + ", "
                            + "Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                    expectedSkuDetailsCount = 0;
                } else {
                    Map<String, SkuDetails> newSkusDetailList = new HashMap<>();
                    // If a SKU appears twice, the later entry wins.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkusDetailList.put(skuDetails.getSku(), skuDetails);
                    }

                    skusWithSkuDetails.postValue(newSkusDetailList);

                    Inventory inv = new Inventory();

                    // Each entry is parsed again from its original JSON. An entry that fails to
                    // parse is left out of the Inventory but stays in the map, so it can still be
                    // purchased.
                    for(SkuDetails skuDetails : skuDetailsList){
                        games.wn.iap.utils.SkuDetails converted = null;
                        try {
                            converted = new games.wn.iap.utils.SkuDetails(skuDetails.getOriginalJson());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(converted != null){
                            inv.addSkuDetails(converted);
                        }
                    }

                    if (null != queryInventoryListener) {
                        queryInventoryListener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.OK, ""), inv);
                        queryInventoryListener = null;
                    }

                    int found = newSkusDetailList.size();
                    // For example, requesting 3 SKUs and getting 2 back logs an error. The call
                    // still succeeds with those 2.
                    if (found == expectedSkuDetailsCount) {
                        Log.i(TAG, "onSkuDetailsResponse: Found " + found + " SkuDetails");
                    } else {
                        Log.e(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + ", Found " + found + " SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                    }
                    expectedSkuDetailsCount = 0;
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }

    }

    /**
     * Reads owned in-app purchases synchronously and calls purchasesObtainedListener once per
     * purchase. An empty list produces no callback at all, while a null result or list is reported
     * as ERROR.
     */
    public void queryPurchases() {
            try {
                // Not-ready is only logged, and the query below still runs.
                if (!billingClient.isReady()) {
                    Log.e(TAG, "queryPurchases: BillingClient is not ready");
                }

                Log.d(TAG, "queryPurchases: SUBS");
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result == null) {
                    Log.i(TAG, "queryPurchases: null purchase result");
                    purchasesObtainedListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "queryPurchases: null purchase result"), null);
                } else {
                    if (result.getPurchasesList() == null) {
                        Log.i(TAG, "queryPurchases: null purchase list");
                        purchasesObtainedListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "queryPurchases: null purchase list"), null);
                    } else {

                        // Replaces the list that consumeAsync searches by token.
                        purchasesOwned.postValue(result.getPurchasesList());
                        for (Purchase purchase : result.getPurchasesList()) {
                            purchasesObtainedListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, ""), games.wn.iap.utils.Purchase.create(
                                    purchase.getOriginalJson(), purchase.getSignature(), getConnectedAppstoreName())
                            );

                        }
                    }
                }

            }catch (NullPointerException e){
                // A NullPointerException in here, for example when startSetup has not run or no
                // listener was set, is logged and swallowed without a callback.
                Log.e(TAG , "queryPurchases NPE: " + e.getMessage());
            }
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {

        // moreSkus must not be null because its size is read here. querySkuDetails is not used.
        Log.d(TAG, "INFO >> GooglePlayBillingHelper > queryInventoryAsync >" + moreSkus.size() + " items");
        expectedSkuDetailsCount = moreSkus.size();
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(moreSkus).setType(BillingClient.SkuType.INAPP);
        // Only one inventory listener is kept. A second call before the first response replaces
        // it, so the first response goes to the second listener and clears it.
        queryInventoryListener = listener;
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Codes not listed here, such as ERROR or SERVICE_DISCONNECTED, leave the switch without
        // calling the purchase listener.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A null list under OK is reported to the listener as ERROR, with the library's
                // debug message.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    purchaseFinishedListener.onIabPurchaseFinished(
                            new IabResult(
                                    BillingClient.BillingResponseCode.ERROR,
                                    debugMessage ),
                            null);
                } else {
                    purchasesOwned.postValue(purchases);
                    // One callback per purchase, each converted from the purchase's JSON and
                    // signature and tagged with the store name.
                    for (Purchase purchase : purchases) {
                        purchaseFinishedListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, ""), games.wn.iap.utils.Purchase.create(
                                purchase.getOriginalJson(), purchase.getSignature(), getConnectedAppstoreName())
                        );
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                purchaseFinishedListener.onIabPurchaseFinished(
                        new IabResult(
                                BillingClient.BillingResponseCode.USER_CANCELED,
                                debugMessage )
                        , null);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                purchaseFinishedListener.onIabPurchaseFinished(
                        new IabResult(
                                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                                debugMessage )
                        , null);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                purchaseFinishedListener.onIabPurchaseFinished(
                        new IabResult(
                                BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                debugMessage)
                        , null);
                break;
        }
    }

    @Override
    public void launchSubscriptionPurchaseFlow(Activity act, String sku,
            int requestCode, OnIabPurchaseFinishedListener listener) {
        // Uses the same path as in-app purchases, so the SKU must be among the details cached by
        // queryInventoryAsync, which queries the INAPP type.
        launchPurchaseFlow(act, sku, requestCode, listener);
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku,
            int requestCode, OnIabPurchaseFinishedListener listener) {
        // Stored before the lookup, so it stays the listener for later onPurchasesUpdated calls
        // even when this launch stops early.
        purchaseFinishedListener = listener;

        SkuDetails skuDetails = skusWithSkuDetails.getValue() != null ?
                skusWithSkuDetails.getValue().get(sku) : null;
        // When the SKU is not cached, for example before queryInventoryAsync's result has been
        // posted, the listener is not called.
        if (skuDetails == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The returned result is only logged. A failed launch reaches the listener only if the
        // library also calls onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this.activity, billingFlowParams);
        Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    @Override
    public void restorePurchases(Activity act, OnIabPurchaseFinishedListener listener) {
        // Must be set before queryPurchases, which calls this listener synchronously.
        purchasesObtainedListener = listener;
        queryPurchases();
    }

    @Override
    public void consumeAsync(final String sku, String token, final OnConsumeFinishedListener listener) {

        // The token picks the purchase to consume. The sku is used only for the cache check in the
        // response.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        ConsumeResponseListener consumeResponseListener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {

                        Log.d(TAG, "INFO >> GooglePlayBillingHelper > onConsumeResponse > token: " + token);
                        // On any non-OK response the listener is not called.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Like launchPurchaseFlow, this needs the SKU in the cached details
                            // and returns without a callback when it is missing.
                            SkuDetails skuDetails = skusWithSkuDetails.getValue() != null ?
                                    skusWithSkuDetails.getValue().get(sku) : null;
                            if (skuDetails == null) {
                                Log.e("Billing", "Could not find SkuDetails to make purchase.");
                                return;
                            }

                            // Find the owned purchase matching the consumed token
                            Purchase tempPurchase = null;
                            // Uses the latest list posted by onPurchasesUpdated or queryPurchases,
                            // so a token from a purchase not yet posted is not found.
                            List<Purchase> owned = purchasesOwned.getValue();
                            if (owned != null) {
                                for(Purchase purchase : owned){
                                    if(token.equals(purchase.getPurchaseToken())){
                                        tempPurchase = purchase;
                                        break;
                                    }
                                }
                            }

                            // When no owned purchase has the token, the listener is not called.
                            if(tempPurchase != null) {
                                listener.onConsumeFinished(
                                        games.wn.iap.utils.Purchase.create(
                                                tempPurchase.getOriginalJson(), tempPurchase.getSignature(), getConnectedAppstoreName()
                                        ),
                                        new IabResult(BillingClient.BillingResponseCode.OK, billingResult.getDebugMessage())
                                );

                                // Removed from the list held by purchasesOwned so the same token
                                // is not matched again.
                                owned.remove(tempPurchase);
                            }
                        }
                    }
                };

        // Asynchronous: the listener above runs when the library answers.
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    @Override
    public void destroy() {
        Log.d(TAG, "INFO >> GooglePlayBillingHelper > destroy");
        // Closes only a connected client. Per the log message, the client cannot be used again, so
        // a new startSetup is needed.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public String getConnectedAppstoreName() {
        // Stamped onto every converted Purchase as its store name.
        return NAME_GOOGLE;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Always false, because this library returns purchase results through onPurchasesUpdated
        // rather than activity results.
        return false;
    }

}
