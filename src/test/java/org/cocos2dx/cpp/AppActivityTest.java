/*
 * Checks that starting AppActivity alone leads to the IAB init native callback and an initialized
 * _iabServiceClient.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;

import example.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startReachesGameInitCallback() {
        NativeCalls.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeCalls.await("IabServiceClient.initCallback");
        assertTrue(AppActivity._iabServiceClient.isIabInitialized());
    }
}
