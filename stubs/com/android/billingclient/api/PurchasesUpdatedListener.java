// Stand-in for Google Play Billing's PurchasesUpdatedListener (the Play Store cannot be reached here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
