// Stand-in for Google Play Billing's ConsumeResponseListener (the Play Store cannot be reached here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
