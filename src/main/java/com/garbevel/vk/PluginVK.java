/*
 * Wraps the VK Android SDK in static calls whose results go back through methods declared native,
 * so their bodies come from a loaded native library. Most request methods first check isLoggedIn,
 * then build a VKMethodCall inside an ApiCommand, run it with VK.execute, and pass the raw
 * response text, left unchanged by ResponseApiParser, to a matching native callback on success.
 * Failures in those request methods are only logged, so the native side gets no call for them;
 * shareToUser is the exception and reports its errors natively. init must run before login,
 * because login hands the stored activity to the SDK.
 */
package com.garbevel.vk;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.garbevel.vk.models.VKWallPostCommand;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;
import com.vk.sdk.api.apps.dto.TypeParam;
import com.vk.sdk.api.users.dto.UsersFields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class PluginVK {
    /**
     * Log tag shared by every message in this class, so all of its output can be filtered
     * together.
     */
    static final String TAG = "tslots PluginVK";
    /**
     * Activity stored by init and read only by login; it stays null until init runs.
     */
    static Activity _appActivity;

    public static void init(Activity activity) {
         _appActivity = activity;
     }

    /**
     * Requests friends, wall, notifications and photos permissions in one login flow; the outcome
     * arrives later through onLogin, not as a return value.
     */
    public static void login() {
        Log.d(TAG, "INFO >> PluginVK > login");
        ArrayList<VKScope> scopes = new ArrayList<VKScope>();
        scopes.add(VKScope.FRIENDS);
        scopes.add(VKScope.WALL);
        scopes.add(VKScope.NOTIFICATIONS);
        scopes.add(VKScope.PHOTOS);
        VK.login(_appActivity, scopes);
    }

    public static void logout() {
        Log.d(TAG, "INFO >> PluginVK > logout");
        VK.logout();
    }

    /**
     * VK.isLoggedIn is called twice, once for the log and once for the result. A
     * NullPointerException thrown from it is treated as not logged in, so callers get false
     * instead of a crash.
     */
    public static boolean isLoggedIn() {
        try {
            Log.d(TAG, "INFO >> PluginVK > isLoggedIn " + VK.isLoggedIn());
            return VK.isLoggedIn();
        } catch (NullPointerException e) {
            Log.e(TAG, "ERROR >> PluginVK > isLoggedIn error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Receives the login outcome: on failure the second argument carries the error code as text
     * instead of a user id.
     */
    public static native void onLoginNative(boolean loggedIn, String userId);

    /**
     * A null token means failure; for example a null token with errorCode 5 sends (false, "5"),
     * and a token for user 123 sends (true, "123").
     */
    public static void onLogin(VKAccessToken token, int errorCode) {
        Log.d(TAG, "INFO >> PluginVK.onLogin > " + (token == null ? "not logged in" : token.toString()));
        if (token == null) {
            onLoginNative(false, String.valueOf(errorCode));
        } else {
            onLoginNative(true, String.valueOf(token.getUserId()));
        }
    }

    public static native void onFetchFriendsNative(String response);

    /**
     * Asks apps.getFriendsList for friends of type REQUEST, always only the first page: offset 0
     * and at most 100 entries, each with its 100-pixel photo field.
     */
    public static void fetchFriends()
    {
        Log.d(TAG, "INFO >> PluginVK > fetchFriends");
        if (!isLoggedIn())
            return;

        // The ApiCommand's onExecute runs the call through the SDK's manager, and the callback
        // receives whatever ResponseApiParser returns, here the response body as is.
        VK.execute(new ApiCommand<String>() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall call = new VKMethodCall.Builder()
                        .method("apps.getFriendsList")
                        .args("extended", true)
                        .args("type", TypeParam.REQUEST.getValue())
                        .args("count", 100)
                        .args("offset", 0)
                        .args("fields", UsersFields.PHOTO_100.getValue())
                        .version(manager.getConfig().getVersion())
                        .build();
                // The version is read from the manager's config at execution time, so every call
                // here uses the API version the SDK was set up with.
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback< String >() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > fetchFriends success response: " + result);
                // The raw response string goes to native code unparsed; any decoding happens on
                // the native side.
                onFetchFriendsNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > fetchFriends fail response: " + e.getMessage());
            }
        });
    }

    public static native void onFetchInviteableFriendsNative(String response);

    /**
     * Same request as fetchFriends but with type INVITE and caller-chosen paging; for offset 100
     * and count 50 it asks for entries 101 to 150.
     */
    public static void fetchInviteableFriends(int offset, int count)
    {
        Log.d(TAG, "INFO >> PluginVK > fetchInviteableFriends");
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand<String>() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {

                // offset and count are captured from the method parameters, which Java allows
                // because they are effectively final.
                VKMethodCall call = new VKMethodCall.Builder()
                        .method("apps.getFriendsList")
                        .args("extended", true)
                        .args("type", TypeParam.INVITE.getValue())
                        .args("count", count)
                        .args("offset", offset)
                        .args("fields", UsersFields.PHOTO_100.getValue())
                        .version(manager.getConfig().getVersion())
                        .build();
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > fetchInviteableFriends success response: " + result);
                onFetchInviteableFriendsNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > fetchInviteableFriends fail response: " + e.getMessage());
            }
        });
    }

    public static native void onInviteFriendNative(String response);

    public static native void onGetUserInfoNative(String response);

    /**
     * Fetches the logged-in user's own record through users.get with no user_ids, asking for
     * photo, sex and birth date.
     */
    public static void getUserInfo()
    {
        Log.d(TAG, "INFO >> PluginVK > getUserInfo");
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand< String >() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall call = new VKMethodCall.Builder()
                        .method("users.get")

                        .args("fields", UsersFields.PHOTO_100.getValue() + ","
                            + UsersFields.SEX.getValue() + ","
                            + UsersFields.BDATE.getValue()
                        )
                        .version(manager.getConfig().getVersion())
                        .build();
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > getUserInfo success response: " + result);
                onGetUserInfoNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > getUserInfo fail response: " + e.getMessage());
            }
        });
    }

    public static native void onApiNative(String response, String tag);

    /**
     * Generic passthrough for any VK API method; the tag is echoed back to onApiNative so the
     * caller can match each reply to its request.
     */
    public static void api(final String method, final Map<String, Object> params, final String tag)
    {
        Log.d(TAG, "INFO >> PluginVK > api method=" + method + " tag=" + tag);
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand<String>() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall.Builder builder = new VKMethodCall.Builder();
                // Every entry of params becomes a request argument in map iteration order, except
                // entries whose value is null.
                builder.method(method);
                // Null-valued parameters are skipped
                for (String key:params.keySet())
                    if (params.get(key) != null)
                        builder.args(key, params.get(key));
                return manager.execute(builder.build(), new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > api success response=" + result);
                // The tag captured at call time returns unchanged alongside the response.
                onApiNative(result, tag);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > api fail response=" + e.getMessage());
            }
        });
    }

    /**
     * Sends an apps.sendRequest invitation of type INVITE to one user, with the given text and key
     * as arguments.
     */
    public static void inviteFriend(int userId, String text, String key)
    {
        Log.d(TAG, "INFO >> PluginVK > inviteFriend");
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand< String >() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall call = new VKMethodCall.Builder()
                        .method("apps.sendRequest")
                        .args("user_id", userId)
                        .args("type", TypeParam.INVITE.getValue())
                        .args("text", text)
                        .args("key", key)
                        .version(manager.getConfig().getVersion())
                        .build();
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > inviteFriend success response: " + result);
                // The send result reaches native code only on success; a failed send is only
                // logged.
                onInviteFriendNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > inviteFriend fail response: " + e.getMessage());
            }
        });
    }

    /**
     * Returns the API version string reported by the SDK, logging it as well.
     */
    public static String getSdkVersion() {
        Log.d(TAG, "INFO >> PluginVK > getSdkVersion version=" + VK.getApiVersion());
        return VK.getApiVersion();
    }

    /**
     * Returns "0" when not logged in, so callers always get a string and must treat "0" as no
     * user.
     */
    public static String getUserID() {
        Log.d(TAG, "INFO >> PluginVK > getUserID");
        if (isLoggedIn()) {
            Log.d(TAG, "INFO >> PluginVK > getUserID userid=" + VK.getUserId());
            return String.valueOf(VK.getUserId());
        }
        return "0";
    }

    public static native void onShareToUserCompleteNative(int result);
    public static native void onShareToUserErrorNative(String message);

    public static void shareToUser(int user_id, String title, String desc, String url, String message, boolean show_permission_dialog) {
        Log.d(TAG, "shareToUser "+url);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("file://" + url));

        // VKWallPostCommand receives the message, the single-image list and the target user id;
        // its Integer result is forwarded as is.
        VK.execute(new VKWallPostCommand(message, uris, user_id, false, false), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result) {
                Log.d(TAG, "shareToUser response="+result);
                onShareToUserCompleteNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.d(TAG, "onShareToUserError message="+e.getMessage());
                // Unlike the other requests, failure here is reported to native code with the
                // exception message.
                onShareToUserErrorNative(e.getMessage());
            }
        });
    }

    public static native void onFetchfetchUsersPhotoUrlsNative(String response);
    /**
     * Requests users.get for a caller-supplied id list, passed straight through as the user_ids
     * argument, asking only for the 100-pixel photo.
     */
    public static void fetchUsersPhotoUrls(String userIds) {
        Log.d(TAG, "INFO >> PluginVK > fetchInviteableFriends");
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand< String >() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall call = new VKMethodCall.Builder()
                        .method("users.get")
                        .args("user_ids", userIds)
                        .args("fields", UsersFields.PHOTO_100.getValue())
                        .version(manager.getConfig().getVersion())
                        .build();
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > fetchUsersPhotoUrls response=" + result);
                onFetchfetchUsersPhotoUrlsNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > fetchUsersPhotoUrls fail response: " + e.getMessage());
            }
        });
    }

    public static native void onFetchfetchUsersInfosNative(String response);
    /**
     * Builds the same users.get request as fetchUsersPhotoUrls; the two differ only in which
     * native callback receives the response.
     */
    public static void fetchUsersInfos(String userIds) {
        Log.d(TAG, "INFO >> PluginVK > fetchUsersInfos for ids: " + userIds);
        if (!isLoggedIn())
            return;

        VK.execute(new ApiCommand< String >() {
            @Override
            protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                VKMethodCall call = new VKMethodCall.Builder()
                    .method("users.get")
                    .args("user_ids", userIds)
                    .args("fields", UsersFields.PHOTO_100.getValue())
                    .version(manager.getConfig().getVersion())
                    .build();
                return manager.execute(call, new ResponseApiParser());
            }
        }, new VKApiCallback<String>() {
            @Override
            public void success(String result) {
                Log.d(TAG, "INFO >> PluginVK > fetchUsersInfos response=" + result);
                onFetchfetchUsersInfosNative(result);
            }

            @Override
            public void fail(Exception e) {
                Log.e(TAG, "ERROR >> PluginVK > fetchUsersInfos fail response: " + e.getMessage());
            }
        });

    }

    // Hands the raw response text through unchanged
    private static class ResponseApiParser implements VKApiResponseParser<String> {
        /**
         * Returning the input unchanged makes the String result of every request here the exact
         * response body.
         */
        @Override
        public String parse(String response) throws VKApiException {
            return response;
        }
    }
}
