/*
 * At process start, registers a VK SDK handler that shows a long toast each time the SDK reports
 * an expired access token.
 */
package org.cocos2dx.cpp;

import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKTokenExpiredHandler;

public class Application extends MultiDexApplication {

    VKTokenExpiredHandler tokenTracker = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            Toast.makeText(Application.this, "AccessToken invalidated",Toast.LENGTH_LONG).show();
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the handler is set before any activity starts.
        VK.addTokenExpiredHandler(tokenTracker);
    }
}
