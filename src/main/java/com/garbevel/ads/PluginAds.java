/*
 * Bridges a native host to rewarded video ads on Android through static entry points that check
 * readiness, show an ad and switch ads on or off. initialize must run first: it stores the
 * activity and creates the network list, which setAvailableNetworks then fills with codes in
 * priority order. While ads are enabled, the readiness and show calls each start a worker thread
 * that walks that list, and the caller waits on a latch until the worker finishes. The Facebook
 * checks run on the UI thread and are awaited through a FutureTask, so a caller on the UI thread
 * would never be released. The single Facebook ad object is shared static state; it is loaded
 * lazily, discarded and reloaded after a failed load or a server reward check, and its load and
 * close events are passed to native callbacks.
 */
package com.garbevel.ads;

import android.app.Activity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * All state is static, so the class acts as one process-wide ad controller and is never
 * instantiated.
 */
public class PluginAds {

    //-------------------------------------------------------------------------

    private static final String TAG = "tslots PluginAds";

    //-------------------------------------------------------------------------
    private static final String UNITY_ADS_KEY = "YOUR_UNITY_GAME_ID";
    /**
     * Passed to the RewardedVideoAd constructor each time initFBRV builds a new ad.
     */
    private static final String FB_RV_AD_KEY = "YOUR_FB_PLACEMENT_ID";

    //-------------------------------------------------------------------------

    private static ArrayList<String> _networks = null;
    /**
     * Used both as the ad's context and to post the Facebook checks to the UI thread.
     */
    private static Activity _appActivity = null;
    /**
     * An empty id means showFBRVAds attaches no reward data.
     */
    private static String _userID = "";
    /**
     * While false, the readiness and show calls return false without looking at any network.
     */
    private static  boolean _enabled = false;

    /**
     * Null means no ad exists; the next Facebook readiness or show check then starts a new load.
     * It is replaced from UI-thread tasks and from listener callbacks.
     */
    private static RewardedVideoAd _rewardedVideoAd = null;

    //-------------------------------------------------------------------------

    public static void initialize(Activity activity) {
        Log.d(TAG, "initialize");
        _appActivity = activity;
        // Creates a fresh list, so calling initialize again drops any networks set earlier.
        _networks = new ArrayList<String>();
    }

    //-------------------------------------------------------------------------

    public static void destroy() {
        Log.d(TAG, "destroy");

        // The null check lets destroy be called repeatedly, and clearing the field lets a later
        // check build a new ad.
        if (_rewardedVideoAd != null) {
            _rewardedVideoAd.destroy();
            _rewardedVideoAd = null;
        }
    }

    //-------------------------------------------------------------------------

