// Stand-in for Facebook Audience Network: a rewarded video ad that loads and shows at once, no network.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd implements Ad {
    private static final String TAG = "AudienceNetwork";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private S2SRewardedVideoAdListener listener;
    private RewardData rewardData;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(S2SRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void setRewardData(RewardData rewardData) {
        this.rewardData = rewardData;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd() {
        Log.d(TAG, "loadAd " + placementId);
        final RewardedVideoAd ad = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(ad, new AdError("No placement id"));
                } else {
                    loaded = true;
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    /** Plays the loaded ad once; its events go to the listener set when it was shown. */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        final RewardData reward = rewardData;
        final S2SRewardedVideoAdListener shown = listener;
        Log.d(TAG, "show " + placementId + (reward == null ? " without reward data"
                : " userID=" + reward.userID + " currency=" + reward.currency));
        final RewardedVideoAd ad = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shown == null) return;
                // onAdClicked is never called by this stub.
                shown.onLoggingImpression(ad);
                shown.onRewardedVideoCompleted();
                // Here server success only needs reward data to be set; the real network waits for
                // the app's server to validate the reward.
                if (reward != null) shown.onRewardServerSuccess();
                else shown.onRewardServerFailed();
                shown.onRewardedVideoClosed();
            }
        });
        return true;
    }

    public void destroy() {
        Log.d(TAG, "destroy " + placementId);
        listener = null;
        loaded = false;
    }
}
