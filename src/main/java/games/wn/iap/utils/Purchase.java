/*
 * Built only through create, which keeps the store's JSON and signature verbatim and reads the
 * order id, product id and purchase token from the JSON. A parse failure is logged with the store
 * name and still yields a Purchase, with those three fields left null.
 */
package games.wn.iap.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase: its JSON and signature as the store gave them, and the fields read from the
 * JSON. A JSON that does not parse leaves the fields null.
 */
public class Purchase {
    private static final String TAG = "tslots Purchase";

    private final String mOriginalJson;
    private final String mSignature;
    private String mOrderId;
    private String mSku;
    private String mToken;

    private Purchase(String json, String signature) {
        mOriginalJson = json;
        mSignature = signature;
    }

    public static Purchase create(String json, String signature, String appstoreName) {
        Purchase purchase = new Purchase(json, signature);
        try {
            JSONObject o = new JSONObject(json);
            // The null fallback keeps a missing key null rather than an empty string, the same as
            // the parse-failure case.
            purchase.mOrderId = o.optString("orderId", null);
            // The sku is read from the productId key.
            purchase.mSku = o.optString("productId", null);
            purchase.mToken = o.optString("purchaseToken", null);
        } catch (JSONException e) {
            Log.e(TAG, appstoreName + " purchase JSON: " + e.getMessage());
        }
        return purchase;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
