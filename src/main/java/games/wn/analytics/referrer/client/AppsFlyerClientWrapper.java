/*
 * Adapts AppsFlyer conversion callbacks to the shared referrer flow. The constructor runs the base
 * init, which stores the listener and then calls initClient to build an
 * AppsFlyerConversionListener. That listener is exposed through getReferrerClient. When conversion
 * data arrives, the campaign id is stored as the referrer and the base class notifies its listener
 * with the APPSFLYER provider. start does nothing, because data comes in through the callback
 * rather than through a connection opened here.
 */
package games.wn.analytics.referrer.client;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import games.wn.analytics.referrer.ReferrerHelper;

import java.util.Map;
import java.util.Objects;

public class AppsFlyerClientWrapper extends ReferrerClientWrapper {

    private static final String TAG = "AppsFlyerClientWrapper";
    /**
     * Null until initClient assigns it, and stays null if building the listener throws, so
     * getReferrerClient can return null.
     */
    private AppsFlyerConversionListener _conversionDataListener = null;

    public AppsFlyerClientWrapper(Context context, ReferrerReceivedListener listener) {
        // init stores the listener before calling initClient, so the conversion callback already
        // has a listener to notify.
        init(context, listener);
    }

    @Override
    protected void initClient(Context context) {
        try {

            // The AppsFlyer campaign id becomes the referrer
            _conversionDataListener = new AppsFlyerConversionListener() {

                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {

                    try {
                        // Only the "campaign_id" key sets the referrer. Without it the referrer
                        // keeps its previous value, "" by default. A null campaign id throws
                        // inside requireNonNull and ends the loop.
                        for (String key: conversionData.keySet() ) {
                            Log.d(TAG, "AF attribute: "+ key + " = " + conversionData.get(key));
                            if (key.equals("campaign_id")){
                                setReferrer(Objects.requireNonNull(conversionData.get(key)).toString());
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.d(TAG, "NPE in onConversionDataSuccess: "+e.getMessage());
                    }
                    // Reached even when no campaign id was found or the NPE was caught, so each
                    // success callback notifies the listener once, possibly with "" or an earlier
                    // value.
                    onReferrerReceived();
                }

                @Override
                public void onConversionDataFail(String s) {
                    // Failure callbacks only log and never call onReferrerReceived, so the
                    // listener hears nothing on failure.
                    Log.d(TAG, "error getting AF conversion data: "+ s);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {

                }

                @Override
                public void onAttributionFailure(String s) {
                    Log.d(TAG, "error AF onAttributionFailure : "+ s);
                }

            };
        }catch (Exception e){
            Log.d(TAG, "Exception in init: "+ e.getMessage() );
        }
    }

    @Override
    public AppsFlyerConversionListener getReferrerClient() {
        return _conversionDataListener;
    }

    @Override
    public ReferrerHelper.ReferrerProvider getProvider() {
        return ReferrerHelper.ReferrerProvider.APPSFLYER;
    }

    @Override
    public void start() {

    }
}
