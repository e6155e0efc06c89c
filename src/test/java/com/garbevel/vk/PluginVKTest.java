/*
 * Tests the static PluginVK bridge on a set-up AppActivity: each call answers asynchronously
 * through a named native callback that NativeCalls records and tests read with await or take.
 * Login starts an activity for result, and the test answers it through the shadow activity with
 * extras such as user_id, expires_in or error_code. setUp logs out and clears the recorded calls
 * so no session or answer carries over between tests. The ids and fields asserted (users 1001 to
 * 1005, photo URLs, names) are those the API answers in this test setup.
 */
package com.garbevel.vk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import example.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class PluginVKTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PluginVK.logout();
        // Settling before clear drops any callbacks the logout or the activity start are still
        // posting.
        NativeCalls.settle(50);
        NativeCalls.clear();
    }

    /**
     * Returns the onLoginNative arguments, e.g. {true, "1001"} on success or {false, "1"} when
     * cancelled; settle(20) gives login time to start the request activity, otherwise
     * getNextStartedActivityForResult is null and request.intent throws.
     */
    private Object[] answerLogin(int resultCode, Intent answer) {
        PluginVK.login();
        NativeCalls.settle(20);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        return NativeCalls.await("PluginVK.onLoginNative");
    }

    /**
     * expires_in 0 is used for normal sessions; -1 is used by expiredTokenShowsToast and ends with
     * the "AccessToken invalidated" toast.
     */
    private void login(int expiresIn) {
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("user_id", 1001).putExtra("expires_in", expiresIn));
    }

    /**
     * Returns Object because "response" is a JSONObject, JSONArray or number depending on the
     * method.
     */
    private static Object response(String nativeCall) throws Exception {
        return new JSONObject((String) NativeCalls.await(nativeCall)[0]).get("response");
    }

    /**
     * Joins ids with spaces and trims the last one, e.g. "1002 1004".
     */
    private static String ids(JSONArray users) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            ids.append(users.getJSONObject(i).getInt("id")).append(' ');
        }
        return ids.toString().trim();
    }

    private static void awaitLog(String text) {
        // Scans every PluginVK.TAG log each round, up to 500 rounds of settle(10), then fails.
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PluginVK.TAG)) {
                if (item.msg.contains(text)) {
                    return;
                }
            }
            NativeCalls.settle(10);
        }
        throw new AssertionError("no log " + text);
    }

    @Test
    public void loginAnswersUserIdUntilLogout() {
        assertFalse(PluginVK.isLoggedIn());
        // "0" is the user id answered when nobody is logged in.
        assertEquals("0", PluginVK.getUserID());
        assertArrayEquals(new Object[] {true, "1001"},
                answerLogin(Activity.RESULT_OK, new Intent().putExtra("user_id", 1001)));
        assertTrue(PluginVK.isLoggedIn());
        assertEquals("1001", PluginVK.getUserID());
        assertEquals("5.131", PluginVK.getSdkVersion());
        PluginVK.logout();
        assertFalse(PluginVK.isLoggedIn());
        assertEquals("0", PluginVK.getUserID());
    }

    @Test
    public void refusedLoginAnswersErrorCode() {
        // A cancelled request reports code "1"; a RESULT_OK answer carrying error_code 5 still
        // counts as failure and reports "5".
        assertArrayEquals(new Object[] {false, "1"}, answerLogin(Activity.RESULT_CANCELED, null));
        assertArrayEquals(new Object[] {false, "5"},
                answerLogin(Activity.RESULT_OK, new Intent().putExtra("error_code", 5)));
        assertFalse(PluginVK.isLoggedIn());
    }

    @Test
    public void friendsWithAndWithoutTheAppArePaged() throws Exception {
        login(0);
        PluginVK.fetchFriends();
        JSONObject friends = (JSONObject) response("PluginVK.onFetchFriendsNative");
        assertEquals("1002 1004", ids(friends.getJSONArray("items")));
        assertTrue(friends.getJSONArray("items").getJSONObject(1).has("photo_100"));
        // Arguments (1, 1) answer a total count of 2 but a single item, 1005, so only one page of
        // the inviteable list is returned.
        PluginVK.fetchInviteableFriends(1, 1);
        JSONObject invite = (JSONObject) response("PluginVK.onFetchInviteableFriendsNative");
        assertEquals(2, invite.getInt("count"));
        assertEquals("1005", ids(invite.getJSONArray("items")));
    }

    @Test
    public void usersGetAnswersTheAskedFields() throws Exception {
        login(0);
        PluginVK.getUserInfo();
        JSONObject me = ((JSONArray) response("PluginVK.onGetUserInfoNative")).getJSONObject(0);
        assertEquals(1001, me.getInt("id"));
        assertEquals(1, me.getInt("sex"));
        assertEquals("12.3.1990", me.getString("bdate"));
        assertEquals("https://photos.invalid/1001_100.jpg", me.getString("photo_100"));
        PluginVK.fetchUsersPhotoUrls("1003,1005");
        JSONArray photos = (JSONArray) response("PluginVK.onFetchfetchUsersPhotoUrlsNative");
        assertEquals("1003 1005", ids(photos));
        assertEquals("https://photos.invalid/1005_100.jpg", photos.getJSONObject(1).getString("photo_100"));
        // Photo lookups carry only the asked photo field, so sex from getUserInfo is absent.
        assertFalse(photos.getJSONObject(1).has("sex"));
        PluginVK.fetchUsersInfos("1004");
        JSONArray infos = (JSONArray) response("PluginVK.onFetchfetchUsersInfosNative");
        assertEquals("Pavel", infos.getJSONObject(0).getString("first_name"));
    }

    @Test
    public void apiAnswersWithTagOrLogsUnknownMethod() throws Exception {
        login(0);
        Map<String, Object> params = new HashMap<>();
        params.put("user_ids", "1002");
        params.put("fields", "sex");
        PluginVK.api("users.get", params, "t1");
        Object[] args = NativeCalls.await("PluginVK.onApiNative");
        // The caller's tag comes back as the second argument, pairing answers with requests.
        assertEquals("t1", args[1]);
        assertEquals(2, new JSONObject((String) args[0]).getJSONArray("response").getJSONObject(0).getInt("sex"));
        PluginVK.api("no.such", params, "t2");
        // An unknown method is only logged; no onApiNative answer follows.
        awaitLog("api fail response=Unknown method");
        assertNull(NativeCalls.take("PluginVK.onApiNative"));
    }

    @Test
    public void inviteFriendSendsRequest() throws Exception {
        login(0);
        PluginVK.inviteFriend(1003, "Join me", "k1");
        assertTrue((Integer) response("PluginVK.onInviteFriendNative") > 0);
    }

    @Test
    public void shareToUserPostsPhotoOrReportsMissingFile() throws Exception {
        login(0);
        File photo = File.createTempFile("share", ".png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        PluginVK.shareToUser(1002, "Title", "Desc", photo.getPath(), "Look", false);
        assertTrue((Integer) NativeCalls.await("PluginVK.onShareToUserCompleteNative")[0] > 0);
        // The missing file's path appears in the error text passed to onShareToUserErrorNative.
        PluginVK.shareToUser(1002, "Title", "Desc", photo.getPath() + ".gone", "Look", false);
        assertTrue(((String) NativeCalls.await("PluginVK.onShareToUserErrorNative")[0]).contains(".gone"));
    }

    @Test
    public void expiredTokenShowsToast() {
        login(-1);
        PluginVK.getUserInfo();
        // Polls up to 500 rounds because the toast is shown asynchronously.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            NativeCalls.settle(10);
        }
        assertEquals("AccessToken invalidated", ShadowToast.getTextOfLatestToast());
        assertNull(NativeCalls.take("PluginVK.onGetUserInfoNative"));
    }
}
