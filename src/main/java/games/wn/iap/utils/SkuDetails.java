/*
 * Parses one store product JSON at construction and throws JSONException if the text is malformed
 * or has no productId. A missing price becomes an empty string, and getJson returns the raw text
 * unchanged.
 */
package games.wn.iap.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product, parsed from the store's JSON, which is kept whole for native code.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mJson = json;
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getJson() {
        return mJson;
    }
}
