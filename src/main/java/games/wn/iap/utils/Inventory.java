/*
 * Indexes SkuDetails by sku in a HashMap; adding a second details with the same sku replaces the
 * first, and getSkuDetails returns null for an unknown sku.
 */
package games.wn.iap.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details a query found, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
