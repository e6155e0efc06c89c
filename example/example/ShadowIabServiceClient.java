/*
 * Stands in for IabServiceClient's native callbacks under Robolectric, recording each in
 * NativeCalls as "IabServiceClient." plus the method name, with the arguments in declaration
 * order, so billing flows can be awaited by name.
 */
package example;

import games.wn.iap.IabServiceClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's billing callbacks: each native call is recorded. */
@Implements(IabServiceClient.class)
public class ShadowIabServiceClient {
    @Implementation
    protected static void initCallback() {
        NativeCalls.record("IabServiceClient.initCallback");
    }

    @Implementation
    protected static void inventoryCallback() {
        NativeCalls.record("IabServiceClient.inventoryCallback");
    }

    /**
     * obtainResult is recorded boxed as a Boolean after the four strings.
     */
    @Implementation
    protected static void purchaseCallback(String sku, String orderId, String purchaseToken, String receipt, boolean obtainResult) {
        NativeCalls.record("IabServiceClient.purchaseCallback", sku, orderId, purchaseToken, receipt, obtainResult);
    }

    @Implementation
    protected static void consumeCallback(String sku, String orderId) {
        NativeCalls.record("IabServiceClient.consumeCallback", sku, orderId);
    }
}
