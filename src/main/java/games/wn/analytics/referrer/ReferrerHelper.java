/*
 * Collects install referrers from the AppsFlyer and Google providers, caches each one in the
 * "ConversionData" SharedPreferences, and reports one referrer to a listener once every requested
 * provider has answered. init stores the listener and provider set and loads cached values, so
 * providers known from earlier runs count as received. It then builds a client wrapper per
 * provider and, on a background thread, starts only those still missing. Each wrapper calls back
 * onReferrerReceived, which records and saves the value and, when all are in, passes getReferrer
 * to the listener, preferring a non-empty AppsFlyer value over Google. If every provider is
 * restored from cache, no client starts and the listener is not called during init.
 */
package games.wn.analytics.referrer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import games.wn.analytics.referrer.client.AppsFlyerClientWrapper;
import games.wn.analytics.referrer.client.GoogleClientWrapper;
import games.wn.analytics.referrer.client.ReferrerClientWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReferrerHelper implements ReferrerClientWrapper.ReferrerReceivedListener {

    private static final String TAG = "ReferrerHelper";
    /**
     * Each provider is stored as a boolean under its name, for example "GOOGLE", and its referrer
     * under that name plus this suffix, for example "GOOGLE_ref".
     */
    private static final String REFERRER_SAVE_POSTFIX = "_ref";
    public static final String CONVERSION_PREFERENCES = "ConversionData";

    public enum ReferrerProvider {
        APPSFLYER, GOOGLE
    }

    public interface ReferrerReceivedListener {
        void onReferrerReceived(String referrer);
    }

    private SharedPreferences _conversionData = null;
    /**
     * _providers is the requested set; _referrerReceived holds those that answered or were
     * restored, so it is compared against _providers.
     */
    private EnumSet<ReferrerProvider> _providers = EnumSet.noneOf(ReferrerProvider.class);
    private EnumSet<ReferrerProvider> _referrerReceived = EnumSet.noneOf(ReferrerProvider.class);
    private Map<ReferrerProvider, String> _referrers = new HashMap<>();
    private ArrayList<ReferrerClientWrapper> _clients = new ArrayList<>();
    private ReferrerReceivedListener _listener = null;

    public void init(Context context, ReferrerReceivedListener listener) {
        // Defaults to requesting every provider in the enum.
        init(context, listener, EnumSet.allOf(ReferrerProvider.class));
    }

    public void init(Context context, ReferrerReceivedListener listener, EnumSet<ReferrerProvider> providers) {
        _listener = listener;
        _providers = providers;
        // Must run before restoreReferrers, which skips restoring while the preferences are null.
        _conversionData = context.getSharedPreferences(CONVERSION_PREFERENCES , Context.MODE_PRIVATE);
        restoreReferrers();
        initReferrerClients(context);
    }

    private void initReferrerClients(final Context context) {
        // EnumSet iterates in declaration order, so AppsFlyer is built before Google.
        for (ReferrerProvider provider : _providers) {
            ReferrerClientWrapper wrapper = initReferrerClient(provider, context);
            if (wrapper != null) {
                _clients.add(wrapper);
            }
        }
        new Thread(new Runnable() {
            public void run() {
                for (ReferrerClientWrapper wrapper : _clients) {
                    // _referrerReceived was filled by restoreReferrers before this thread starts,
                    // so cached providers are not started again.
                    if (!_referrerReceived.contains(wrapper.getProvider())) {
                        wrapper.start();
                    }
                }
            }
        }).start();
    }

    private ReferrerClientWrapper initReferrerClient(ReferrerProvider provider, Context context) {
        switch (provider) {
            case GOOGLE: {
                return new GoogleClientWrapper(context, this);
            }
            case APPSFLYER: {
                return new AppsFlyerClientWrapper(context, this);
            }
        }
        // Only reached for an enum constant with no case above; the caller skips a null.
        return null;
    }

    private void restoreReferrers() {
        for (ReferrerProvider provider : _providers) {
            restoreReferrer(provider);
        }
    }

    private void restoreReferrer(ReferrerProvider provider) {
        // A missing flag reads as false, so the provider stays unreceived and its client is
        // started.
        if (_conversionData != null && _conversionData.getBoolean(provider.name(), false)) {
            _referrerReceived.add(provider);
            // A cached empty string still counts as received, and getReferrer then passes over it.
            _referrers.put(provider, _conversionData.getString(provider.name().concat(REFERRER_SAVE_POSTFIX), ""));
        }
    }

    private void saveReferrer(final ReferrerProvider provider, final String ref) {
        if (_conversionData != null) {
            // Writing happens on a new thread per call; apply then commits to disk asynchronously.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = _conversionData.edit();
                        editor.putBoolean(provider.name(), true);
                        editor.putString(provider.name().concat(REFERRER_SAVE_POSTFIX), ref);
                        editor.apply();
                    } catch (Exception e) {
                        Log.e(TAG, "error: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    public boolean isReferrersReceived() {
        // Also true when _providers is empty, since containsAll of an empty set is true.
        return _referrerReceived.containsAll(_providers);
    }

    public String getReferrer() {
        try {
            // A null stored under AppsFlyer throws here, and the catch returns "" without checking
            // Google.
            if (_referrers.containsKey(ReferrerProvider.APPSFLYER) && !Objects.requireNonNull(_referrers.get(ReferrerProvider.APPSFLYER)).isEmpty()) {
                return _referrers.get(ReferrerProvider.APPSFLYER);
            }
            if (_referrers.containsKey(ReferrerProvider.GOOGLE) && !Objects.requireNonNull(_referrers.get(ReferrerProvider.GOOGLE)).isEmpty()) {
                return _referrers.get(ReferrerProvider.GOOGLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "getReferrer: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns null for a provider that was not requested or has no wrapper.
     */
    public ReferrerClientWrapper getClient(ReferrerProvider provider) {
        for (ReferrerClientWrapper wrapper : _clients) {
            if (wrapper.getProvider() == provider) {
                return wrapper;
            }
        }
        return null;
    }

    @Override
    public void onReferrerReceived(ReferrerProvider provider, String referrer) {
        // A repeated callback overwrites the value, saves it again and, once all have answered,
        // calls the listener again.
        _referrerReceived.add(provider);
        _referrers.put(provider, referrer);
        saveReferrer(provider, referrer);
        if (isReferrersReceived()) {
            if (_listener != null) {
                try {
                    _listener.onReferrerReceived(getReferrer());
                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, "onReferrerReceived cpp library not loaded: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "onReferrerReceived: " + e.getMessage());
                }
            }
        }
    }
}
