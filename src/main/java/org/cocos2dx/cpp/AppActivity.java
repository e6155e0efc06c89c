/*
 * onCreate creates every plug-in and helper, publishes them in static fields that native code
 * reads, and activity results are routed to VK, then Facebook, then billing. Referrer handling
 * branches: if ReferrerHelper already holds every referrer, it goes to native code at once;
 * otherwise AppsFlyer starts with the helper's AppsFlyer client as its conversion listener, so the
 * referrer arrives later through the listener. onDestroy releases ads and billing before the
 * framework teardown.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.garbevel.ads.PluginAds;
import com.garbevel.fb.PluginFB;
import com.garbevel.vk.PluginVK;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import games.wn.analytics.CrashHelper;
import games.wn.analytics.FacebookAnalytics;
import games.wn.analytics.Firebase;
import games.wn.analytics.referrer.ReferrerHelper;
import games.wn.iap.IabServiceClient;

/**
 * The launcher activity: starts every plug-in and keeps the helpers the game's native side reaches
 * through the static fields below.
 */
public class AppActivity extends Activity {
    private static final String TAG = "tslots AppActivity";
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Set in onCreate and read from native code; a later onCreate replaces them.
     */
    public static Firebase _firebase = null;
    public static FacebookAnalytics _facebookAnalytics = null;
    public static IabServiceClient _iabServiceClient = null;
    public static ReferrerHelper _referrerHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashHelper.init(this);
        PluginFB.init(this);
        PluginVK.init(this);
        PluginAds.initialize(this);

        _firebase = new Firebase(this);
        _facebookAnalytics = new FacebookAnalytics(this);
        // initIab runs right after construction, so billing setup begins during onCreate;
        // onActivityResult and onDestroy both dereference this field.
        _iabServiceClient = new IabServiceClient(this);
        _iabServiceClient.initIab();

        _referrerHelper = new ReferrerHelper();
        // The listener forwards each received referrer straight to native code.
        _referrerHelper.init(this, new ReferrerHelper.ReferrerReceivedListener() {
            @Override
            public void onReferrerReceived(String referrer) {
                onReferrerReceivedNative(referrer);
            }
        });
        if (_referrerHelper.isReferrersReceived()) {
            // Every provider was restored, so no provider calls back: hand the referrer on here.
            try {
                onReferrerReceivedNative(_referrerHelper.getReferrer());
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "onReferrerReceived cpp library not loaded: " + e.getMessage());
            }
        } else {
            // The cast requires the APPSFLYER provider's referrer client to implement
            // AppsFlyerConversionListener, or a ClassCastException ends onCreate.
            AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, (AppsFlyerConversionListener) _referrerHelper
                    .getClient(ReferrerHelper.ReferrerProvider.APPSFLYER).getReferrerClient(), getApplicationContext());
            AppsFlyerLib.getInstance().start(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VK sees the result first; its callback passes the token with code 0 on success, or a
        // null token with the failure code.
        boolean handled = VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken token) {
                PluginVK.onLogin(token, 0);
            }

            @Override
            public void onLoginFailed(int errorCode) {
                PluginVK.onLogin(null, errorCode);
            }
        });
        // Short-circuit order: PluginFB runs only if VK declined, and billing only if both
        // declined; billing's return value is ignored.
        if (!handled && !PluginFB.onActivityResult(requestCode, resultCode, data)) {
            _iabServiceClient.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped notification's payload reaches the game through getIntent().
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        PluginAds.destroy();
        _iabServiceClient.destroy();
        super.onDestroy();
    }

    /**
     * Implemented in native code: receives the install referrer once every provider has answered.
     */
    public static native void onReferrerReceivedNative(String referrer);
}
