/*
 * Tests ReferrerHelper when both referrer sources answer from system properties: the Google
 * install referrer string and the AppsFlyer campaign id. Starting AppActivity sends the chosen
 * campaign through onReferrerReceivedNative, with AppsFlyer's id taking precedence over Google's
 * utm_campaign. The first answer is saved in CONVERSION_PREFERENCES and reused at the next start
 * even when the sources then give other values. tearDown clears both properties so they don't leak
 * into other tests.
 */
package games.wn.analytics.referrer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import example.NativeCalls;

import games.wn.analytics.referrer.client.AppsFlyerClientWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerHelperTest {
    private static final String GOOGLE = "installreferrer.referrer";
    private static final String APPSFLYER = "appsflyer.campaign_id";

    @Before
    public void setUp() {
        NativeCalls.clear();
        // "%zz" cannot be URL-decoded, yet utm_campaign "summer%20sale" must still come out as
        // "summer sale".
        System.setProperty(GOOGLE, "utm_source=x&utm_term=%zz&utm_campaign=summer%20sale");
    }

    @After
    public void tearDown() {
        System.clearProperty(GOOGLE);
        System.clearProperty(APPSFLYER);
    }

    private static Object start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        return NativeCalls.await("AppActivity.onReferrerReceivedNative")[0];
    }

    @Test
    public void googleCampaignIsSavedAndRestoredAtNextStart() {
        assertEquals("summer sale", start());
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(ReferrerHelper.CONVERSION_PREFERENCES, 0);
        // Waits, up to 500 rounds, for both sources to be marked received before changing the
        // properties.
        for (int i = 0; i < 500 && !(saved.getBoolean("GOOGLE", false) && saved.getBoolean("APPSFLYER", false)); i++) NativeCalls.settle(10);

        System.setProperty(GOOGLE, "utm_campaign=other");
        System.setProperty(APPSFLYER, "c9");
        // The new "other" and "c9" values are ignored; the saved "summer sale" is answered again,
        // and only once, as the null take after settle(200) shows.
        assertEquals("summer sale", start());
        assertTrue(AppActivity._referrerHelper.isReferrersReceived());
        NativeCalls.settle(200);
        assertNull(NativeCalls.take("AppActivity.onReferrerReceivedNative"));
    }

    @Test
    public void appsFlyerCampaignWinsOverGoogle() {
        System.setProperty(APPSFLYER, "c42");
        assertEquals("c42", start());
    }

    @Test
    public void appsFlyerNullValueBeforeCampaignIdIsSkipped() {
        Map<String, Object> data = new LinkedHashMap<>();
        // LinkedHashMap keeps the null entry ahead of campaign_id, so iteration meets the null
        // value first.
        data.put("af_message", null);
        data.put("campaign_id", "c7");
        AppsFlyerClientWrapper client = new AppsFlyerClientWrapper(RuntimeEnvironment.getApplication(), null);
        client.getReferrerClient().onConversionDataSuccess(data);
        assertEquals("c7", client.getReferrer());
    }
}
