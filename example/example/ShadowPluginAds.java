/*
 * Records PluginAds' native rewarded-video callbacks in NativeCalls as "PluginAds." plus the
 * method name, so tests can await readiness, errors and finished views without native code; the
 * service name is always the first recorded argument.
 */
package example;

import com.garbevel.ads.PluginAds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's rewarded-ads callbacks: each native call is recorded. */
@Implements(PluginAds.class)
public class ShadowPluginAds {
    @Implementation
    protected static void onRewardedVideoAdsError(String serviceName, String unityAdsError) {
        NativeCalls.record("PluginAds.onRewardedVideoAdsError", serviceName, unityAdsError);
    }

    /**
     * PluginAdsTest expects the service name "fb" and an empty placement here.
     */
    @Implementation
    protected static void onRewardedVideoAdsReady(String serviceName, String placement) {
        NativeCalls.record("PluginAds.onRewardedVideoAdsReady", serviceName, placement);
    }

    @Implementation
    protected static void onRewardedVideoAdsFinished(String serviceName, String placementID) {
        NativeCalls.record("PluginAds.onRewardedVideoAdsFinished", serviceName, placementID);
    }
}
