// Stand-in for Firebase Cloud Messaging: topic subscriptions, recorded and logged, no network.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Contacts no server and returns nothing, while the real call returns a Task.
     */
    public void subscribeToTopic(String topic) {
        if (topics.add(topic)) Log.d(TAG, "subscribeToTopic " + topic + ", topics " + topics);
        else Log.d(TAG, "subscribeToTopic " + topic + " again, topics " + topics);
    }
}
