/*
 * Replaces AppActivity's native referrer hook under Robolectric, so the call is recorded in
 * NativeCalls instead of needing the native library.
 */
package example;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The game's side of AppActivity: the referrer call is recorded. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void onReferrerReceivedNative(String referrer) {
        NativeCalls.record("AppActivity.onReferrerReceivedNative", referrer);
    }
}
