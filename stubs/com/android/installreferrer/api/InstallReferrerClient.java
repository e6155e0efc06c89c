// Stand-in for the Play Install Referrer library: the referrer comes from the system property
// "installreferrer.referrer" (empty when unset), no Play Store.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static final String REFERRER_PROPERTY = "installreferrer.referrer";

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
    }

    public static final class Builder {
        Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private volatile boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub never contacts the Play Store and always reports OK on the main thread; the real
     * client can also report codes such as SERVICE_UNAVAILABLE or FEATURE_NOT_SUPPORTED.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) throw new RemoteException("Install Referrer service not connected");
        return new ReferrerDetails(System.getProperty(REFERRER_PROPERTY, ""));
    }
}
