/*
 * Tests IabServiceClient against the stub BillingClient, whose purchases are unpaid unless
 * markNextPurchasePaid was called for the sku. start sets up AppActivity, waits for initCallback,
 * then queries three skus and waits for inventoryCallback, so a test must call it before buying or
 * reading prices. purchaseCallback arguments are sku, order id, token, receipt or error text, and
 * a restored flag. Owned purchases persist in the app's SharedPreferences, so a later activity's
 * restorePurchases finds an earlier purchase until it is consumed.
 */
package games.wn.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import example.NativeCalls;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IabServiceClientTest {
    private ActivityController<AppActivity> app;

    @Before
    public void setUp() {
        NativeCalls.clear();
    }

    private IabServiceClient start() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        NativeCalls.await("IabServiceClient.initCallback");
        IabServiceClient client = AppActivity._iabServiceClient;
        client.queryInventory(new String[] {"coins_small", "coins_large", "unknown"});
        NativeCalls.await("IabServiceClient.inventoryCallback");
        return client;
    }

    private Object[] buyPaid(IabServiceClient client, String sku) {
        BillingClient.markNextPurchasePaid(sku);
        client.purchase(sku, false);
        return NativeCalls.await("IabServiceClient.purchaseCallback");
    }

    @Test
    public void queryInventoryGivesStoreJsonOfKnownSkus() throws Exception {
        IabServiceClient client = start();
        JSONObject details = new JSONObject(client.getItemPrice("coins_large"));
        assertEquals("coins_large", details.getString("productId"));
        assertEquals(4990000, details.getLong("price_amount_micros"));
        // A sku absent from the catalogue answers an empty price string rather than throwing.
        assertEquals("", client.getItemPrice("unknown"));
        assertEquals("android", client.getStoreName());
    }

    @Test
    public void unpaidPurchaseReportsFailureToGame() {
        IabServiceClient client = start();
        // Both kinds report failure with an empty sku, an error text naming the sku and restored
        // false.
        for (boolean subs : new boolean[] {false, true}) {
            client.purchase("coins_small", subs);
            Object[] call = NativeCalls.await("IabServiceClient.purchaseCallback");
            assertEquals("", call[0]);
            assertTrue((String) call[3], ((String) call[3]).contains("coins_small"));
            assertEquals(false, call[4]);
        }
    }

    @Test
    public void paidPurchaseIsConsumedOnce() throws Exception {
        IabServiceClient client = start();
        Object[] call = buyPaid(client, "coins_small");
        assertEquals("coins_small", call[0]);
        String receipt = (String) call[3];
        // The receipt is a non-empty part, then '&', then the purchase JSON whose orderId and
        // purchaseToken must match arguments 1 and 2.
        JSONObject json = new JSONObject(receipt.substring(receipt.indexOf('&') + 1));
        assertEquals(json.getString("orderId"), call[1]);
        assertEquals(json.getString("purchaseToken"), call[2]);
        assertFalse(receipt.startsWith("&"));
        assertEquals(false, call[4]);

        client.consume("coins_small", (String) call[2]);
        Object[] consumed = NativeCalls.await("IabServiceClient.consumeCallback");
        assertEquals("coins_small", consumed[0]);
        assertEquals(call[1], consumed[1]);

        // Consuming the same token again gets no consumeCallback within 300 ms, since the purchase
        // is no longer owned.
        client.consume("coins_small", (String) call[2]);
        NativeCalls.settle(300);
        assertNull(NativeCalls.take("IabServiceClient.consumeCallback"));
    }

    @Test
    public void restoredPurchaseReachesGameAndCanBeConsumed() {
        Object[] bought = buyPaid(start(), "coins_large");
        // The old activity is destroyed before start() builds a new one, which must find the
        // purchase through restorePurchases.
        app.pause().stop().destroy();

        IabServiceClient client = start();
        client.restorePurchases();
        Object[] restored = NativeCalls.await("IabServiceClient.purchaseCallback");
        assertEquals("coins_large", restored[0]);
        assertEquals(bought[1], restored[1]);
        assertEquals(bought[3], restored[3]);
        assertEquals(true, restored[4]);

        client.consume("coins_large", (String) restored[2]);
        assertEquals(bought[1], NativeCalls.await("IabServiceClient.consumeCallback")[1]);
    }

    @Test
    public void destroyEndsTheStoreConnection() {
        IabServiceClient client = start();
        app.pause().stop().destroy();
        // After destroy the store connection is ended, so no inventoryCallback arrives within 300
        // ms.
        client.queryInventory(new String[] {"coins_small"});
        NativeCalls.settle(300);
        assertNull(NativeCalls.take("IabServiceClient.inventoryCallback"));
    }
}
