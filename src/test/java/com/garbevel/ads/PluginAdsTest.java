/*
 * Exercises PluginAds' rewarded-video flow inside a started AppActivity under Robolectric, with
 * the native callbacks captured by ShadowPluginAds. Each test resets the plug-in to the networks
 * "un" and "fb", rewards enabled and user "u1", then reads results from NativeCalls and from the
 * AudienceNetwork log tag.
 */
package com.garbevel.ads;

import static org.junit.Assert.*;

import example.NativeCalls;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginAdsTest {
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        PluginAds.destroy();
        PluginAds.setAvailableNetworks(new String[] {"un", "fb"});
        PluginAds.setRewardedAdsEnabled(true);
        PluginAds.setUserID("u1");
        // Clearing the calls and the log after setup discards whatever the activity's start
        // produced, so assertions see only the test's own work.
        NativeCalls.clear();
        ShadowLog.clear();
    }

    /** Calls as the game's GL thread does, while the main Looper runs the work it posts. */
    private static boolean gl(Callable<Boolean> call) throws Exception {
        // The call runs on its own thread while this thread keeps pumping the main Looper;
        // task.get rethrows any failure of the call wrapped in an ExecutionException.
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) NativeCalls.settle(10);
        return task.get();
    }

    private static boolean ready() throws Exception {
        return gl(() -> PluginAds.isRewardedVideoAdsReady("coins"));
    }

    private static boolean show() throws Exception {
        return gl(() -> PluginAds.showRewardedVideoAds("coins"));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("AudienceNetwork").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void loadsThenReportsReady() throws Exception {
        // The first query is false and starts a load; the ready callback then names network "fb"
        // with an empty placement, after which the query is true.
        assertFalse(ready());
        assertArrayEquals(new Object[] {"fb", ""}, NativeCalls.await("PluginAds.onRewardedVideoAdsReady"));
        assertTrue(ready());
    }

    @Test
    public void showCarriesRewardDataFinishesAndReloads() throws Exception {
        ready();
        NativeCalls.await("PluginAds.onRewardedVideoAdsReady");
        assertTrue(show());
        assertTrue(logged("userID=u1 currency=coins"));
        assertArrayEquals(new Object[] {"fb", ""}, NativeCalls.await("PluginAds.onRewardedVideoAdsFinished"));
        NativeCalls.await("PluginAds.onRewardedVideoAdsReady");
        assertTrue(ready());
    }

    @Test
    public void disabledOrNoNetworksGiveFalseAndLoadNothing() throws Exception {
        PluginAds.setRewardedAdsEnabled(false);
        assertFalse(ready());
        assertFalse(show());
        PluginAds.setRewardedAdsEnabled(true);
        PluginAds.setAvailableNetworks(new String[0]);
        assertFalse(ready());
        assertFalse(show());
        // The 100 ms settle gives any stray load time to appear before asserting that nothing was
        // logged or recorded.
        NativeCalls.settle(100);
        assertFalse(logged("loadAd"));
        assertNull(NativeCalls.take("PluginAds.onRewardedVideoAdsReady"));
    }

    @Test
    public void destroyReleasesTheAd() throws Exception {
        ready();
        NativeCalls.await("PluginAds.onRewardedVideoAdsReady");
        // Destroying the activity runs onDestroy, which calls PluginAds.destroy; the log must show
        // the release and readiness must drop.
        controller.destroy();
        assertTrue(logged("destroy"));
        assertFalse(ready());
    }
}