    public static boolean showRewardedVideoAds(String reward) {
        if (!_enabled) return false;

        Log.d(TAG, "showRewardedVideoAds");
        try {
            // A count of one lets the caller block until the worker has walked the whole network
            // list.
            final CountDownLatch doneSignal = new CountDownLatch(1);

            // A one-element array lets the anonymous Runnable write a result through a captured
            // final local.
            final boolean[] ready = new boolean[1];
            ready[0] = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first network in list order that reports ready is shown, and the
                        // loop stops; with ["un","fb"] and a loaded Facebook ad, "un" reports not
                        // ready, so the Facebook ad is shown.
                        for (String name : _networks) {
                            if (name.equals("un")) {
                                // Unity receives the reward lowercased; Facebook receives it
                                // unchanged.
                                if (isUnityAdsReady(reward.toLowerCase())) {
                                    ready[0] = showUnityAds(reward.toLowerCase());
                                    break;
                                }
                            } else if (name.equals("fb")) {
                                if (isFBRVAdsReady()) {
                                    ready[0] = showFBRVAds(reward);
                                    break;
                                }
                            }
                        }
                    } catch (Exception er) {
                        Log.e(TAG, "showRewardedVideoAds thread error");
                    }

                    // Placed after the try block so the caller is also released after a caught
                    // exception.
                    doneSignal.countDown();
                }
            }).start();

            // Blocks until the worker finishes, and the worker in turn waits for the UI thread, so
            // this must not be called on the UI thread.
            doneSignal.await();
            return ready[0];

        } catch (InterruptedException e) {
            return false;
        }
    }

    //-------------------------------------------------------------------------

    public static boolean setAvailableNetworks(String[] networks) {
        Log.d(TAG, "setAvailableNetworks");

        // Replaces the previous list rather than merging; codes are kept as given, duplicates
        // included.
        _networks.clear();
        _networks.addAll(Arrays.asList(networks));

        return true;
    }

    //-------------------------------------------------------------------------

    public static void setRewardedAdsEnabled(boolean enabled) {
        // Initialization runs only on a false-to-true change, so enabling twice in a row starts it
        // once.
        if (!_enabled && enabled) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initUnityAds();
                        } catch (Exception er) {
                            Log.e(TAG, "Cant init ads: " + er.getMessage());
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e(TAG, "Cant run thread to init ads: " + e.getMessage());
            }
        }

        // Disabling only sets the flag and leaves any loaded Facebook ad in place.
        _enabled = enabled;
    }

    //-------------------------------------------------------------------------
    // fb ads
    //-------------------------------------------------------------------------

    private static void initFBRV () {
        Log.d(TAG, "initFBRV");

        // Destroys any previous ad first, so only one instance is held at a time.
        if (_rewardedVideoAd != null) {
            _rewardedVideoAd.destroy();
            _rewardedVideoAd = null;
        }

        _rewardedVideoAd = new RewardedVideoAd(_appActivity, FB_RV_AD_KEY);

        S2SRewardedVideoAdListener rewardedVideoAdListener = new S2SRewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Rewarded video ad failed to load
                Log.e(TAG, "Rewarded video ad failed to load: " + adError.getErrorMessage());

                // Dropping the failed ad lets the next readiness check start a new load.
                if (_rewardedVideoAd != null) {
                    _rewardedVideoAd.destroy();
                    _rewardedVideoAd = null;
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Rewarded video ad is loaded and ready to be displayed
                Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");

                try {
                    // Reports readiness to the native side with an empty placement;
                    // UnsatisfiedLinkError is caught so the listener keeps working when the native
                    // method is not linked.
                    onRewardedVideoAdsReady("fb", "");
                } catch (UnsatisfiedLinkError er) {
                    Log.d(TAG, "onAdLoaded error: " + er.getMessage());
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Rewarded video ad clicked
                Log.d(TAG, "Rewarded video ad clicked!");

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Rewarded Video ad impression - the event will fire when the
                // video starts playing
                Log.d(TAG, "Rewarded video ad impression logged!");

            }

            @Override
            public void onRewardedVideoCompleted() {
                // Rewarded Video View Complete - the video has been played to the end.
                Log.d(TAG, "Rewarded video completed!");
            }

            @Override
            public void onRewardedVideoClosed() {
                // The Rewarded Video ad was closed - this can occur during the video
                // by closing the app, or closing the end card
                Log.d(TAG, "Rewarded video ad closed!");

                try {
                    // Tells the native side the ad is finished whenever it closes, whether or not
                    // the video played to the end.
                    onRewardedVideoAdsFinished("fb", "");
                } catch (UnsatisfiedLinkError er) {
                    Log.d(TAG, "onRewardedVideoClosed error: " + er.getMessage());
                }
            }

            @Override
            public void onRewardServerSuccess() {
                Log.d(TAG, "Rewarded video ad validated on server!");
                // After either server result, the shown ad is discarded and a fresh one is loaded
                // so a later check can find a ready ad.
                if (_rewardedVideoAd != null) {
                    _rewardedVideoAd.destroy();
                    _rewardedVideoAd = null;
                    initFBRV();
                }
            }

            @Override
            public void onRewardServerFailed() {
                Log.d(TAG, "Rewarded video ad validation failed!");
                if (_rewardedVideoAd != null) {
                    _rewardedVideoAd.destroy();
                    _rewardedVideoAd = null;
                    initFBRV();
                }
            }
        };

        // The listener is set before loadAd so the load result reaches it.
        _rewardedVideoAd.setAdListener(rewardedVideoAdListener);
        _rewardedVideoAd.loadAd();
    }

    /**
     * Runs the check-and-show step on the UI thread and blocks the calling thread until it has
     * run; the result is true only if an ad was loaded and show() returned true.
     */
    private static boolean showFBRVAds(final String reward) {
        Log.d(TAG, "showFBRVAds");

        final FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                if (_rewardedVideoAd != null && _rewardedVideoAd.isAdLoaded()) {
                    // Attaches the user id and reward string so the ad network can validate the
                    // reward on its server.
                    if (!_userID.isEmpty()) _rewardedVideoAd.setRewardData(new RewardData(_userID, reward));
                    return _rewardedVideoAd.show() ? 1 : 0;
                } else if (_rewardedVideoAd == null) {
                    // With no ad, a load is started and false is returned; an ad that exists but
                    // is still loading is left alone.
                    initFBRV();
                }
                return 0;
            }
        });

        _appActivity.runOnUiThread(task);
        try {
            // get waits until the UI thread has run the callable; a result of 1 becomes true.
            return 0 < task.get();
        } catch (Exception e) {
            Log.e(TAG, "showFBRVAds error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same UI-thread FutureTask pattern as showFBRVAds, including starting a load when no
     * ad exists.
     */
    private static boolean isFBRVAdsReady() {
        Log.d(TAG, "isFBRVAdsReady");

        final FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                if (_rewardedVideoAd != null && _rewardedVideoAd.isAdLoaded()) {
                    return 1;
                } else if (_rewardedVideoAd == null) {
                    initFBRV();
                }
                return 0;
            }
        });

        _appActivity.runOnUiThread(task);
        try {
            return 0 < task.get();
        } catch (Exception e) {
            Log.e(TAG, "isFBRVAdsReady error: " + e.getMessage());
            return false;
        }
    }

    //-------------------------------------------------------------------------
    // unity ads (stubs: no Unity ads are loaded or shown)
    //-------------------------------------------------------------------------

    private static void initUnityAds () {
        Log.d(TAG, "initUnityAds");
    }

    /**
     * Always returns false, so "un" entries never lead to a shown ad.
     */
    private static boolean showUnityAds(final String placement) {

        Log.d(TAG, "showUnityAds: " + placement.toLowerCase());

        return false;
    }

    /**
     * Always returns false, so "un" never counts as ready.
     */
    private static boolean isUnityAdsReady (String placement) {
        Log.d(TAG, "isUnityAdsReady: " + placement.toLowerCase());
        return false;
    }

    //-------------------------------------------------------------------------

    public static boolean isRewardedVideoAdsReady(String reward) {
        if (!_enabled) return false;

        try {
            final CountDownLatch doneSignal = new CountDownLatch(1);

            final boolean[] ready = new boolean[1];
            ready[0] = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (String name : _networks) {
                            if (name.equals("un")) {
                                // The OR short-circuits, so once any network is ready, later
                                // networks are not queried; with ["fb","un"] and a loaded Facebook
                                // ad, the Unity check is skipped.
                                ready[0] = ready[0] || isUnityAdsReady(reward);
                            } else if (name.equals("fb")) {
                                ready[0] = ready[0] || isFBRVAdsReady();
                            }
                        }
                    } catch (Exception er) {
                        Log.e(TAG, "isRewardedVideoAdsReady thread error");
                    }

                    doneSignal.countDown();
                }
            }).start();

            doneSignal.await();
            return ready[0];

        } catch (InterruptedException e) {
            return false;
        }
    }

    //-------------------------------------------------------------------------

    public static void setUserID(String userID) {
        Log.d(TAG, "setUserID: " + userID);
        // The id is replaced and logged only when it differs; the new value applies from the next
        // Facebook show.
        if (!_userID.equals(userID)) {
            _userID = userID;
            Log.d(TAG, "setUserID: set");
        }
    }

    //-------------------------------------------------------------------------

    public static native void onRewardedVideoAdsError(String serviceName, String unityAdsError);
    /**
     * These are implemented by the native host; the callers in the Facebook listener catch
     * UnsatisfiedLinkError.
     */
    public static native void onRewardedVideoAdsReady(String serviceName, String placement);
    public static native void onRewardedVideoAdsFinished(String serviceName, String placementID);

    //-------------------------------------------------------------------------
}
