/*
 * Drives PluginFB through login, Graph requests and sharing inside a started AppActivity under
 * Robolectric. setUp logs out first, then starts the activity and clears NativeCalls, so each test
 * begins signed out with no recorded calls. User-facing steps appear as intents the activity
 * starts for a result and are answered with receiveResult. Outcomes are read back from the
 * PluginFB callbacks that ShadowPluginFB records.
 */
package com.garbevel.fb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import example.NativeCalls;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginFBTest {
    private static final String LOGIN = "PluginFB.onLoginNative";
    private static final Map<String, Object> NO_PARAMS = Collections.emptyMap();
    private AppActivity activity;

    @Before
    public void setUp() {
        PluginFB.logout();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeCalls.clear();
    }

    /** The next request the activity started, as the user sees it. */
    private Intent started() {
        // Polls up to 1000 times, pumping the Looper 10 ms each time, so a request posted from a
        // worker thread is seen within about 10 s.
        for (int i = 0; i < 1000; i++) {
            NativeCalls.settle(10);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                return request.intent;
            }
        }
        throw new AssertionError("no request started");
    }

    private Intent answer(int resultCode, String extra, String value) {
        Intent request = started();
        // Answers as the user would: the result code and one extra come back through the
        // activity's onActivityResult, which offers them to VK before PluginFB.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().putExtra(extra, value));
        return request;
    }

    /**
     * Signing in also consumes the login callback, so later awaits see only calls made after
     * sign-in.
     */
    private void signIn(String userId) {
        PluginFB.login();
        answer(Activity.RESULT_OK, LoginManager.EXTRA_USER_ID, userId);
        assertArrayEquals(new Object[] {true, userId}, NativeCalls.await(LOGIN));
    }

    private static boolean logged(String message) {
        // Only whole messages match, so the expected text must equal the logged one exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PluginFB.TAG)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static String errorMessage(Object reply) throws Exception {
        // Reads error.message from a failed reply, e.g. an error object whose message is "Unknown
        // path: /999" gives that text.
        return new JSONObject((String) reply).getJSONObject("error").getString("message");
    }

    @Test
    public void loginAndSession() {
        PluginFB.login();
        Intent request = answer(Activity.RESULT_OK, LoginManager.EXTRA_USER_ID, "100001");
        // A plain login asks for public_profile and user_friends.
        assertEquals(asList("public_profile", "user_friends"), request.getStringArrayListExtra("permissions"));
        assertArrayEquals(new Object[] {true, "100001"}, NativeCalls.await(LOGIN));
        assertTrue(PluginFB.isLoggedIn());
        assertEquals("100001", PluginFB.getUserID());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), PluginFB.getAccessToken());
        assertEquals("5.15.3", PluginFB.getSdkVersion());

        // After logout the user id reads "0" and the token reads as an empty string, not null.
        PluginFB.logout();
        assertFalse(PluginFB.isLoggedIn());
        assertEquals("0", PluginFB.getUserID());
        assertEquals("", PluginFB.getAccessToken());
    }

    @Test
    public void loginWithPermissionsCancelAndError() {
        // The comma-separated string becomes the permission list in order, e.g.
        // "email,user_friends" gives [email, user_friends].
        PluginFB.login("email,user_friends");
        Intent request = answer(Activity.RESULT_OK, LoginManager.EXTRA_USER_ID, "100002");
        assertEquals(asList("email", "user_friends"), request.getStringArrayListExtra("permissions"));
        assertArrayEquals(new Object[] {true, "100002"}, NativeCalls.await(LOGIN));

        PluginFB.login();
        // A cancelled answer yields {false, ""} and a "Login Cancel" toast; an error extra yields
        // false with the error text.
        answer(Activity.RESULT_CANCELED, LoginManager.EXTRA_USER_ID, "100002");
        assertArrayEquals(new Object[] {false, ""}, NativeCalls.await(LOGIN));
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());

        PluginFB.login();
        answer(Activity.RESULT_OK, LoginManager.EXTRA_ERROR, "denied");
        assertArrayEquals(new Object[] {false, "denied"}, NativeCalls.await(LOGIN));
    }

    @Test
    public void graphRequests() throws Exception {
        signIn("100001");
        PluginFB.fetchFriends();
        JSONObject friends = new JSONObject((String) NativeCalls.await("PluginFB.onFetchFriendsNative")[0])
                .getJSONObject("friends");
        assertEquals(2, friends.getJSONObject("summary").getInt("total_count"));
        assertEquals("Bob Carter", friends.getJSONArray("data").getJSONObject(0).getString("name"));

        PluginFB.fetchInviteableFriends();
        // Inviteable friends wrap the same friends object under "friends" again, so the whole
        // reply text must match exactly.
        assertEquals("{\"friends\":" + friends + "}", NativeCalls.await("PluginFB.onFetchInviteableFriendsNative")[0]);

        PluginFB.getUserInfo();
        JSONObject me = new JSONObject((String) NativeCalls.await("PluginFB.onGetUserInfoNative")[0]);
        assertEquals("ann.baker@example.com", me.getString("email"));
        assertEquals("Baker", me.getString("last_name"));

        PluginFB.api("/100002", Collections.<String, Object>singletonMap("fields", "first_name"), "t1");
        assertArrayEquals(new Object[] {"{\"first_name\":\"Bob\"}", "t1"}, NativeCalls.await("PluginFB.onApiNative"));

        PluginFB.fetchUserInfo("100003");
        JSONObject user = new JSONObject((String) NativeCalls.await("PluginFB.onFetchUserInfoNative")[0]);
        assertEquals("Cleo", user.getString("first_name"));

        // A failing path still answers the api callback with its tag, carrying an error JSON, and
        // also logs the error.
        PluginFB.api("/999", NO_PARAMS, "t2");
        Object[] failed = NativeCalls.await("PluginFB.onApiNative");
        assertEquals("t2", failed[1]);
        assertEquals("Unknown path: /999", errorMessage(failed[0]));
        assertTrue(logged("onApi error: Unknown path: /999"));

        PluginFB.fetchUserInfo("999");
        // fetchUserInfo adds a trailing slash to the id path, so "999" fails as "/999/".
        assertEquals("Unknown path: /999/", errorMessage(NativeCalls.await("PluginFB.onFetchUserInfoNative")[0]));
    }

    @Test
    public void signedOutAndDroppedEdges() {
        // Signed out, fetchFriends, getUserInfo, fetchUserInfo and fetchGroups give no callback,
        // while api still answers with its tag and logs the token error.
        PluginFB.fetchFriends();
        PluginFB.getUserInfo();
        PluginFB.fetchUserInfo("100002");
        PluginFB.fetchGroups();
        PluginFB.api("me", NO_PARAMS, "t");
        assertEquals("t", NativeCalls.await("PluginFB.onApiNative")[1]);
        // Waiting 300 ms lets any late callback land before checking that none arrived; await has
        // already removed the api reply.
        NativeCalls.settle(300);
        assertFalse(NativeCalls.all().toString().contains("PluginFB."));
        assertTrue(logged("onApi error: An active access token must be used"));

        signIn("100001");
        PluginFB.fetchGroups();
        // Signed in, groups and paged inviteable friends both answer "{}", while inviteFriend
        // answers nothing within 200 ms.
        PluginFB.fetchInviteableFriends(0, 10);
        PluginFB.inviteFriend(100002, "title", "message");
        assertEquals("{}", NativeCalls.await("PluginFB.onFetchGroupsNative")[0]);
        assertEquals("{}", NativeCalls.await("PluginFB.onFetchInviteableFriendsNative")[0]);
        NativeCalls.settle(200);
        assertNull(NativeCalls.take("PluginFB.onInviteFriendNative"));
    }

    @Test
    public void share() throws Exception {
        signIn("100001");
        // A link share starts an intent whose extras carry the recipients and the four texts
        // unchanged.
        PluginFB.share("Win", "https://127.0.0.1/game", "https://127.0.0.1/i.png", "Big win", new String[] {"100002"});
        Intent link = started();
        assertEquals(asList("100002"), link.getStringArrayListExtra("people_ids"));
        assertEquals("Win|https://127.0.0.1/game|https://127.0.0.1/i.png|Big win", link.getStringExtra("title") + "|"
                + link.getStringExtra("url") + "|" + link.getStringExtra("image_url") + "|" + link.getStringExtra("description"));

        // A local file path is shared as a photo, and the 4x3 PNG shows up as bitmap size "4x3".
        File png = new File(activity.getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        PluginFB.share("Win", "", png.getPath(), "", new String[0]);
        assertEquals(asList("4x3"), started().getStringArrayListExtra("bitmap_sizes"));

        final byte[] bytes = Files.readAllBytes(png.toPath());
        // Port 0 lets the system pick a free port; the server returns the same PNG bytes for
        // /shot.png, so a remote image is downloaded and shared like the local file.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shot.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            PluginFB.share("Caption", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png", "", new String[0]);
            Intent photo = started();
            assertEquals(asList("Caption"), photo.getStringArrayListExtra("captions"));
            assertEquals(asList("4x3"), photo.getStringArrayListExtra("bitmap_sizes"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
