// Stand-in for Firebase Analytics: each accepted call is logged with its values, nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Nothing is sent, and names and values go unchecked, while Firebase Analytics limits the length
 * and characters of names.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseAnalytics(app);
        return instance;
    }

    /** Made once per install and kept until resetAnalyticsData. */
    public String getFirebaseInstanceId() {
        String id = prefs.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("instance_id", id).apply();
        }
        return id;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("collection_enabled", enabled).apply();
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    /**
     * A null value is only logged here, while Firebase Analytics removes the property.
     */
    public void setUserProperty(String name, String value) {
        accept("setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        accept("setUserId " + id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        accept("setCurrentScreen " + screenName + " class=" + screenClass);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) values.append(' ').append(key).append('=').append(params.get(key));
        }
        accept("logEvent " + name + values);
    }

    /** Drops the instance id: a new one is made on the next read. */
    public void resetAnalyticsData() {
        prefs.edit().remove("instance_id").apply();
        Log.i(TAG, "resetAnalyticsData");
    }

    private void accept(String call) {
        if (!prefs.getBoolean("collection_enabled", true)) {
            Log.w(TAG, "collection disabled, dropped: " + call);
            return;
        }
        Log.i(TAG, call);
    }
}
