// Stand-in for the AppsFlyer SDK: attribution from the system property "appsflyer.campaign_id"
// (a campaign id: non-organic install; unset: organic), no network.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String CAMPAIGN_PROPERTY = "appsflyer.campaign_id";
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;

    private String devKey;
    private AppsFlyerConversionListener listener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        final AppsFlyerConversionListener target = listener;
        // Without a listener, this stub only logs and returns; the real SDK still reports the app
        // launch and only skips the conversion callbacks.
        if (target == null) {
            Log.w(TAG, "start without a conversion listener");
            return;
        }
        final boolean keyMissing = devKey == null || devKey.isEmpty();
        final Map<String, Object> data = new HashMap<>();
        String campaignId = System.getProperty(CAMPAIGN_PROPERTY);
        if (campaignId != null) {
            data.put("af_status", "Non-organic");
            data.put("campaign_id", campaignId);
        } else {
            data.put("af_status", "Organic");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (keyMissing) target.onConversionDataFail("No dev key");
                else target.onConversionDataSuccess(data);
            }
        });
    }
}
