// Stand-in for Google Play Billing's BillingClient. The Play Store cannot be reached here: the
// catalogue is catalogue.json beside this file, owned purchases are kept in the app's
// SharedPreferences, and the store answers unpaid unless markNextPurchasePaid (a stand-in-only
// method, for tests) was called for the sku. Answers are posted to the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Set<String> paidSkus = new HashSet<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final SharedPreferences owned;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.owned = context.getSharedPreferences("billing_stand_in_purchases", Context.MODE_PRIVATE);
    }

    /** Stand-in only: the next purchase flow of this sku is paid. */
    public static void markNextPurchasePaid(String sku) {
        synchronized (paidSkus) {
            paidSkus.add(sku);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing, build() throws IllegalArgumentException when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks here, while the library's build() also throws
         * IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the next main-Looper turn; the library binds to the Play Store service
     * and can answer an error or later report a disconnection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * Only clears ready; answers already posted to the main Looper still run.
     */
    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; ready && i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (params.skus.contains(product.getString("productId")) && product.getString("type").equals(params.type)) {
                    found.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        final BillingResult result = new BillingResult(code, code == BillingResponseCode.OK ? "" : "catalogue unavailable");
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
            }
        });
    }

    /**
     * Shows no purchase screen and ignores activity; an unpaid sku answers USER_CANCELED through
     * the listener, though the call itself returns OK, whereas the library's flow lets the user
     * decide.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String sku = params.skuDetails.getSku();
        boolean paid;
        synchronized (paidSkus) {
            paid = paidSkus.remove(sku);
        }
        BillingResult result;
        List<Purchase> purchases = null;
        try {
            if (paid) {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + Math.abs(UUID.randomUUID().getMostSignificantBits()))
                        .put("packageName", context.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString());
                Purchase purchase = new Purchase(json.toString(), sign(json.toString()));
                owned.edit().putString(purchase.getPurchaseToken(), purchase.getOriginalJson()).apply();
                purchases = new ArrayList<>();
                purchases.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase of " + sku);
            }
        } catch (JSONException e) {
            result = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
        }
        final BillingResult update = result;
        final List<Purchase> updated = purchases;
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(update, updated);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        for (Object json : owned.getAll().values()) {
            try {
                purchases.add(new Purchase((String) json, sign((String) json)));
            } catch (JSONException e) {
                return new Purchase.PurchasesResult(null);
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final boolean wasOwned = ready && owned.contains(params.purchaseToken);
        if (wasOwned) {
            owned.edit().remove(params.purchaseToken).apply();
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(wasOwned ? new BillingResult(BillingResponseCode.OK, "")
                        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
            }
        });
    }

    /**
     * The signature is a Base64 SHA-256 digest of the JSON, not the RSA signature Google Play
     * makes with the app's license key, so verifying it against the app's public key fails.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
