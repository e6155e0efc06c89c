/*
 * Reads the Google Play install referrer and reports its utm_campaign value as the referrer. The
 * constructor runs the base init, which stores the listener and calls initClient to build an
 * InstallReferrerClient. start opens an asynchronous connection. On an OK response it reads the
 * referrer string, parses it as a query string, stores utm_campaign if present and notifies the
 * base listener with the GOOGLE provider. The connection is ended after any setup response, so
 * each start gives at most one notification.
 */
package games.wn.analytics.referrer.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import games.wn.analytics.referrer.ReferrerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleClientWrapper extends ReferrerClientWrapper {

    private static final String TAG = "GoogleClientWrapper";
    /**
     * Null until initClient succeeds. If building fails, start hits a NullPointerException that
     * its own catch logs.
     */
    private InstallReferrerClient _referrerClient = null;

    public GoogleClientWrapper(Context context, ReferrerReceivedListener listener) {
        init(context, listener);
    }

    @Override
    protected void initClient(Context context) {
        try{
            _referrerClient = InstallReferrerClient.newBuilder(context).build();
        }catch (Exception e){
            Log.e(TAG,"initClient "+ e.getMessage());
        }
    }

    @Override
    public InstallReferrerClient getReferrerClient() {
        return _referrerClient;
    }

    @Override
    public ReferrerHelper.ReferrerProvider getProvider() {
        return ReferrerHelper.ReferrerProvider.GOOGLE;
    }

    @Override
    public void start() {
       try{
           // Returns at once. The result comes later through onInstallReferrerSetupFinished.
           _referrerClient.startConnection(new InstallReferrerStateListener() {
               @Override
               public void onInstallReferrerSetupFinished(int responseCode) {
                   // Only OK is handled. Any other response code goes straight to endConnection
                   // without notifying the listener.
                   switch (responseCode) {
                       case InstallReferrerClient.InstallReferrerResponse.OK:
                           // Connection established.
                           try {

                               // Reads the campaign tag from the referrer
                               ReferrerDetails response = _referrerClient.getInstallReferrer();
                               String referrerUrl = response.getInstallReferrer();

                               Map<String, String> map = new LinkedHashMap<>();


                               // Parses the referrer as a query string. For example,
                               // "utm_source=x&utm_campaign=summer%20sale" gives {utm_source=x,
                               // utm_campaign=summer sale}. Pieces with no "=", or with a malformed
                               // escape such as "%zz", are skipped. The split is at the first "=", so
                               // "a=b=c" maps a to "b=c". A repeated key keeps its last value, and
                               // URLDecoder turns "+" into a space.
                               for (String param : referrerUrl.split("&")) {
                                   int equal = param.indexOf("=");
                                   if (equal < 0) {
                                       continue;
                                   }
                                   String key = param.substring(0, equal);
                                   String value = param.substring(equal + 1);
                                   try {
                                       map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                                   } catch (IllegalArgumentException e) {
                                       Log.e(TAG, "malformed referrer piece: " + param);
                                   }
                               }

                               // Without utm_campaign the referrer keeps its earlier value, "" by
                               // default, but the listener is still notified below.
                               if (map.containsKey("utm_campaign")) {
                                   setReferrer(map.get("utm_campaign"));
                               }

                               onReferrerReceived();
                           } catch (RemoteException | UnsupportedEncodingException e) {
                               e.printStackTrace();
                           }
                           break;
                   }
                   // Runs after every response code, so the referrer is read at most once per
                   // connection.
                   _referrerClient.endConnection();
               }

               @Override
               public void onInstallReferrerServiceDisconnected() {
               }
           });
       }catch (Exception e){
           // A null client or any exception thrown while starting the connection is logged and
           // swallowed.
           Log.e(TAG,"start "+e.getMessage());
       }
    }
}
